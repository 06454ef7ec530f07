package org.aldevan.taro.utilities;

import java.security.InvalidParameterException;

/**
 * This class includes helpful methods for query constructions and string escaping/un-escaping.
 */
public final class SQLHelperUtils {

    /**
     * Escape char used for marking identifiers.
     */
    public static final char ESCAPE_CHAR = '"';

    private SQLHelperUtils() {

    }

    /**
     * Prepares format String of the 'IN' selector <i>sub-clause</i>.
     *
     * @param arraySize size of selected array.
     * @return String format of the required 'IN' condition.
     */
    public static String prepareSelectInArrayStatementForStringFormat(int arraySize) {
        // Zero or negative sizes are rejected, since "()" would not be a valid IN list.
        if (arraySize < 1)
            throw new InvalidParameterException("Array Size argument must be greater than 0.");

        StringBuilder stringBuilder = new StringBuilder("(");

        for (int i = 0; i < arraySize; i++) {
            stringBuilder.append("'%s', ");
        }

        // The trailing ", " is removed by deleting the same index twice; for 2 the result is
        // "('%s', '%s')".
        int indexOfLastComma = stringBuilder.lastIndexOf(", ");
        stringBuilder.deleteCharAt(indexOfLastComma);
        stringBuilder.deleteCharAt(indexOfLastComma);
        stringBuilder.append(")");

        return stringBuilder.toString();
    }

    /**
     * Prepares the complete String value of the 'IN' selector <i>sub-clause</i>.
     *
     * @param dataArray - data array of the required 'IN' condition (all data fill in entries).
     * @return complete String value of the 'IN' condition.
     */
    public static String prepareSelectInArrayStatementWithData(Object[] dataArray) {
        String inArrayStatement = prepareSelectInArrayStatementForStringFormat(dataArray.length);
        // Single quotes are doubled so the values stay inside their SQL string literals
        Object[] escapedData = new Object[dataArray.length];
        for (int i = 0; i < dataArray.length; i++) {
            escapedData[i] = String.valueOf(dataArray[i]).replace("'", "''");
        }
        // Values are inserted as String.format arguments, so a '%' in the data is not read as a
        // format code.
        return String.format(inArrayStatement, escapedData);
    }

    /**
     * Escapes given String parameter.
     *
     * @param identifier - String object that will be escaped.
     * @return escaped String object.
     */
    public static String escapeSQLIdentifier(String identifier) {
        // Double quotes inside the identifier are not doubled here.
        return ESCAPE_CHAR + identifier + ESCAPE_CHAR;
    }

    /**
     * Un-escapes given String parameter.
     *
     * @param escapedIdentifier - escaped String object.
     * @return un-escaped String object.
     */
    public static String unescapeSQLIdentifier(String escapedIdentifier) {
        // Empty input throws StringIndexOutOfBoundsException; a lone '"' passes the check and
        // yields an empty string.
        char leftEscape = escapedIdentifier.charAt(0);
        char rightEscape = escapedIdentifier.charAt(escapedIdentifier.length() - 1);

        if (leftEscape == ESCAPE_CHAR && rightEscape == ESCAPE_CHAR) {
            String tableName = escapedIdentifier.substring(1, escapedIdentifier.length() - 1);
            return tableName;
        } else {
            throw new InvalidParameterException("Passed String object does not start and end with escape '\"' char!");
        }
    }

}
