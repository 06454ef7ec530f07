/*
 * Stores form-version ids and per-question metadata in a SQLCipher database whose file location is
 * redirected through DatabaseUtils. The open-helper lifecycle calls onCreate, onUpgrade or
 * onDowngrade, which build tables through DatabaseUpgrade and the column lists in
 * FormsMetadataContract. Inserts go through two compiled statements. They are compiled lazily on
 * first use against the writable database and cached in fields, and close discards them so the
 * next insert compiles them again. Each insert runs in its own transaction.
 */
package org.aldevan.taro.forms.database;

import static org.aldevan.taro.forms.database.contracts.FormsMetadataContract.FORM_VERSION_TABLE_NAME;
import static org.aldevan.taro.forms.database.contracts.FormsMetadataContract.QUESTION_TABLE_NAME;
import static org.aldevan.taro.forms.database.contracts.FormsMetadataContract.FormVersionColumns.ID;
import static org.aldevan.taro.forms.database.contracts.FormsMetadataContract.QuestionColumns.CASCADING_SELECT_ID;
import static org.aldevan.taro.forms.database.contracts.FormsMetadataContract.QuestionColumns.FORM_VERSION_ID;
import static org.aldevan.taro.forms.database.contracts.FormsMetadataContract.QuestionColumns.HIDDEN;
import static org.aldevan.taro.forms.database.contracts.FormsMetadataContract.QuestionColumns.JAVASCRIPT;
import static org.aldevan.taro.forms.database.contracts.FormsMetadataContract.QuestionColumns.NAME;
import static org.aldevan.taro.forms.database.contracts.FormsMetadataContract.QuestionColumns.OPERATION_TYPE;
import static org.aldevan.taro.forms.database.contracts.FormsMetadataContract.QuestionColumns.POSITION_WITHIN_SECTION;
import static org.aldevan.taro.forms.database.contracts.FormsMetadataContract.QuestionColumns.PRINT;
import static org.aldevan.taro.forms.database.contracts.FormsMetadataContract.QuestionColumns.QUESTION_ID;
import static org.aldevan.taro.forms.database.contracts.FormsMetadataContract.QuestionColumns.SECTION_POSITION;
import static org.aldevan.taro.forms.database.contracts.FormsMetadataContract.QuestionColumns.VALIDATION;
import static org.aldevan.taro.forms.database.contracts.FormsMetadataContract.QuestionColumns.VALIDATION_FLAGS;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.aldevan.taro.databases.DatabaseUpgrade;
import org.aldevan.taro.databases.contracts.TaroWorksModelContractUtils;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.forms.database.contracts.FormsMetadataContract;
import org.aldevan.taro.forms.model.response.Question;
import org.aldevan.taro.utilities.DatabaseUtils;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.database.TableCreator;
import org.syterio.taro.commons.database.TaroSQLiteOpenHelper;

public class FormsMetadataSQLiteHelper extends TaroSQLiteOpenHelper {
    public static final String DATABASE_NAME = "forms_metadata.db";
    /**
     * Version the open helper compares with the stored one; onUpgrade has explicit steps only from
     * versions 1 and 2, so raising this needs a new case there.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DROP_TABLE_IF_EXISTS = " DROP TABLE IF EXISTS ";
    /**
     * Single positional parameter, bound to the form version id in insertFormVersion.
     */
    private static final String FORM_VERSION_TABLE_INSERT = "INSERT INTO " + FORM_VERSION_TABLE_NAME + "(" + ID + ")"+
    															"VALUES(?);";
    /**
     * Twelve parameters in this column order; insertQuestionMetadata binds by index 1 to 12, so
     * reordering columns here needs the same change to the bind indexes.
     */
    private static final String QUESTION_TABLE_INSERT = "INSERT INTO " + QUESTION_TABLE_NAME + "(" +
    																		FORM_VERSION_ID + ", " +
    																		QUESTION_ID + ", " +
    																		POSITION_WITHIN_SECTION + ", " +
    																		SECTION_POSITION + ", " +
    																		NAME + ", " +
    																		PRINT + ", " +
    																		VALIDATION + ", " +
    																		VALIDATION_FLAGS + ", " +
    																		CASCADING_SELECT_ID + ", " +
    																		HIDDEN + ", " +
    																		JAVASCRIPT + ", " +
    																		OPERATION_TYPE + ") " +
    																"VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    private static final String TAG = FormsMetadataSQLiteHelper.class.getSimpleName();
    
    /**
     * Compiled lazily in insertFormVersion and reused across calls; close resets it to null.
     */
    private SQLiteStatement mFormVersionInsertSqLiteStatement;
    /**
     * Compiled lazily in insertQuestionMetadata and reset by close, like the form version
     * statement.
     */
    private SQLiteStatement mQuestionInsertSqLiteStatement;
    
    /**
     * Wraps the context so the open helper resolves the database file through
     * DatabaseUtils.getTaroDatabasePath, using the fixed name forms_metadata.db.
     */
    public FormsMetadataSQLiteHelper(Context context) {
    	super(
    			new ContextWrapper(context) {
    				@Override
    				public File getDatabasePath(String name) {
    					return new File(DatabaseUtils.getTaroDatabasePath(context, name));
    				}
    			}
    			, DATABASE_NAME
    			, null
    			, DATABASE_VERSION
    	);
    }
    
    /**
     * Same path redirection with a caller-chosen file name, so another database with this schema
     * can sit beside the default one.
     */
    public FormsMetadataSQLiteHelper(Context context, String databaseName) {
    	super(
    			new ContextWrapper(context) {
    				@Override
    				public File getDatabasePath(String name) {
    					return new File(DatabaseUtils.getTaroDatabasePath(context, name));
    				}
    			}
    			, databaseName
    			, null
    			, DATABASE_VERSION
    	);
    }
    
	/**
	 * Creates both tables on a fresh database; the column sets come from
	 * DatabaseUpgrade.FormsMetaData.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		DatabaseUpgrade.FormsMetaData.createQuestionTable(sqLiteDatabase);
		DatabaseUpgrade.FormsMetaData.createFormVersionTable(sqLiteDatabase);
	}
	
	/**
	 * Runs both table downgrades inside one transaction and then sets the version explicitly. Each
	 * downgrade gets the table's full column list from the contract class and a creator that
	 * rebuilds the table. If either step throws IllegalAccessException or SQLException,
	 * setTransactionSuccessful is never reached, so endTransaction in the finally block rolls
	 * every change back and the failure is rethrown as TaroException.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
		TaroLoggerManager.getLogger().logAction(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion);
		try {
			sqLiteDatabase.beginTransaction();
			
			downgrade(sqLiteDatabase, new TableCreator() {
				@Override
				public void create(SQLiteDatabase sqLiteDatabase) {
					DatabaseUpgrade.FormsMetaData.createQuestionTable(sqLiteDatabase);
				}
			}, QUESTION_TABLE_NAME
			, TaroWorksModelContractUtils.allColumnsFromContractAsArray(FormsMetadataContract.QuestionColumns.class)
			);
	
			downgrade(sqLiteDatabase, new TableCreator() {
				@Override
				public void create(SQLiteDatabase sqLiteDatabase) {
					DatabaseUpgrade.FormsMetaData.createFormVersionTable(sqLiteDatabase);
				}
			}, FORM_VERSION_TABLE_NAME
			, TaroWorksModelContractUtils.allColumnsFromContractAsArray(FormsMetadataContract.FormVersionColumns.class)
			);

			// Set inside the transaction so the version change commits or rolls back together with
			// the table changes.
			sqLiteDatabase.setVersion(newVersion);
			sqLiteDatabase.setTransactionSuccessful();
		} catch(IllegalAccessException e) {
			TaroLoggerManager.getLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
			throw new TaroException(e);
		} catch(SQLException e) {
			TaroLoggerManager.getLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
			throw new TaroException(e);
		} finally {
			if(sqLiteDatabase != null) {
				sqLiteDatabase.endTransaction();
			}
		}
		TaroLoggerManager.getLogger().logAction(TAG, "Downgrade finished.");
	}

	/**
	 * Equal versions do nothing; a lower newVersion is handed to onDowngrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		TaroLoggerManager.getLogger().logAction(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		if(newVersion > oldVersion) {
			boolean success = true;
			sqLiteDatabase.beginTransaction();
			//applying upgrades one by one, so the database has to be updated from the oldest supported version manually
			switch(oldVersion) {
			// Case 1 has no break and falls into case 2, so a version 1 database gets the version
			// 2 step and then the version 3 step, with &= combining both results. Starting from 2,
			// only the version 3 step runs.
			case 1:
				success = DatabaseUpgrade.upgradeFormsMetadataDatabaseToVersion2(sqLiteDatabase);
			case 2:
				success &= DatabaseUpgrade.upgradeFormsMetadataDatabaseToVersion3(sqLiteDatabase);
				break;
			// Any other old version, such as 0, drops both tables and leaves success true.
			default:
				TaroLoggerManager.getLogger().logAction(TAG, "Unknown version " + oldVersion + ". Creating new database.");
				recreateDatabase(sqLiteDatabase);
				break;
			}
			// When any step reported failure, the transaction ends without being marked
			// successful, so the changes made by the upgrade steps are rolled back.
			if(success) {
				sqLiteDatabase.setTransactionSuccessful();
				TaroLoggerManager.getLogger().logAction(TAG,  "Upgrading database completed with success.");
			} else {
				TaroLoggerManager.getLogger().logAction(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + " failed.");
			}
			sqLiteDatabase.endTransaction();
		} else if(newVersion < oldVersion){
			onDowngrade(sqLiteDatabase, oldVersion, newVersion);
		}
	}

	/**
	 * Besides closing the database, drops the cached statements because they were compiled against
	 * the connection being closed; the next insert compiles fresh ones.
	 */
	@Override
	public synchronized void close() {
		super.close();
		mFormVersionInsertSqLiteStatement = null;
		mQuestionInsertSqLiteStatement = null;
	}
	
	private void recreateDatabase(SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase.execSQL(DROP_TABLE_IF_EXISTS + QUESTION_TABLE_NAME);
		sqLiteDatabase.execSQL(DROP_TABLE_IF_EXISTS + FORM_VERSION_TABLE_NAME);
	}
	
	/**
	 * Inserts one question row for formVersionId in its own transaction. Nullable text fields are
	 * bound only when present. Because clearBindings runs after each successful execute, a
	 * parameter left unbound is NULL rather than a value from a previous question. print and
	 * hidden are stored as 1 or 0. If execute throws, the finally block ends the transaction
	 * without success, so the row is not kept.
	 */
	public void insertQuestionMetadata(String formVersionId, Question question) {
		SQLiteDatabase database = getWritableDatabase();
		
		// Compiled against the writable database obtained above; it is reused until close resets
		// the field.
		if(mQuestionInsertSqLiteStatement == null) {
			mQuestionInsertSqLiteStatement = database.compileStatement(QUESTION_TABLE_INSERT);
		}
		try {
			database.beginTransaction();

			mQuestionInsertSqLiteStatement.bindString(1, formVersionId);
			mQuestionInsertSqLiteStatement.bindString(2, question.getQuestionID());
			mQuestionInsertSqLiteStatement.bindLong(3, question.getPosition());
			mQuestionInsertSqLiteStatement.bindLong(4, question.getSectionPosition());
			mQuestionInsertSqLiteStatement.bindString(5, question.getQuestionName());
			mQuestionInsertSqLiteStatement.bindLong(6, question.getPrint() ? 1 : 0);
			if(question.getValidation() != null) {
				mQuestionInsertSqLiteStatement.bindString(7, question.getValidation());
			}
			if(question.getValidationFlags() != null) {
				mQuestionInsertSqLiteStatement.bindString(8, question.getValidationFlags());				
			}
			if(question.getCascadingSelectId() != null) {
				mQuestionInsertSqLiteStatement.bindString(9, question.getCascadingSelectId());
			}
			mQuestionInsertSqLiteStatement.bindLong(10, question.getHidden() ? 1 : 0);
			if(question.getJavaScript() != null) {
				mQuestionInsertSqLiteStatement.bindString(11, question.getJavaScript());
			}
			if(question.getOperationType() != null) {
				mQuestionInsertSqLiteStatement.bindString(12, question.getOperationType());
			}
			
			mQuestionInsertSqLiteStatement.execute();
			mQuestionInsertSqLiteStatement.clearBindings();
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * Inserts a single form version id in its own transaction, reusing the cached statement; a
	 * failure in execute rolls the insert back through endTransaction.
	 */
	public void insertFormVersion(String formVersionId) {
		SQLiteDatabase database = getWritableDatabase();
		
		if(mFormVersionInsertSqLiteStatement == null) {
			mFormVersionInsertSqLiteStatement = database.compileStatement(FORM_VERSION_TABLE_INSERT);
		}
		
		try {
			database.beginTransaction();
			
			mFormVersionInsertSqLiteStatement.bindString(1, formVersionId);
			mFormVersionInsertSqLiteStatement.execute();
			mFormVersionInsertSqLiteStatement.clearBindings();
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
}
