/*
 * Stores indicator performance data, and the ranks nested in each indicator, in two tables of one
 * database, and returns cursors over them. insertItems compiles both insert statements once, then
 * in one transaction clears both tables and feeds the indicators to the base insertData. For each
 * indicator, the overridden bindValues binds its columns, records its target name and sets
 * mInsertType to RANK. It then re-enters insertData with the rank list, so the ranks are written
 * before the indicator row itself is executed. Each rank row takes the indicator's target name as
 * its performanceName, which getRankCursor later filters on.
 */
package org.aldevan.taro.databases.SQLhelpers;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

import org.aldevan.taro.databases.DatabaseUpgrade;
import org.aldevan.taro.databases.contracts.IndicatorContract;
import org.aldevan.taro.databases.contracts.TaroWorksModelContractUtils;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.TaroSQLiteException;
import org.aldevan.taro.model.performance.IndicatorModel;
import org.aldevan.taro.model.performance.Rank;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.database.TableCreator;

/**
 * This is a helper class to insert, manage, and get database cursor to the Indicator table.
 */
public class IndicatorSQLiteHelper extends AbstractPerformanceSQLiteHelper<IndicatorModel> {
    public static final String DATABASE_NAME = "indicatorPerformance.db";

    private static final String TAG = IndicatorSQLiteHelper.class.getSimpleName();
    //Increment this when the design of the database changes.
    private static final int DATABASE_VERSION = 2;
    private static final String INDICATOR_SQL_QUERY = "INSERT INTO indicator(targetName,timePeriodEndTime,timeFrame,rankPosition,jobTemplateId)VALUES(?, ?, ?, ?, ?);";
    private static final String RANK_SQL_QUERY = "INSERT INTO rank(performanceName,contactName,targetValue,actualValue,rankNumber)VALUES(?, ?, ?, ?, ?);";
    /**
     * Target name of the indicator whose ranks are being inserted. It is set before the nested
     * rank insert and read by the Rank binder for every rank row.
     */
    private String mCurrentIndicatorName;
    private SQLiteStatement mIndicatorSqlStatement;
    private SQLiteStatement mRankSqlStatement;

    public IndicatorSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        DatabaseUpgrade.createIndicatorPerformanceTable(sqLiteDatabase);
        DatabaseUpgrade.createIndicatorRankTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // An upgrade adds the jobTemplateId column to indicator and stamps DATABASE_VERSION. A
        // lower newVersion is routed to onDowngrade instead.
        if (newVersion > oldVersion) {
            TaroLoggerManager.getLogger().logAction(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

            DatabaseUpgrade.addColumn(sqLiteDatabase, "indicator", "jobTemplateId");

            sqLiteDatabase.setVersion(DATABASE_VERSION);

        } else if (newVersion < oldVersion) {
            onDowngrade(sqLiteDatabase, oldVersion, newVersion);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        TaroLoggerManager.getLogger().logAction(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion);
        try {
            // Both tables are downgraded in one transaction, so the table changes and setVersion
            // commit together. If either step throws, endTransaction runs without success and all
            // of it rolls back.
            sqLiteDatabase.beginTransaction();

            downgrade(sqLiteDatabase, new TableCreator() {
                @Override
                public void create(SQLiteDatabase database) {
                    DatabaseUpgrade.createIndicatorPerformanceTable(database);
                }
            }, "indicator", TaroWorksModelContractUtils.allColumnsFromContractAsArray(IndicatorContract.IndicatorColumns.class));

            downgrade(sqLiteDatabase, new TableCreator() {
                @Override
                public void create(SQLiteDatabase database) {
                    DatabaseUpgrade.createIndicatorRankTable(database);
                }
            }, "rank", TaroWorksModelContractUtils.allColumnsFromContractAsArray(IndicatorContract.RankColumns.class));

            sqLiteDatabase.setVersion(newVersion);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (IllegalAccessException e) {
            TaroLoggerManager.getLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
            throw new TaroException(e);
        } catch (SQLiteException e) {
            TaroLoggerManager.getLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
            throw new TaroException(e);
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.endTransaction();
            }
        }

        TaroLoggerManager.getLogger().logAction(TAG, "Downgrade finished.");
    }

    @Override
    public synchronized void close() {
        super.close();
        // The statements were compiled against the closed database. Nulling them makes the next
        // insertItems compile fresh ones.
        mIndicatorSqlStatement = null;
        mRankSqlStatement = null;
    }

    /**
     * This method inserts list of {@link IndicatorModel} objects into the database.
     * @param db The database to import to
     * @param indicatorList The List of {@link IndicatorModel} objects to import.
     * @throws TaroSQLiteException
     */
    public void insertItems(SQLiteDatabase db, List<IndicatorModel> indicatorList) throws TaroSQLiteException {
        // The statements are compiled lazily on first use and reused on later calls until close.
        if (mIndicatorSqlStatement == null) {
            mIndicatorSqlStatement = db.compileStatement(INDICATOR_SQL_QUERY);
        }

        if (mRankSqlStatement == null) {
            mRankSqlStatement = db.compileStatement(RANK_SQL_QUERY);
        }

        try {
            db.beginTransaction();

            // Clearing and inserting share one transaction, so the tables hold either the old rows
            // or the full new set. insertData's own transactions nest inside this one.
            clearTables(db, "indicator", "rank");
            insertData(db, mIndicatorSqlStatement, indicatorList);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public Cursor getIndicatorCursor(SQLiteDatabase db) {
        String sortOrder = "targetName COLLATE NOCASE ASC";
        return executePerformanceQuery(db, "indicator", sortOrder);
    }

    public Cursor getRankCursor(SQLiteDatabase db, String performanceName) {
        // Builds "performanceName = ?", which matches rank rows whose performanceName was set from
        // an indicator's target name at insert time.
        String where = String.format("%s = ?", "performanceName");
        String[] whereArgs = new String[]{performanceName};
        String sortOrder = "rankNumber";

        return executeQueryWithSelection(db, where, whereArgs, sortOrder);
    }

    @Override
    protected void bindValues(SQLiteDatabase db, SQLiteStatement sqLiteStatement, Object object) {
        // insertData hands over items untyped. mInsertType says which list is being walked, and a
        // wrong flag would cast an item to the wrong class.
        switch (mInsertType) {
            case PERFORMANCE:
                bindValues(db, sqLiteStatement, (IndicatorModel)object);
                break;
            case RANK:
                bindValues(sqLiteStatement, (Rank)object);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    private void bindValues(final SQLiteDatabase db, SQLiteStatement sqLiteStatement, IndicatorModel indicator) throws TaroSQLiteException {
        //insert data into indicator table
        bindTypeValues(sqLiteStatement, indicator);

        //now do rank processing
        mCurrentIndicatorName = indicator.getTargetName();
        // Switching to RANK makes the nested insertData route each item to the Rank binder. The
        // indicator statement keeps its bindings meanwhile, so the outer loop executes the
        // indicator row after all its ranks are written.
        mInsertType = InsertType.RANK;
        try {
            //insert the ranks of this indicator
            insertData(db, mRankSqlStatement, indicator.getRank());
        } finally {
            // Restored in finally so that the outer loop treats the next item as an indicator even
            // if a rank insert throws.
            mInsertType = InsertType.PERFORMANCE;
        }
    }

    private void bindValues(SQLiteStatement sqLiteStatement, Rank rank) {
        // Parameters follow the column order of RANK_SQL_QUERY: 1 performanceName, 2 contactName,
        // 3 targetValue, 4 actualValue, 5 rankNumber.
        sqLiteStatement.bindString(1, mCurrentIndicatorName);
        sqLiteStatement.bindString(2, rank.getContactName());
        sqLiteStatement.bindDouble(3, rank.getTargetValue());
        sqLiteStatement.bindDouble(4, rank.getActualValue());
        sqLiteStatement.bindLong(5, rank.getRankNumber());
    }
}
