/*
 * Builds SQLite statements as strings and runs them to keep one metadata-described table in step
 * with its column lists. The constructor turns the metadata's add entries into column templates
 * and its remove names into a list. createOrAddColumns then either creates the table or adds
 * missing columns, and dropColumn rebuilds the table without the removed columns. Most builders
 * share the mQueryResult buffer, which clearQuery and executeQuery reset, so each statement must
 * start from an empty buffer. Static helpers build placeholder selections and list table names.
 * The no-argument constructor leaves the metadata and the column lists null; addColumn and
 * dropColumn then return early.
 */
package org.aldevan.taro.databases;

import android.database.Cursor;
import android.text.TextUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.model.FieldType;
import org.aldevan.taro.model.Metadata;
import org.aldevan.taro.utilities.SQLHelperUtils;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

public class QueryBuilder {

    private static final String TAG = QueryBuilder.class.getName();

    private static final String OR = " OR ";
    private static final String AND = " AND ";
    private static final String EQUALS_SIGN = " = ";

    private static final String INSERT_INTO = "INSERT INTO ";
    private static final String CREATE_TABLE = "CREATE TABLE ";
    private static final String DROP_TABLE = "DROP TABLE IF EXISTS ";
    private static final String ALTER_TABLE = "ALTER TABLE ";
    private static final String UPDATE = "UPDATE ";
    private static final String SET = " SET ";
    private static final String SELECT = "SELECT ";
    private static final String FROM = " FROM ";
    private static final String PRAGMA = "PRAGMA table_info";
    private static final String WHERE = " WHERE ";
    private static final String ADD_COLUMN = " ADD COLUMN ";
    private static final String RENAME_TO = " RENAME TO ";
    private static final String ORDER_BY = " ORDER BY ";
    /**
     * Key column named by the UNIQUE constraint in every create statement, kept out of the removal
     * list and out of UPDATE SET lists.
     */
    public static final String ID_COLUMN_NAME = "Id";

    private static final String SEMICOLON = ";";
    private static final String COMMA = ", ";
    private static final String OLD = "_old";

    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String ANDROID_METADATA = "android_metadata";
    private static final String QUOTATION_MARK = "\"";
    private static final String APOSTROPHE = "'";
    /**
     * One " name = ?" selection term, to be filled in later with String.format.
     */
    private static final String SINGLE_FORMAT_QUERY = " %s" + EQUALS_SIGN + "?";

    private final Metadata mMetadata;
    private ArrayList<ColumnTemplate> mAddColumns;
    private ArrayList<ColumnTemplate> mOldColumns;
    private ArrayList<String> mRemoveColumns;
    /**
     * Shared by the builders below; reset only by clearQuery or executeQuery.
     */
    private StringBuilder mQueryResult;
    private String mEscapedTableName;

    public QueryBuilder() {
        this.mMetadata = null;
        this.mQueryResult = new StringBuilder();
    }

    /**
     * Joins "name = ? " terms with AND, without escaping the names. For {"a", "b"} the result is
     * "a = ?  AND b = ? " (two spaces before AND); null or empty input gives "".
     */
    public static String generateQuerySelectionParams(String[] args) {
        StringBuilder newQuery = new StringBuilder("");
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                newQuery.append(arg).append(EQUALS_SIGN).append("?").append(" ");
                if (i != args.length - 1) {
                    newQuery.append(AND);
                }
            }
        }
        return newQuery.toString();
    }

    /**
     * @param list of OR values in a query, i.e. Id = 1 OR Id = 5
     * @return selection with one " %s = ?" placeholder per element, joined by OR
     */
    public static String generateORQuerySelectionFromList(Collection<?> list) {
        StringBuilder newQuery = new StringBuilder("");//NO I18N
        // Three elements give " %s = ? OR  %s = ? OR  %s = ?", ready for String.format with one
        // column name per slot; an empty collection gives "".
        for (int i = 0; i < list.size(); i++) {
            newQuery.append(SINGLE_FORMAT_QUERY);
            if (i != list.size() - 1) {
                newQuery.append(OR);
            }
        }
        return newQuery.toString();//NO I18N
    }

    public QueryBuilder(Metadata metadata) {
        this.mMetadata = metadata;
        this.mAddColumns = new ArrayList<>();
        this.mOldColumns = new ArrayList<>();
        this.mRemoveColumns = new ArrayList<>();
        this.mQueryResult = new StringBuilder();
        this.mEscapedTableName = SQLHelperUtils.escapeSQLIdentifier(this.mMetadata.getObjectName());
        // Each add entry is a key/value map read by columnSolver. Only the fieldName, fieldType
        // and length keys take effect, and the map's iteration order decides whether a "length"
        // entry or a length inside the type wins.
        for (Map<String, String> col : metadata.getAdd()) {
            ColumnTemplate columnTemplate = new ColumnTemplate();
            for (Map.Entry<String, String> el : col.entrySet()) {
                columnTemplate.columnSolver(el.getKey(), el.getValue());
            }
            this.mAddColumns.add(columnTemplate);
        }
        this.mRemoveColumns.addAll(metadata.getRemove());
        //do not remove Id column
        this.mRemoveColumns.remove(ID_COLUMN_NAME);
    }

    /**
     * Create Table query
     */
    public void createTable(SQLiteDatabase db) {
        this.clearQuery();
        // Set when any add column has an Id type; otherwise a default Id column is appended, so
        // the UNIQUE(Id) clause has an Id column to refer to.
        boolean isIdColumnDefined = false;
        this.mQueryResult.append(CREATE_TABLE)
                .append(this.mEscapedTableName)
                .append("(");
        for (int i = 0; i < this.mAddColumns.size(); i++) {

            ColumnTemplate c = this.mAddColumns.get(i);
            // The resolved type text is appended directly after the escaped name, together with
            // whatever length setFieldType or a length entry supplied, possibly null.
            this.mQueryResult.append(c.getEscapedFieldName())
                    .append(FieldType.fieldTypeResolver(c.getFieldType(), c.getLength()));
            if (FieldType.isId(c.getFieldType())) {
                isIdColumnDefined = true;
            }

            // if not the last element
            if (i != this.mAddColumns.size() - 1) {
                this.mQueryResult.append(",");
            }
        }
        if (!isIdColumnDefined) {
            // no Id column defined: add one with the default Id type
            this.mQueryResult.append(",")
                    .append(ID_COLUMN_NAME)
                    .append(FieldType.fieldTypeResolver());
        }
        // Example: for add columns Name and Age, neither with an Id type, the statement lists
        // Name, Age, then Id with the default type, then UNIQUE(Id).
        this.mQueryResult.append(", UNIQUE(")
                .append(ID_COLUMN_NAME)
                .append("));");
        this.executeQuery(db, this.mQueryResult.toString());
    }

    /**
     * Drops the tables of the given metadata objects
     *
     * @param db Global database of Taro
     * @param meta Metadata objects
     */
    public void dropTables(SQLiteDatabase db, List<Metadata> meta) {
        for (Metadata data : meta) {
            // dropTableQuery escapes each name, and IF EXISTS lets a name with no table pass
            // without error.
            this.executeQuery(db, this.dropTableQuery(data.getObjectName()));
        }
    }

    /**
     * Drop table query
     *
     * @param tableName - name of table to drop
     * @return Query for dropping table
     */
    public String dropTableQuery(String tableName) {
        String escapedTableName = SQLHelperUtils.escapeSQLIdentifier(tableName);
        return DROP_TABLE + escapedTableName + SEMICOLON;
    }

    /**
     * Build a new insert sql instruction
     *
     * @param tableName table name
     * @param cols      ids of columns list
     * @param values    values list
     * @return query to insert
     */
    public String insertRow(String tableName, List<String> cols, List<String> values) {
        this.clearQuery();
        String escapedTableName = SQLHelperUtils.escapeSQLIdentifier(tableName);
        this.mQueryResult.append(INSERT_INTO).append(escapedTableName);
        if (cols.size() > 0) {
            this.mQueryResult.append("(");
            for (int i = 0; i < cols.size(); i++) {
                this.mQueryResult.append(SQLHelperUtils.escapeSQLIdentifier(cols.get(i)));
                if (i != cols.size() - 1) {
                    this.mQueryResult.append(COMMA);
                }
            }
            this.mQueryResult.append(")");
        }
        this.mQueryResult.append(" VALUES(");
        // Values are wrapped in double quotes, with inner double quotes doubled and null written
        // as an empty string. values must hold at least cols.size() entries; extra ones are
        // ignored. With no columns the column clause is omitted and the statement ends in
        // "VALUES();".
        for (int i = 0; i < cols.size(); i++) {
            this.mQueryResult.append(QUOTATION_MARK).append(escapeQuotes(values.get(i))).append(QUOTATION_MARK);
            if (i != cols.size() - 1) {
                this.mQueryResult.append(COMMA);
            }
        }
        this.mQueryResult.append(");");

        return this.mQueryResult.toString();
    }

    /**
     * Build a new update query
     *
     * @param tableName table name
     * @param cols      ids of columns list
     * @param values    values list
     * @return query to update
     */
    public String updateRow(String tableName, List<String> cols, List<String> values) {
        this.clearQuery();
        // Needs at least two columns, one of them Id; otherwise the empty string is returned. Each
        // non-Id column becomes "col = 'value', " with apostrophes doubled. cols.indexOf picks the
        // value, so a repeated column name takes the value at its first position, and if Id is
        // absent from cols, values.get(-1) throws.
        if (cols.size() > 1) {
            this.mQueryResult.append(UPDATE)
                    .append(SQLHelperUtils.escapeSQLIdentifier(tableName))
                    .append(SET);
            for (String col : cols) {
                if (!col.equals(ID_COLUMN_NAME)) {
                    this.mQueryResult.append(SQLHelperUtils.escapeSQLIdentifier(col))
                            .append(EQUALS_SIGN)
                            .append(APOSTROPHE)
                            .append(escapeApostrophes(values.get(cols.indexOf(col))))
                            .append(APOSTROPHE)
                            .append(COMMA);
                }
            }
            // Removes the comma of the last ", " and keeps its space before WHERE. Example: cols
            // [Id, Name] with values [7, O'Neil] give UPDATE t SET Name = 'O''Neil'  WHERE Id =
            // '7'; with the names escaped.
            this.mQueryResult.deleteCharAt(this.mQueryResult.length() - 2);
            this.mQueryResult.append(WHERE)
                    .append(ID_COLUMN_NAME)
                    .append(EQUALS_SIGN)
                    .append(APOSTROPHE)
                    .append(escapeApostrophes(values.get(cols.indexOf(ID_COLUMN_NAME))))
                    .append(APOSTROPHE)
                    .append(SEMICOLON);
        }

        return this.mQueryResult.toString();
    }

    /**
     * Clear the built query
     */
    public void clearQuery() {
        // Builders start by calling this, except getExistingTables, which appends to whatever the
        // buffer already holds.
        this.mQueryResult = new StringBuilder();
    }

    private List<String> getTableColumns(String escapedTableName, SQLiteDatabase db) {
        this.clearQuery();
        List<String> columnsList;
        this.mQueryResult.append(PRAGMA)
                .append("(")
                .append(escapedTableName)
                .append(")");

        columnsList = new ArrayList<>();
        Cursor cursor = db.rawQuery(this.mQueryResult.toString(), null);
        while (cursor.moveToNext()) {
            columnsList.add(cursor.getString(cursor.getColumnIndex(NAME)));
        }
        cursor.close();
        this.clearQuery();
        return columnsList;
    }

    private void getOldTableColumns(String escapedTableName, SQLiteDatabase db) {
        this.clearQuery();
        this.mQueryResult.append(PRAGMA)
                .append("(")
                .append(escapedTableName)
                .append(")");

        HashMap<String, String> fullElements;
        // Maps each column name to its declared type. The map loses column order, but later code
        // only tests membership by name.
        fullElements = new HashMap<>();
        Cursor cursor = db.rawQuery(this.mQueryResult.toString(), null);
        while (cursor.moveToNext()) {
            fullElements.put(cursor.getString(cursor.getColumnIndex(NAME)),
                    cursor.getString(cursor.getColumnIndex(TYPE)));
        }
        cursor.close();
        this.getOldColumnsAsColumnTemplates(fullElements);
        this.clearQuery();
    }

    /**
     * Each type string goes through setFieldType, so "varchar(255)" is split into a type and a
     * length. mOldColumns is appended to here, not reset; dropColumn clears it after use.
     */
    private void getOldColumnsAsColumnTemplates(HashMap<String, String> columns) {
        for (Map.Entry<String, String> col : columns.entrySet()) {
            ColumnTemplate c = new ColumnTemplate();
            c.setFieldName(col.getKey());
            c.setFieldType(col.getValue());
            this.mOldColumns.add(c);
        }
        ArrayList<ColumnTemplate> columnsToRemove = new ArrayList<>();
        for (String title : this.mRemoveColumns) {
            ColumnTemplate c = new ColumnTemplate();
            c.setFieldName(title);
            columnsToRemove.add(c);
        }
        // Removal uses name-only templates, which works because ColumnTemplate equality compares
        // names only; a name marked for removal that is not a column leaves the list unchanged.
        this.mOldColumns.removeAll(columnsToRemove);
    }

    /**
     * Removes columns by renaming the table, recreating it without them,
     * copying the remaining data and dropping the renamed table.
     *
     * @param db Global Taro Database
     */
    public void dropColumn(SQLiteDatabase db) {
        // Nothing to do when no column is marked for removal; the constructor has already taken Id
        // out of this list.
        if (this.mRemoveColumns == null || this.mRemoveColumns.isEmpty()) {
            return;
        }

        // The current column names minus the removed ones form the list used on both sides of the
        // copy, so data moves only through the kept columns.
        List<String> updateColumns = this.getTableColumns(this.mEscapedTableName, db);

        this.clearQuery();
        // Fills mOldColumns, which createTableAfterDrop uses to decide which schema definitions
        // survive.
        this.getOldTableColumns(this.mEscapedTableName, db);
        updateColumns.removeAll(this.mRemoveColumns);
        List<String> escapedColumns = new ArrayList<>();
        for (String column : updateColumns) {
            escapedColumns.add(SQLHelperUtils.escapeSQLIdentifier(column));
        }
        String cols = TextUtils.join(",", escapedColumns);
        String escapedOldTableName = this.mEscapedTableName;
        // The suffix is added to the unescaped name and the result is escaped again, so a table
        // named Orders is renamed to the escaped form of Orders_old.
        escapedOldTableName = SQLHelperUtils.unescapeSQLIdentifier(escapedOldTableName);
        escapedOldTableName += OLD;
        escapedOldTableName = SQLHelperUtils.escapeSQLIdentifier(escapedOldTableName);

        // 2 rename Table
        this.mQueryResult.append(ALTER_TABLE)
                .append(this.mEscapedTableName)
                .append(RENAME_TO)
                .append(escapedOldTableName)
                .append(";");
        this.executeQuery(db, this.mQueryResult.toString());

        // 3 create table
        this.createTableAfterDrop(db, escapedOldTableName);
        // Emptied so that a later dropColumn call on this builder starts without stale names.
        this.mOldColumns.clear();

        // 4 copy to new table
        this.mQueryResult.append("INSERT INTO ")
                .append(this.mEscapedTableName)
                .append("(")
                .append(cols)
                .append(") ")
                .append(SELECT)
                .append(cols)
                .append(FROM)
                .append(escapedOldTableName)
                .append(";");
        this.executeQuery(db, this.mQueryResult.toString());

        // 5 Drop old table
        this.mQueryResult.append("DROP TABLE IF EXISTS ")
                .append(escapedOldTableName)
                .append(";");
        this.executeQuery(db, this.mQueryResult.toString());
    }

    /**
     * Adds a new column into database, check if already exists. If yes, then
     * ignores it, if no - add new set of columns into database
     *
     * @param db Global database instance
     */
    public void addColumn(SQLiteDatabase db) {
        // Returns early on a null list, which the no-argument constructor leaves.
        if (this.mAddColumns == null || this.mAddColumns.isEmpty()) {
            return;
        }
        this.clearQuery();
        for (ColumnTemplate c : this.mAddColumns) {
            if (!this.isColumnDefined(c.getFieldName(), db)) {
                this.mQueryResult.append(ALTER_TABLE)
                        .append(this.mEscapedTableName)
                        .append(ADD_COLUMN);
                this.mQueryResult.append(c.getEscapedFieldName())
                        .append(FieldType.fieldTypeResolver(c.getFieldType(), c.getLength()));
                this.mQueryResult.append(";");
                // executeQuery clears the buffer, so each ALTER starts empty; getTableColumns, via
                // isColumnDefined, clears it as well.
                this.executeQuery(db, this.mQueryResult.toString());
            }
        }
    }

    private boolean isColumnDefined(String columnName, SQLiteDatabase db) {
        List<String> currentColumns = this.getTableColumns(this.mEscapedTableName, db);
        return currentColumns.contains(columnName);
    }

    /**
     * Lists all table names in database.
     *
     * @param db Global application database
     * @return List of table names
     */
    public static List<String> getDatabaseTableNames(SQLiteDatabase db) {
        // Reads the table entries from sqlite_master and leaves out android_metadata; the finally
        // block closes the cursor even when reading fails.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'",
                null);
        List<String> tables = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                String s = c.getString(0);
                if (!ANDROID_METADATA.equals(s)) {
                    tables.add(s);
                }
            }
        } finally {
            c.close();
        }
        return tables;
    }

    private void executeQuery(SQLiteDatabase db, String query) {
        // Empties the buffer for the next builder; if execSQL throws, this clear is skipped.
        db.execSQL(query);
        this.clearQuery();
    }

    /**
     * @param db: database instance
     */
    public void createOrAddColumns(SQLiteDatabase db) {
        // 1 Get all existing table names
        ArrayList<String> existingTables = this.getExistingTables(db);

        // 2 check if table exists
        if (!existingTables.contains(this.mMetadata.getObjectName())) {
            // 3 if not then table does not exist - create and return
            this.createTable(db);
        } else {
            // 4 if yes then existing table - add column
            this.addColumn(db);
        }
    }

    /**
     * Get list of existing tables in database
     *
     * @param db: database instance
     */

    public ArrayList<String> getExistingTables(SQLiteDatabase db) {
        // Appends to the buffer without clearing it first, so the buffer must be empty on entry,
        // and the SELECT text is still in it on return. Names come back sorted by name;
        // android_metadata is removed, and a query failure is logged and rethrown as
        // TaroException.
        this.mQueryResult.append("SELECT ")
                .append(NAME)
                .append(FROM)
                .append("sqlite_master")
                .append(WHERE)
                .append("type='table'")
                .append(ORDER_BY)
                .append(NAME);
        ArrayList<String> result = new ArrayList<>();
        try {
            Cursor c = db.rawQuery(this.mQueryResult.toString(), null);
            while (c.moveToNext()) {
                result.add(c.getString(c.getColumnIndex(NAME)));
            }
            c.close();
        } catch (SQLiteException ex) {
            TaroLoggerManager.getLogger().logAction(TAG, ex.toString());
            throw new TaroException(ex);
        }
        result.remove(ANDROID_METADATA);
        return result;
    }

    /**
     * Returns schema of table
     *
     * @param db        taro application database instance
     * @param escapedTableName name of table to get schema
     * @return String schema of table
     */
    public String getSchema(SQLiteDatabase db, String escapedTableName) {
        StringBuilder schema = new StringBuilder();

        // The name is concatenated as given, so it must already be in the escaped form the
        // comparison needs. Text from several matching rows is appended together, and a query
        // failure is logged and an empty or partial string returned.
        String query = "SELECT sql FROM sqlite_master WHERE type='table'"
                + " AND name=" + escapedTableName;
        try {
            Cursor c = db.rawQuery(query, null);
            while (c.moveToNext()) {
                schema.append(c.getString(c.getColumnIndex("sql")));
            }
            c.close();
        } catch (SQLiteException ex) {
            TaroLoggerManager.getLogger().logAction(TAG, ex.toString());
        }
        return schema.toString();
    }

    private List<String> splitSchemaIntoCols(SQLiteDatabase db, String escapedTableName) {
        String schema = this.getSchema(db, escapedTableName);
        // Takes the text between the first '(' and the last ')' and splits it on commas. For
        // "CREATE TABLE t(a TEXT, b INTEGER, UNIQUE(Id))" the parts are "a TEXT", " b INTEGER" and
        // " UNIQUE(Id)". The last part, the UNIQUE clause that both create builders place at the
        // end, is dropped, leaving "a TEXT" and "b INTEGER".
        String columnDefinitions = schema.substring(schema.indexOf('(') + 1, schema.lastIndexOf(')'));

        String[] parts = TextUtils.split(columnDefinitions, Pattern.compile(","));
        ArrayList<String> result = new ArrayList<>();
        // the last part is skipped
        for (int i = 0; i < parts.length - 1; i++) {
            String c = parts[i].trim();
            result.add(c);
        }
        return result;
    }

    private ColumnTemplate asColumnTemplate(String s) {
        // Splits at the first space: the name is the text before it, and everything after it is
        // the type. The type is kept verbatim because this ColumnTemplate constructor does not
        // parse lengths. A name that cannot be unescaped is logged and used as read.
        String fieldName = s.substring(0, s.indexOf(' '));
        try {
            fieldName = SQLHelperUtils.unescapeSQLIdentifier(fieldName);
        } catch (InvalidParameterException ex) {
            TaroLoggerManager.getLogger().logAction(TAG,
                    "Field/column name " + fieldName + " is already unescaped.\n" + ex.getMessage());
        }
        String fieldType = s.substring(s.indexOf(' ') + 1);
        return new ColumnTemplate(fieldName, fieldType);
    }

    private List<ColumnTemplate> newTableDefinitionData(SQLiteDatabase db, String escapedTableName) {
        List<String> colsAsString = this.splitSchemaIntoCols(db, escapedTableName);
        List<ColumnTemplate> result = new ArrayList<>();
        for (String s : colsAsString) {
            result.add(this.asColumnTemplate(s));
        }
        ArrayList<ColumnTemplate> columnsToRemove = new ArrayList<>();
        for (ColumnTemplate newCols : result) {
            if (!this.mOldColumns.contains(newCols)) {
                columnsToRemove.add(newCols);
            }
        }
        result.removeAll(columnsToRemove);
        return result;
    }

    private void createTableAfterDrop(SQLiteDatabase db, String escapedTableName) {
        List<ColumnTemplate> cols = this.newTableDefinitionData(db, escapedTableName);
        this.clearQuery();
        this.mQueryResult.append("CREATE TABLE ")
                .append(this.mEscapedTableName)
                .append("(");
        for (ColumnTemplate col : cols) {
            this.mQueryResult.append(col.getEscapedFieldName())
                    .append(" ")
                    .append(col.getFieldType())
                    .append(", ");
        }
        // Each kept definition was written as "name type, ". The closing UNIQUE(Id) ON CONFLICT
        // REPLACE makes an insert with an existing Id replace that row, whereas in tables from
        // createTable the plain UNIQUE(Id) makes such an insert fail with a constraint error.
        this.mQueryResult.append("UNIQUE(")
                .append(ID_COLUMN_NAME)
                .append(") ON CONFLICT REPLACE);");
        this.executeQuery(db, this.mQueryResult.toString());
    }

    private String escapeQuotes(String str) {
        // replaceAll takes a regex, but a double quote has no special meaning there, so each one
        // is doubled; null becomes an empty string.
        return str != null ? str.replaceAll(QUOTATION_MARK, QUOTATION_MARK + QUOTATION_MARK) : "";
    }

    private String escapeApostrophes(String str) {
        // Doubles each apostrophe so the value fits inside a single-quoted literal, e.g. O'Neil
        // becomes O''Neil; null becomes an empty string.
        return str != null ? str.replace(APOSTROPHE, APOSTROPHE + APOSTROPHE) : "";
    }
}
