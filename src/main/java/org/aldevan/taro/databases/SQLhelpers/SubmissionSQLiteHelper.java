/*
 * Owns the submission database, one submission table pairing a task activity id with a submission
 * id. Creation and downgrade both build the table through DatabaseUpgrade.createSubmissionTable,
 * while an upgrade only logs. Inserts reuse one compiled statement cached on the helper: it is
 * compiled lazily against the first database passed in and discarded by close, so the next insert
 * after close compiles a fresh one. Deletes and queries take a selection and arguments from the
 * caller.
 */
package org.aldevan.taro.databases.SQLhelpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

import org.aldevan.taro.databases.DatabaseUpgrade;
import org.aldevan.taro.databases.contracts.SubmissionContract;
import org.aldevan.taro.databases.contracts.TaroWorksModelContractUtils;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.utilities.DatabaseUtils;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.database.TableCreator;
import org.syterio.taro.commons.database.TaroSQLiteOpenHelper;

public class SubmissionSQLiteHelper extends TaroSQLiteOpenHelper {

    public static final String DATABASE_NAME = "submission.db";
    public static final int DATABASE_VERSION = 1;

    private static final String TAG = MediaResourcesSQLiteHelper.class.getSimpleName();

    /**
     * Parameter 1 is task_activity_id and 2 is submission_id, the same order insertItems binds
     * them in.
     */
    private static final String SUBMISSION_SQL_QUERY = "INSERT INTO submission(task_activity_id, submission_id)VALUES(?, ?);";

    /**
     * Null until the first insert and again after close.
     */
    private SQLiteStatement mSqLiteStatement;

    public SubmissionSQLiteHelper(final Context context) {
    	// Same path redirection as the other helpers: the file is resolved through
    	// DatabaseUtils.getTaroDatabasePath.
    	super(new ContextWrapper(context) {
			@Override
			public File getDatabasePath(String name) {
				return new File(DatabaseUtils.getTaroDatabasePath(context, name));
			}
        	
        }, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        DatabaseUpgrade.createSubmissionTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        
    	// An upgrade changes no schema and only logs; a lower newVersion is routed to onDowngrade.
    	if(newVersion > oldVersion) {
            TaroLoggerManager.getLogger().logAction(TAG, "Upgrading database from version "
                    + oldVersion + " to " + newVersion);
        } else if(newVersion < oldVersion) {
            onDowngrade(sqLiteDatabase, oldVersion, newVersion);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        TaroLoggerManager.getLogger().logAction(TAG,  "Downgrading database from version "
                + oldVersion + " to " + newVersion);

        try {
            // The submission table is rebuilt through the TableCreator, keeping the columns listed
            // in SubmissionContract.SubmissionColumns. Both failure types are logged and rethrown
            // inside TaroException, so the "Downgrade finished." line is logged only on success.
            downgradeWithTransaction(sqLiteDatabase, newVersion, 
            		new TableCreator() { 
						@Override
						public void create(SQLiteDatabase sqLiteDatabase) {
							DatabaseUpgrade.createSubmissionTable(sqLiteDatabase);
							
						}
            		
            		}, "submission", 
            		TaroWorksModelContractUtils.allColumnsFromContractAsArray(SubmissionContract.SubmissionColumns.class));
        }catch(IllegalAccessException e) {
            TaroLoggerManager.getLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
            throw new TaroException(e);

        }  catch (SQLiteException e) {
            TaroLoggerManager.getLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
            throw new TaroException(e);
        }
        TaroLoggerManager.getLogger().logAction(TAG, "Downgrade finished.");
    }

    @Override
    public synchronized void close() {
        super.close();

        // Drops the cached statement so a later insert compiles against the reopened database.
        mSqLiteStatement = null;
    }

    public void insertItems(SQLiteDatabase database, String taskActivityId, String submissionId) {
        // Compiled once and reused; it stays tied to the database it was compiled on until close.
        if(mSqLiteStatement == null) {
            mSqLiteStatement = database.compileStatement(SUBMISSION_SQL_QUERY);
        }
        
        try {
            // Each insert runs in its own transaction; if execute throws, setTransactionSuccessful
            // is skipped and endTransaction in finally rolls back.
            database.beginTransaction();

            mSqLiteStatement.bindString(1, taskActivityId);
            mSqLiteStatement.bindString(2, submissionId);
            
            mSqLiteStatement.execute();

            // clear for the next time
            mSqLiteStatement.clearBindings();

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
    
    public void deleteSubmission(SQLiteDatabase database, String selection, String[] selectionArgs) {
    	// A null selection deletes every row of the table.
    	database.delete("submission", selection, selectionArgs);
    }
    
    public Cursor getSubmissionCursorForQuery(SQLiteDatabase database, String selection, String[] selectionArgs) {
    	// Returns all columns in no set order; the caller must close the cursor.
    	Cursor cursor = database.query("submission", null, selection, selectionArgs, null, null, null);
        return cursor;
    }
}
