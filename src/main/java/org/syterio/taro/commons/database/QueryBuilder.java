package org.syterio.taro.commons.database;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Fluent builder of schema-changing statements, run on end(), e.g.
 * {@code QueryBuilder.begin(db).alter().table("t").addColumn("c", " int ").defaultValue(0).end()}
 * runs {@code ALTER TABLE t ADD COLUMN c int DEFAULT 0}. Each call appends its part of the
 * statement in the order called. SQL errors surface as SQLCipher SQLiteException.
 */
public final class QueryBuilder {

    private final SQLiteDatabase mDb;
    private final StringBuilder mSql = new StringBuilder();

    private QueryBuilder(SQLiteDatabase db) {
        mDb = db;
    }

    public static QueryBuilder begin(SQLiteDatabase db) {
        return new QueryBuilder(db);
    }

    public QueryBuilder alter() {
        return append("ALTER");
    }

    public QueryBuilder table(String tableName) {
        return append("TABLE " + tableName);
    }

    /** typeSql is the column type with any constraints, e.g. " text not null ". */
    public QueryBuilder addColumn(String columnName, String typeSql) {
        return append("ADD COLUMN " + columnName + " " + typeSql.trim());
    }

    public QueryBuilder defaultValue(int value) {
        return append("DEFAULT " + value);
    }

    public QueryBuilder renameTable(String tableName) {
        return append("ALTER TABLE " + tableName);
    }

    public QueryBuilder to(String newTableName) {
        return append("RENAME TO " + newTableName);
    }

    public QueryBuilder insertInto(String tableName) {
        return append("INSERT INTO " + tableName);
    }

    public QueryBuilder columnsForInsert(String... columns) {
        return append("(" + String.join(", ", columns) + ")");
    }

    public QueryBuilder select() {
        return append("SELECT");
    }

    public QueryBuilder columnsForSelect(String... columns) {
        return append(String.join(", ", columns));
    }

    public QueryBuilder from(String tableName) {
        return append("FROM " + tableName);
    }

    public QueryBuilder where() {
        return append("WHERE");
    }

    public QueryBuilder column(String columnName) {
        return append(columnName);
    }

    public QueryBuilder isNull() {
        return append("IS NULL");
    }

    /** Runs the statement built so far. */
    public void end() {
        mDb.execSQL(mSql.toString());
    }

    private QueryBuilder append(String part) {
        if (mSql.length() > 0) {
            mSql.append(' ');
        }
        mSql.append(part);
        return this;
    }
}
