/*
 * Manages an SQLCipher log database whose file path comes from DatabaseUtils. It creates the
 * taro_logs table on first open and migrates that table when the version changes. Callers pass an
 * open database to insertLog, retrieveLogs and clearLogs. insertLog compiles one insert statement
 * on first use and keeps it in a field until close() clears it. An upgrade runs in one transaction
 * that is committed only when its step reports success. A downgrade turns on-device log recording
 * off while it runs, then turns it back on if it was on before.
 */
package org.aldevan.taro.databases.SQLhelpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.DatabaseUpgrade;
import org.aldevan.taro.databases.contracts.TaroLogItemContract;
import org.aldevan.taro.databases.contracts.TaroWorksModelContractUtils;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.model.TaroLogItem;
import org.aldevan.taro.utilities.DatabaseUtils;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.database.TableCreator;
import org.syterio.taro.commons.database.TaroSQLiteOpenHelper;

public class TaroLogsSQLiteHelper extends TaroSQLiteOpenHelper {
	
	public static final String DATABASE_NAME = "taro_logs.db";
	public static final int DATABASE_VERSION = 3;
	
	private static final String TAG = TaroLogsSQLiteHelper.class.getSimpleName();
	
	public static final String ORDER_BY_TIMESTAMP = "timestamp ASC";
	
	/**
	 * The column order fixes the bind indexes used in insertLog: 1 timestamp, 2 thread, 3 level, 4
	 * class (the item's tag), 5 message.
	 */
	private static final String SQL = "INSERT INTO taro_logs(timestamp, thread, level, class, message)VALUES(?, ?, ?, ?, ?);";
	
	/**
	 * Compiled lazily by the first insertLog call and reused for every later batch; close() resets
	 * it to null.
	 */
	private SQLiteStatement mSqLiteStatement;
	
	public TaroLogsSQLiteHelper(final Context context) {
		// The wrapper overrides getDatabasePath, so the helper opens the file at
		// DatabaseUtils.getTaroDatabasePath instead of the context's default database directory.
		super(new ContextWrapper(context)
		{
			@Override
			public File getDatabasePath(String name) {
				return new File(DatabaseUtils.getTaroDatabasePath(context, name));
			}
		}, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		DatabaseUpgrade.createTaroLogsTable(sqLiteDatabase);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		if (newVersion > oldVersion) {
			TaroLoggerManager.getLogger().logAction(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
			
			boolean success  = true;
			sqLiteDatabase.beginTransaction();
			
			// Only version 2 has a migration step; for example, old 2 and new 3 runs
			// upgradeLogsDatabaseToVersion3. Any other old version only logs "Unknown version",
			// while success stays true, so the transaction is still committed.
			switch (oldVersion) {
				case 2:
					success &= DatabaseUpgrade.upgradeLogsDatabaseToVersion3(sqLiteDatabase);
					break;
				default:
					TaroLoggerManager.getLogger().logAction(TAG, "Unknown version " + oldVersion);
			}
			
			if (success) {
				sqLiteDatabase.setTransactionSuccessful();
				TaroLoggerManager.getLogger().logAction(TAG, "Upgrading database completed with success.");
			} else {
				TaroLoggerManager.getLogger().logAction(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + " failed.");
			}
			
			// endTransaction commits only if setTransactionSuccessful was called; otherwise the
			// step's changes are rolled back.
			sqLiteDatabase.endTransaction();
		} else if (newVersion < oldVersion) {
			onDowngrade(sqLiteDatabase, oldVersion, newVersion);
		}
	}
	
	@Override
	public void onDowngrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
		TaroLoggerManager.getLogger().logAction(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion);
		boolean wasRecordingLogs = false;
		
		try {
			
			// The previous recording state is kept so that the finally block turns recording back
			// on only if it was on, even when the downgrade throws.
			if (Taro.getInstance().isRecordingLogsOnDevice()) {
				wasRecordingLogs = true;
				Taro.getInstance().setRecordingLogsOnDevice(false);
			}
			
			downgradeWithTransaction(sqLiteDatabase, newVersion, new TableCreator() {
				@Override
				public void create(SQLiteDatabase sqLiteDatabase) {
					DatabaseUpgrade.createTaroLogsTable(sqLiteDatabase);
				}
			}, "taro_logs", TaroWorksModelContractUtils.allColumnsFromContractAsArray(TaroLogItemContract.TaroLogItemColumns.class));
			
		} catch (IllegalAccessException e) {			
			TaroLoggerManager.getLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
			// Both kinds of failure are logged and rethrown wrapped in TaroException, so
			// "Downgrade finished." is logged only after a successful run.
			throw new TaroException(e);
		} catch(SQLiteException e){
			TaroLoggerManager.getLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
			throw new TaroException(e);
		} finally {
			if (wasRecordingLogs) {
				Taro.getInstance().setRecordingLogsOnDevice(true);
			}
		}
		
		TaroLoggerManager.getLogger().logAction(TAG, "Downgrade finished.");
	}
	
	@Override
	public synchronized void close() {
		super.close();
		// Clearing the cached statement makes the next insertLog compile a new one on the database
		// it is given.
		this.mSqLiteStatement = null;
	}

	public void insertLog(SQLiteDatabase db, Collection<TaroLogItem> logItems){
		
		// The statement is compiled against whichever db the first call passes, and later calls
		// reuse it whatever db they pass.
		if(mSqLiteStatement == null){
			mSqLiteStatement = db.compileStatement(SQL);
		}
		
		try{
			// The whole batch shares one transaction. If any execute throws,
			// setTransactionSuccessful is skipped and endTransaction rolls back every row of the
			// batch.
			db.beginTransaction();
			for(TaroLogItem logItem : logItems){
				mSqLiteStatement.bindLong(1, logItem.getTimeStamp());
				mSqLiteStatement.bindString(2, logItem.getThread());
				mSqLiteStatement.bindLong(3, logItem.getLevel());
				mSqLiteStatement.bindString(4, logItem.getTag());
				mSqLiteStatement.bindString(5, logItem.getMessage());
				
				mSqLiteStatement.execute();
				// Bindings are cleared after each row so that no value from one item is left on
				// the statement for the next.
				mSqLiteStatement.clearBindings();
			}
			db.setTransactionSuccessful();
		}
		finally{
			db.endTransaction();
		}
		
	}
	
	public void clearLogs(SQLiteDatabase db, String whereClause, String[] whereArgs){
		// The whereClause and whereArgs are passed straight to delete, so a null whereClause
		// removes every log row.
		db.delete("taro_logs", whereClause, whereArgs);
	}
	
	public List<TaroLogItem> retrieveLogs(SQLiteDatabase db){
		Cursor cursor = db.query(
									"taro_logs"/*table*/, 
									null/*columns*/, 
									null/*selection*/, 
									null/*selectionArgs*/, 
									null/*groupBy*/, 
									null/*having*/, 
									ORDER_BY_TIMESTAMP
										/*orderBy*/
			);
		// The list is pre-sized to the cursor's row count.
		List<TaroLogItem> retrievedLogs = new ArrayList<TaroLogItem>(cursor.getCount());
		
		if(cursor != null){
			try {
				// Rows arrive oldest first because of ORDER_BY_TIMESTAMP, and the finally block
				// closes the cursor even if mapping a row throws.
				while(cursor.moveToNext()){
					retrievedLogs.add(retrieveFromCursor(cursor));
				}
			} finally{
				cursor.close();
			}
		}
		
		return retrievedLogs;
	}
	
	private TaroLogItem retrieveFromCursor(Cursor cursor){
		int messageColumnIndex = cursor.getColumnIndex("message");
		int threadColumnIndex = cursor.getColumnIndex("thread");
		int levelColumnIndex = cursor.getColumnIndex("level");
		// The tag is stored in the column named "class", matching the insert statement.
		int tagColumnIndex = cursor.getColumnIndex("class");
		int timeStampColumnIndex = cursor.getColumnIndex("timestamp");
		
		// The constructor takes its arguments in the order thread, message, tag, level, date. The
		// stored millisecond timestamp becomes a Date.
		return new TaroLogItem(
								cursor.getString(threadColumnIndex), 
								cursor.getString(messageColumnIndex), 
								cursor.getString(tagColumnIndex),
								cursor.getInt(levelColumnIndex), 
								new Date(cursor.getLong(timeStampColumnIndex))
		);
	}
}
