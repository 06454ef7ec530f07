// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteStatement: hands every call on
// to android.database.sqlite.SQLiteStatement (see the header of the stand-in SQLiteDatabase).
package net.sqlcipher.database;

/**
 * The library's statement also has executeInsert and simpleQueryFor methods, which are absent
 * here.
 */
public final class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement mStatement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        mStatement = statement;
    }

    public void bindString(int index, String value) {
        mStatement.bindString(index, value);
    }

    public void bindLong(int index, long value) {
        mStatement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        mStatement.bindDouble(index, value);
    }

    public void clearBindings() {
        mStatement.clearBindings();
    }

    public void execute() {
        try {
            mStatement.execute();
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteDatabase.convert(e);
        }
    }
}
