/*
 * Stores scoring data in the SQLCipher scoring.db database and manages its schema. A response is
 * written top-down: each form version's scoring groups, then each group's score values, then each
 * value's option, then each option's question. Each level is written in its own transaction, which
 * ends before its children are written. Insert statements are compiled once per open database and
 * cached in fields, and close() clears them so they are compiled again after reopening. Schema
 * changes go through onUpgrade, which adds the printing_enabled column, or onDowngrade, which
 * rebuilds survey_version.
 */
package org.aldevan.taro.scoring.databases;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.util.Collection;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

import org.aldevan.taro.databases.DatabaseUpgrade;
import org.aldevan.taro.databases.contracts.TaroWorksModelContractUtils;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.scoring.databases.contract.ScoringContract;
import org.aldevan.taro.scoring.model.FormVersion;
import org.aldevan.taro.scoring.model.Option;
import org.aldevan.taro.scoring.model.Question;
import org.aldevan.taro.scoring.model.ScoreValue;
import org.aldevan.taro.scoring.model.ScoringGetResponse;
import org.aldevan.taro.scoring.model.ScoringGroup;
import org.aldevan.taro.utilities.DatabaseUtils;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.database.TableCreator;
import org.syterio.taro.commons.database.TaroSQLiteOpenHelper;

/**
 * SQLiteOpenHelper for the scoring.db database
 *
 */
public class ScoringSQLiteHelper extends TaroSQLiteOpenHelper {
    private static final String TAG = ScoringSQLiteHelper.class.getSimpleName();

    /**
     * File name handed to the parent helper; the wrapped context in the constructor turns it into
     * the full path.
     */
    public static final String DATABASE_NAME = "scoring.db";

    //When modifying the schema, increment the database version.
    private static final int DATABASE_VERSION = 2;

    /**
     * Shared fragments used to assemble the insert SQL below.
     */
    public static final String INSERT_INTO = "INSERT INTO ";
    public static final String COMMA = ", ";
    /**
     * The column order here fixes bind indexes 1 to 5 in insertScoringGroup; the last column links
     * each group row to its form version.
     */
    private static final String SCORING_GROUP_TABLE_INSERT = INSERT_INTO + "scoring_group" +
            "(" + ScoringContract.ScoringGroupColumns.SCORING_GROUP_ID + COMMA +
            ScoringContract.ScoringGroupColumns.CAPTION_VALUE + COMMA +
            ScoringContract.ScoringGroupColumns.CREATED_DATE + COMMA +
            ScoringContract.ScoringGroupColumns.IS_PPI + COMMA +
            ScoringContract.ScoringGroupColumns.FORM_VERSION_REF_ID + ")" + "VALUES(?, ?, ?, ?, ?);";

    /**
     * Bind indexes 1 to 4 in insertScoringValues follow this order; s_group_id and option_id link
     * each value to its group and to its option.
     */
    private static final String SCORE_VALUE_TABLE_INSERT = INSERT_INTO + "score_value" +
            "(" + ScoringContract.ScoreValueColumns.SCORING_VALUE_ID + COMMA +
            ScoringContract.ScoreValueColumns.VALUE + COMMA +
            ScoringContract.ScoreValueColumns.SCORING_GROUP_REF_ID + COMMA +
            ScoringContract.ScoreValueColumns.OPTION_REF_ID + ")" + "VALUES(?, ?, ?, ?);";

    /**
     * Bind indexes 1 to 3 in insertOption follow this order, with question_id linking the option
     * to its question.
     */
    private static final String OPTION_TABLE_INSERT = INSERT_INTO + "option" +
            "(" + ScoringContract.OptionColumns.OPTION_ID + COMMA +
            ScoringContract.OptionColumns.NAME_VALUE + COMMA +
            ScoringContract.OptionColumns.QUESTION_REF_ID + ")" + "VALUES(?, ?, ?);";

    /**
     * The fourth column name comes from OptionColumns.NAME_VALUE, which holds the same "name"
     * string as QuestionColumns.NAME.
     */
    private static final String QUESTION_TABLE_INSERT = INSERT_INTO + "question" +
            "(" + ScoringContract.QuestionColumns.QUESTION_ID + COMMA +
            ScoringContract.QuestionColumns.POSITION_VALUE + COMMA +
            ScoringContract.QuestionColumns.SECTION_POSITION + COMMA +
            ScoringContract.OptionColumns.NAME_VALUE + ")" + "VALUES(?, ?, ?, ?);";

    /**
     * Two columns, bound in insertFormVersion as the form version id string and the printing flag
     * as a long.
     */
    private static final String FORM_VERSION_TABLE_INSERT = INSERT_INTO + "survey_version" +
            "(" + ScoringContract.FormVersionColumns.ID + COMMA +
            ScoringContract.FormVersionColumns.PRINTING_ENABLED + ")" + "VALUES(?, ?);";

    /**
     * Each statement is compiled on the first insert of its kind and then reused with fresh
     * bindings; a compiled statement is tied to the database it came from, which is why close()
     * drops them all.
     */
    private SQLiteStatement mScoringGroupSqLiteStatement;
    private SQLiteStatement mScoreValuesSqLiteStatement;
    private SQLiteStatement mOptionSqLiteStatement;
    private SQLiteStatement mQuestionSqLiteStatement;
    private SQLiteStatement mFormVersionSqLiteStatement;

    public ScoringSQLiteHelper(Context context) {
        // Wraps the caller's context so that resolving the database path for scoring.db goes
        // through DatabaseUtils.getTaroDatabasePath instead of the default database directory.
        super(new ContextWrapper(context) {
            @Override
            public File getDatabasePath(String name) {
                return new File(DatabaseUtils.getTaroDatabasePath(context, name));
            }
        }, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Builds all five tables on a fresh database; the table definitions live in
        // DatabaseUpgrade.
        DatabaseUpgrade.createQuestionTable(sqLiteDatabase);
        DatabaseUpgrade.createOptionTable(sqLiteDatabase);
        DatabaseUpgrade.createScoreValueTable(sqLiteDatabase);
        DatabaseUpgrade.createScoringGroupTable(sqLiteDatabase);
        DatabaseUpgrade.createFormVersionTable(sqLiteDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        TaroLoggerManager.getLogger().logAction(TAG, "Downgrading database from version " + oldVersion
                + " to " + newVersion);

        // Everything up to setTransactionSuccessful runs in one transaction; if that call is not
        // reached, endTransaction in the finally block rolls back both the rebuild and the version
        // change.
        try {
            sqLiteDatabase.beginTransaction();

            // Rebuild the survey_version table with its contract columns
            downgrade(sqLiteDatabase, new TableCreator() {
                @Override
                public void create(SQLiteDatabase sqLiteDatabase) {
                    DatabaseUpgrade.createFormVersionTable(sqLiteDatabase);
                }
            }, "survey_version", TaroWorksModelContractUtils
                    .allColumnsFromContractAsArray(ScoringContract.FormVersionColumns.class));

            // Writing the version inside the same transaction means it changes only when the table
            // rebuild also succeeds.
            sqLiteDatabase.setVersion(newVersion);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (IllegalAccessException e) {
            TaroLoggerManager.getLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
            throw new TaroException(e);
        } catch(SQLiteException e) {
            TaroLoggerManager.getLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
            throw new TaroException(e);
        } finally {
            if(sqLiteDatabase != null) {
                sqLiteDatabase.endTransaction();
            }
        }

        // Reached only when no exception escaped, so it marks a committed downgrade.
        TaroLoggerManager.getLogger().logAction(TAG, "Downgrade finished.");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Example: oldVersion 1 and newVersion 2 take this branch, add printing_enabled to
        // survey_version and set the version to 2; an equal or lower newVersion goes to
        // onDowngrade instead.
        if (newVersion > oldVersion) {
            TaroLoggerManager.getLogger().logAction(TAG, "Upgrading database from version " +
                    oldVersion + " to " + newVersion);

            // Add column printing_enabled to survey_version table
            DatabaseUpgrade.addColumn(sqLiteDatabase,
                    "survey_version", ScoringContract.FormVersionColumns.PRINTING_ENABLED);

            // Set database version to the current schema version
            sqLiteDatabase.setVersion(DATABASE_VERSION);
        } else {
            onDowngrade(sqLiteDatabase, oldVersion, newVersion);
        }
    }

    @Override
    public synchronized void close() {
        super.close();
        mScoreValuesSqLiteStatement = null;
        mScoringGroupSqLiteStatement = null;
        mOptionSqLiteStatement = null;
        mQuestionSqLiteStatement = null;
        mFormVersionSqLiteStatement = null;
    }

    /**
     * Writes every scoring group of every form version in the response, tagging each group row
     * with its form version id; the caller supplies the open database, and an empty list of form
     * versions writes nothing.
     */
    public void insertScoringGroupResponse(SQLiteDatabase db, ScoringGetResponse scoringGetResponse) {
        for (FormVersion formVersion : scoringGetResponse.getFormVersions()) {
            insertScoringGroup(db, formVersion.getScoringGroups(), formVersion.getFormVersionID());
        }
    }

    /**
     * Opens the writable database itself and inserts each form version in its own transaction, so
     * versions written before a failure stay committed.
     */
    public void insertFormVersionsUsedForRequest(List<FormVersion> formsVersions) {
        SQLiteDatabase db = getWritableDatabase();
        for (FormVersion formVersion : formsVersions) {
            insertFormVersion(db, formVersion);
        }
    }

    private void insertFormVersion(SQLiteDatabase db, FormVersion formVersion) {
        if (mFormVersionSqLiteStatement == null) {
            mFormVersionSqLiteStatement = db.compileStatement(FORM_VERSION_TABLE_INSERT);
        }
        try {
            db.beginTransaction();
            // Column 1 gets the form version id and column 2 the printing flag; clearBindings
            // after execute resets the shared statement for the next call.
            mFormVersionSqLiteStatement.bindString(1, formVersion.getFormVersionID());
            mFormVersionSqLiteStatement.bindLong(2, formVersion.getPrintingEnabled());

            mFormVersionSqLiteStatement.execute();
            mFormVersionSqLiteStatement.clearBindings();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * All group rows for one form version go in a single transaction; their score values are
     * written only after that transaction has ended.
     */
    private void insertScoringGroup(SQLiteDatabase db, Collection<ScoringGroup> scoringGroups,
                                    String formVersionID) {
        if (mScoringGroupSqLiteStatement == null) {
            mScoringGroupSqLiteStatement = db.compileStatement(SCORING_GROUP_TABLE_INSERT);
        }
        try {
            db.beginTransaction();
            for(ScoringGroup sg: scoringGroups) {
                //(s_group_id   caption   created_date   is_PPI   survey_version_id)
                mScoringGroupSqLiteStatement.bindString(1, sg.getScoringGroupID());
                mScoringGroupSqLiteStatement.bindString(2, sg.getCaption());
                mScoringGroupSqLiteStatement.bindString(3, sg.getCreatedDate());
                mScoringGroupSqLiteStatement.bindLong(4, sg.getIsPPI());
                mScoringGroupSqLiteStatement.bindString(5, formVersionID);

                mScoringGroupSqLiteStatement.execute();
                // Clearing the bindings keeps the previous group's values out of the next execute.
                mScoringGroupSqLiteStatement.clearBindings();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // This runs after endTransaction, so each group's values get their own transaction
            // instead of nesting inside the group transaction.
            for(ScoringGroup sg: scoringGroups) {
                insertScoringValues(db, sg.getScoreValues(), sg.getScoringGroupID());
            }
        }
    }

    /**
     * Same pattern one level down: each value row links to its group through scoringGroupID and to
     * its option through the option's id, with one transaction per group.
     */
    private void insertScoringValues(SQLiteDatabase db, List<ScoreValue> scoreValues,
                                     String scoringGroupID) {
        if (mScoreValuesSqLiteStatement == null) {
            mScoreValuesSqLiteStatement = db.compileStatement(SCORE_VALUE_TABLE_INSERT);
        }
        try {
            db.beginTransaction();
            for(ScoreValue sv: scoreValues) {
                //(s_value_id     value   s_group_id    option_id)
                mScoreValuesSqLiteStatement.bindString(1, sv.getScoringValueID());
                mScoreValuesSqLiteStatement.bindLong(2, sv.getValue());
                mScoreValuesSqLiteStatement.bindString(3, scoringGroupID);
                mScoreValuesSqLiteStatement.bindString(4, sv.getOption().getOptionID());

                mScoreValuesSqLiteStatement.execute();
                mScoreValuesSqLiteStatement.clearBindings();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();

            // Each value's option, and through it that option's question, is then written with one
            // transaction per option.
            for(ScoreValue sv: scoreValues) {
                insertOption(db, sv.getOption());
            }
        }
    }

    /**
     * Inserts one option row with its question id as the link, then writes that question.
     */
    private void insertOption(SQLiteDatabase db, Option option) {
        if (mOptionSqLiteStatement == null) {
            mOptionSqLiteStatement = db.compileStatement(OPTION_TABLE_INSERT);
        }
        try {
            db.beginTransaction();
            //(option_id   name    question_id)
            mOptionSqLiteStatement.bindString(1, option.getOptionID());
            mOptionSqLiteStatement.bindString(2, option.getName());
            mOptionSqLiteStatement.bindString(3, option.getQuestion().getQuestionID());

            mOptionSqLiteStatement.execute();
            mOptionSqLiteStatement.clearBindings();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Called after endTransaction, so the question goes in a transaction separate from its
            // option.
            insertQuestion(db, option.getQuestion());
        }
    }

    /**
     * Last step of the chain: one question row per call, bound in the column order of
     * QUESTION_TABLE_INSERT.
     */
    private void insertQuestion(SQLiteDatabase db, Question question) {
        if (mQuestionSqLiteStatement == null) {
            mQuestionSqLiteStatement = db.compileStatement(QUESTION_TABLE_INSERT);
        }
        try {
            db.beginTransaction();
            //(question_id   position    section_position    name)
            mQuestionSqLiteStatement.bindString(1, question.getQuestionID());
            // Position and section position are bound as longs, and the question name goes into
            // the fourth column.
            mQuestionSqLiteStatement.bindLong(2, question.getPosition());
            mQuestionSqLiteStatement.bindLong(3, question.getSectionPosition());
            mQuestionSqLiteStatement.bindString(4, question.getQuestionName());

            mQuestionSqLiteStatement.execute();
            mQuestionSqLiteStatement.clearBindings();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
