/*
 * Shared base for the performance database helpers: it opens its database at the path given by
 * DatabaseUtils, runs batch inserts through one compiled statement inside a transaction, and
 * offers delete and query shortcuts. insertData walks a list and hands each item to the subclass's
 * bindValues, then executes the statement and clears its bindings. bindTypeValues fills the five
 * columns common to every performance row. mInsertType is state a subclass can switch so that its
 * bindValues knows which kind of item it is receiving.
 */
package org.aldevan.taro.databases.SQLhelpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;

import java.io.File;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.aldevan.taro.model.performance.PerformanceModel;
import org.aldevan.taro.utilities.DatabaseUtils;
import org.syterio.taro.commons.database.TaroSQLiteOpenHelper;

/**
 * This is a helper class that contains common behaviour of the performance helpers such as
 * {@link IndicatorSQLiteHelper}.
 */
abstract class AbstractPerformanceSQLiteHelper<T extends PerformanceModel> extends TaroSQLiteOpenHelper {
    /**
     * Starts as PERFORMANCE. A subclass that switches it must restore it, because every later
     * bindValues dispatch reads it.
     */
    protected InsertType mInsertType = InsertType.PERFORMANCE;

    protected AbstractPerformanceSQLiteHelper(Context context, String databaseName, int databaseVersion) {
        super(new ContextWrapper(context) {
            @Override
            public File getDatabasePath(String name) {
                return new File(DatabaseUtils.getTaroDatabasePath(context, name));
            }
        }, databaseName, null, databaseVersion);
    }

    /**
     * Inserts every item of the list with the compiled statement inside a transaction.
     * @param db  The database to import to
     * @param sqLiteStatement  The compiled SQLiteStatement to use to import
     * @param itemList  the list of items to import
     */
    protected void insertData(SQLiteDatabase db, SQLiteStatement sqLiteStatement, List<?> itemList) {
        try {
            db.beginTransaction();
            for (Object item : itemList) {
                bindValues(db, sqLiteStatement, item);
                sqLiteStatement.execute();
                // Clearing after each execute stops one item's values from carrying into the next,
                // and any parameter left unbound then runs as NULL.
                sqLiteStatement.clearBindings();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    protected abstract void bindValues(SQLiteDatabase db, SQLiteStatement sqLiteStatement, Object object);

    protected void bindTypeValues(SQLiteStatement sqLiteStatement, T itemToBind) {
        sqLiteStatement.bindString(1, itemToBind.getTargetName());
        sqLiteStatement.bindString(2, itemToBind.getTimePeriodEndDate());
        sqLiteStatement.bindString(3, itemToBind.getTimeFrame());
        sqLiteStatement.bindLong(4, itemToBind.getRankPosition());
        // With no job template id, parameter 5 stays unbound and is written as NULL, because
        // insertData clears the bindings between rows.
        if (itemToBind.getJobTemplateId() != null) {
            sqLiteStatement.bindString(5, itemToBind.getJobTemplateId());
        }
    }

    protected void clearTables(SQLiteDatabase db, String... tables) {
        if (tables != null && tables.length > 0) {
            for (String table : tables) {
                db.delete(table, null, null);
            }
        }
    }

    protected Cursor executePerformanceQuery(SQLiteDatabase database, String typeName, String sortOrder) {
        return database.query(typeName, null, null, null, null, null, sortOrder);
    }

    /**
     * Always queries the rank table, whatever selection the caller passes.
     */
    protected Cursor executeQueryWithSelection(SQLiteDatabase database, String whereClause, String[] whereArgs, String sortOrder) {
        return database.query("rank", null, whereClause, whereArgs, null, null, sortOrder);
    }

    enum InsertType {
        PERFORMANCE, RANK
    }
}
