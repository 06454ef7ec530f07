/*
 * Turns a contract's nested columns class into the list of its column names by reading its public
 * static fields through reflection. The class name and package are checked first, and _id is
 * always placed first. The array form is what TaroLogsSQLiteHelper passes when downgrading its
 * table.
 */
package org.aldevan.taro.databases.contracts;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class TaroWorksModelContractUtils {

    private TaroWorksModelContractUtils() {
    }

    /**
     * Asserts that the passed class belongs to the org.aldevan.taro.databases.contracts package,
     * and is a columns class.
     */
    public static List<String> allColumnsFromContractAsList(Class<?> columnsClass) throws IllegalAccessException {
        List<String> columnsList = new ArrayList<String>();
        // The check uses contains, not equals, so a package whose name includes this one also
        // passes.
        if (!columnsClass.getPackage().getName().contains("org.aldevan.taro.databases.contracts")) {
            throw new IllegalArgumentException("Passed class does not belong to contracts package!");
        }

        // For example, TaskActivityColumns passes, while ContentMetaData throws
        // IllegalArgumentException.
        if (!columnsClass.getSimpleName().endsWith("Columns")) {
            throw new IllegalArgumentException("Passed class is not a columns class!");
        }

        // BaseColumns fields are inherited, not declared, so getDeclaredFields never returns them
        // and _id has to be added by hand.
        columnsList.add("_id");        
        for (Field columnField : columnsClass.getDeclaredFields()) {

            // _COUNT is skipped because it is not a stored column. Each other public static field
            // is read with get(null) and cast to String, so a non-String constant would throw
            // ClassCastException.
            if (    (Modifier.isStatic(columnField.getModifiers()))
                    && (Modifier.isPublic(columnField.getModifiers()))
                    && (notACountColumn(columnField.getName()))) {

                columnsList.add((String) columnField.get(null));
            }
        }

        return columnsList;
    }

    public static String[] allColumnsFromContractAsArray(Class<?> contractClass) throws IllegalAccessException {
        List<String> columnsList = allColumnsFromContractAsList(contractClass);

        return columnsList.toArray(new String[columnsList.size()]);
    }

    private static boolean notACountColumn(String fieldName) {
        return !"_COUNT".equals(fieldName);
    }
}
