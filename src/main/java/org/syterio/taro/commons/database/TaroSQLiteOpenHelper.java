package org.syterio.taro.commons.database;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.syterio.taro.commons.security.Security;

/**
 * Base of the application's SQLCipher database helpers. The databases are opened with the
 * passphrase from {@link Security}, so callers use the argument-less getWritableDatabase and
 * getReadableDatabase. Version changes both ways reach onUpgrade; subclasses hand a lower new
 * version to onDowngrade, which can rebuild tables with downgrade or downgradeWithTransaction.
 */
public abstract class TaroSQLiteOpenHelper extends SQLiteOpenHelper {

    private static final String OLD_TABLE_SUFFIX = "_old";

    public TaroSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        return getWritableDatabase(Security.getInstance().getDatabasePassword());
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        return getReadableDatabase(Security.getInstance().getDatabasePassword());
    }

    public abstract void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Rebuilds tableName with the schema the creator makes, keeping the values of those
     * columnsToKeep that the existing table has. Runs in the caller's transaction.
     */
    protected void downgrade(SQLiteDatabase db, TableCreator creator, String tableName, String[] columnsToKeep) {
        String oldTableName = tableName + OLD_TABLE_SUFFIX;
        db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + oldTableName);
        creator.create(db);

        List<String> existingColumns = new ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + oldTableName + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                existingColumns.add(cursor.getString(nameIndex));
            }
        } finally {
            cursor.close();
        }
        List<String> columns = new ArrayList<>();
        for (String column : columnsToKeep) {
            if (existingColumns.contains(column)) {
                columns.add(column);
            }
        }
        if (!columns.isEmpty()) {
            String columnList = String.join(", ", columns);
            db.execSQL("INSERT INTO " + tableName + " (" + columnList + ") SELECT " + columnList + " FROM " + oldTableName);
        }
        db.execSQL("DROP TABLE " + oldTableName);
    }

    /**
     * {@link #downgrade} in a transaction of its own that also sets the database version to
     * newVersion; nothing changes if any step fails.
     */
    protected void downgradeWithTransaction(SQLiteDatabase db, int newVersion, TableCreator creator, String tableName,
            String[] columnsToKeep) {
        db.beginTransaction();
        try {
            downgrade(db, creator, tableName, columnsToKeep);
            db.setVersion(newVersion);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
