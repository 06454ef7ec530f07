/*
 * Stores target performance data in two tables, target and rank, where each rank row carries its
 * target's name. insertItems replaces everything in one transaction: both tables are cleared, then
 * the targets are written with the inherited insertData. The bindValues override switches on the
 * inherited mInsertType; binding a target records its name, flips the mode to RANK, inserts that
 * target's ranks through the rank statement and then restores PERFORMANCE. Version 2 adds
 * jobTemplateId to target, and a downgrade rebuilds both tables.
 */
package org.aldevan.taro.databases.SQLhelpers;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

import org.aldevan.taro.databases.DatabaseUpgrade;
import org.aldevan.taro.databases.contracts.TargetContract;
import org.aldevan.taro.databases.contracts.TaroWorksModelContractUtils;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.TaroSQLiteException;
import org.aldevan.taro.model.performance.Rank;
import org.aldevan.taro.model.performance.TargetModel;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.database.TableCreator;

public class TargetSQLiteHelper  extends AbstractPerformanceSQLiteHelper<TargetModel> {

    public static final String DATABASE_NAME = "targetPerformance.db";

    /**
     * onUpgrade's only schema step is adding jobTemplateId, so any higher version runs that same
     * step.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String TAG = TargetSQLiteHelper.class.getSimpleName();

    /**
     * Five positional parameters per target row; a target is bound by the inherited
     * bindTypeValues.
     */
    private static final String TARGET_SQL_QUERY = "INSERT INTO target(targetName,timePeriodEndTime,timeFrame,rankPosition,jobTemplateId)VALUES(?, ?, ?, ?, ?);";
    /**
     * performanceName holds the owning target's name, taken from mCurrentTargetName; getRankCursor
     * filters on it.
     */
    private static final String RANK_SQL_QUERY = "INSERT INTO rank(performanceName,contactName,targetValue,actualValue,rankNumber)VALUES(?, ?, ?, ?, ?);";

    private SQLiteStatement mTargetSqlStatement;
    private SQLiteStatement mRankSqlStatement;
    
    /**
     * Name of the target whose ranks are being inserted; set just before the nested rank insert
     * and read by the Rank binder.
     */
    private String mCurrentTargetName;

    public TargetSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        DatabaseUpgrade.createTargetPerformanceTable(sqLiteDatabase);
        DatabaseUpgrade.createTargetRankTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        // Any upgrade adds jobTemplateId to target and sets the version explicitly; from 1 to 2
        // the column is added and the version becomes 2.
        if(newVersion > oldVersion) {
            TaroLoggerManager.getLogger().logAction(TAG, "Upgrading database from version "
                    + oldVersion + " to " + newVersion);
            DatabaseUpgrade.addColumn(sqLiteDatabase, "target", "jobTemplateId");
            sqLiteDatabase.setVersion(DATABASE_VERSION);
        } else if(newVersion < oldVersion) {
            onDowngrade(sqLiteDatabase, oldVersion, newVersion);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        TaroLoggerManager.getLogger().logAction(TAG, "Downgrading database from version "
                + oldVersion + " to " + newVersion);

        try {
            // Both table rebuilds and the version change share one transaction, so a failure in
            // either leaves the tables and the version as they were.
            sqLiteDatabase.beginTransaction();

            downgrade(sqLiteDatabase,
                    new TableCreator() {
                        @Override
                        public void create(SQLiteDatabase sqLiteDatabase) {
                            DatabaseUpgrade.createTargetPerformanceTable(sqLiteDatabase);
                        }
                    },
                    "target", TaroWorksModelContractUtils.allColumnsFromContractAsArray(TargetContract.TargetColumns.class));

            downgrade(sqLiteDatabase,
                    new TableCreator() {
                        @Override
                        public void create(SQLiteDatabase sqLiteDatabase) {
                            DatabaseUpgrade.createTargetRankTable(sqLiteDatabase);
                        }
                    },
                    "rank", TaroWorksModelContractUtils.allColumnsFromContractAsArray(TargetContract.RankColumns.class));

            // Set inside the transaction so the new version commits only together with the rebuilt
            // tables.
            sqLiteDatabase.setVersion(newVersion);
            sqLiteDatabase.setTransactionSuccessful();
        }catch(IllegalAccessException e) {
            // Failures are logged and rethrown as TaroException; setTransactionSuccessful is never
            // reached, so endTransaction in finally rolls back.
            TaroLoggerManager.getLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
            throw new TaroException(e);

        }  catch (SQLiteException e) {
            TaroLoggerManager.getLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
            throw new TaroException(e);
        }
        finally {
            if(sqLiteDatabase != null) {
                sqLiteDatabase.endTransaction();
            }
        }

        TaroLoggerManager.getLogger().logAction(TAG, "Downgrade finished.");
    }

    @Override
    public synchronized void close() {
        super.close();

        // Both cached statements are dropped so they are recompiled against the next opened
        // database.
        mRankSqlStatement = null;
        mTargetSqlStatement = null;
    }

    public void insertItems(SQLiteDatabase database, List<TargetModel> targets) throws TaroSQLiteException {
        // Both statements must exist before insertData, because binding each target starts a
        // nested insert with mRankSqlStatement.
        if(mTargetSqlStatement == null) {
            mTargetSqlStatement = database.compileStatement(TARGET_SQL_QUERY);
        }
        if(mRankSqlStatement == null) {
            mRankSqlStatement = database.compileStatement(RANK_SQL_QUERY);
        }

        try {
            database.beginTransaction();

            // Clearing inside the same transaction means a failed insert leaves the previous
            // contents in place.
            clearTables(database, "target", "rank");

            insertData(database, mTargetSqlStatement, targets);

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public Cursor getTargetCursor(SQLiteDatabase database) {
        // Case-insensitive alphabetical order, so "alpha" sorts before "Beta".
        String sortOrder = "targetName COLLATE NOCASE ASC";

        return executePerformanceQuery(database, "target", sortOrder);
    }

    public Cursor getRankCursor(SQLiteDatabase database, String targetName) {
        // Ranks of one target, matched on performanceName and ordered by rankNumber.
        return  executeQueryWithSelection(database,
                String.format("%s = ?", "performanceName"),
                new String[] {targetName},
                "rankNumber");
    }

    @Override
    protected void bindValues(SQLiteDatabase db, SQLiteStatement sqLiteStatement, Object object) {
        switch (mInsertType) {
            case PERFORMANCE:
                bindValues(db, sqLiteStatement, (TargetModel) object);
                break;
            case RANK:
                bindValues(sqLiteStatement, (Rank)object);
                break;
            default:
                // Any other mode is rejected.
                throw new IllegalArgumentException();
        }
    }
    
    private void bindValues(SQLiteDatabase db, SQLiteStatement sqLiteStatement, TargetModel target) throws TaroSQLiteException {
    	bindTypeValues(sqLiteStatement, target);

        // Set before the rank insert so every rank of this target binds this name.
        mCurrentTargetName = target.getTargetName();
        mInsertType = InsertType.RANK;
        // finally restores PERFORMANCE even if a rank insert fails, so later binding does not stay
        // in rank mode.
        try {
            insertData(db, mRankSqlStatement, target.getRank());
        } finally {
            mInsertType = InsertType.PERFORMANCE;
        }
    }

    private void bindValues(SQLiteStatement sqLiteStatement, Rank rank) {
        // The first column takes the current target's name rather than a field of Rank; the
        // positions follow RANK_SQL_QUERY's column order.
        sqLiteStatement.bindString(1, mCurrentTargetName);
        sqLiteStatement.bindString(2, rank.getContactName());
        sqLiteStatement.bindDouble(3, rank.getTargetValue());
        sqLiteStatement.bindDouble(4, rank.getActualValue());
        sqLiteStatement.bindLong(5, rank.getRankNumber());
    }
}
