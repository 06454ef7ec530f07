// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteQueryBuilder: Android's own
// query builder (setTables, setProjectionMap, appendWhere) run on the android.database.sqlite
// database behind the stand-in SQLiteDatabase.
package net.sqlcipher.database;

import net.sqlcipher.Cursor;

/**
 * Unlike the library's own class, this one is also an Android SQLiteQueryBuilder.
 */
public class SQLiteQueryBuilder extends android.database.sqlite.SQLiteQueryBuilder {

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
            String groupBy, String having, String sortOrder) {
        try {
            return SQLiteDatabase.wrap(query(db.getAndroidDatabase(), projectionIn, selection, selectionArgs,
                    groupBy, having, sortOrder));
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteDatabase.convert(e);
        }
    }
}
