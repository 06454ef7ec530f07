/*
 * Stores and reads scoring configuration kept in the database of the shared scoring helper. Writes
 * go through the helper's insert methods, and saveFormsVersionsUsedForRequest first merges the
 * requested form ids into the response's versions. Reads build a nested graph level by level: a
 * survey_version row, its scoring groups, each group's score values, each value's option and each
 * option's question, with one query per row at each level. Every cursor is closed in a finally
 * block. A missing row yields null for a single object or an empty list for a collection.
 */
package org.aldevan.taro.scoring.dao;

import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.scoring.databases.ScoringSQLiteHelper;
import org.aldevan.taro.scoring.model.FormVersion;
import org.aldevan.taro.scoring.model.Option;
import org.aldevan.taro.scoring.model.Question;
import org.aldevan.taro.scoring.model.ScoreValue;
import org.aldevan.taro.scoring.model.ScoringGetResponse;
import org.aldevan.taro.scoring.model.ScoringGroup;

public class ScoringDAO {

    /**
     * Selection template with a bind placeholder: formatting with "id" gives "id = ?", and the
     * value goes in as a selection argument.
     */
    public static final String FORMAT = "%s = ?";
    private ScoringSQLiteHelper mScoringSQLiteHelper;

    public ScoringDAO() {
        // The helper is fetched once from the shared open helper and used for every query and
        // insert below.
        mScoringSQLiteHelper = TaroDBOpenHelper.getInstance().getScoringSQLiteHelper();
    }

    public void saveScoringGroup(ScoringGetResponse scoringGetResponse) {
        SQLiteDatabase db = mScoringSQLiteHelper.getWritableDatabase();
        mScoringSQLiteHelper.insertScoringGroupResponse(db, scoringGetResponse);
    }

    public void saveFormsVersionsUsedForRequest(List<String> forms,
                                                ScoringGetResponse scoringGetResponse) {

        // A new list is built, so adding missing ids below leaves the response's own version list
        // untouched.
        List<FormVersion> allForms = new ArrayList<>();

        allForms.addAll(scoringGetResponse.getFormVersions());

        for (final String formId : forms) {
            // Linear search of the merged list: with response versions [A] and forms [A, B, B], B
            // is added once, since the second B finds the first.
            boolean present = Iterables.any(allForms, new Predicate<FormVersion>() {
                @Override
                public boolean apply(FormVersion input) {
                    return formId.equals(input.getFormVersionID());
                }
            });

            if (!present) {
                // A requested id that is absent from the response is stored as a version built by
                // forSave with false.
                allForms.add(FormVersion.forSave(formId, false));
            }
        }

        mScoringSQLiteHelper.insertFormVersionsUsedForRequest(allForms);
    }

    public FormVersion getFormVersionScoringData(String version) {
        String selection = String.format(FORMAT, "id");
        String[] selectionArgs = new String[]{version};
        String[] fields = {"printing_enabled"};

        // Only printing_enabled is read, from the row whose id equals the given version.
        Cursor cursor = mScoringSQLiteHelper.getReadableDatabase().query("survey_version",
            fields, selection, selectionArgs, null, null, null);

        FormVersion formVersionFound = null;

        if (null != cursor) {
            try {
                // Only the first matching row is used, and with no row the method returns null and
                // skips the scoring group query.
                if (cursor.moveToFirst()) {

                    int printingEnabledColumnIndex = cursor.getColumnIndex("printing_enabled");
                    int printingEnabledAsInt = cursor.getInt(printingEnabledColumnIndex);
                    // Any positive stored value means printing is enabled, and zero or a negative
                    // value means it is not.
                    boolean printingEnabled = (printingEnabledAsInt > 0);

                    // The same version string is used as survey_version_id to load the groups,
                    // while this cursor is still open.
                    List<ScoringGroup> scoringGroups = getScoringGroupForForm(version);

                    if (scoringGroups == null) {
                        scoringGroups = Collections.emptyList();
                    }

                    formVersionFound = new FormVersion(version, printingEnabled, scoringGroups);
                }
            } finally {
                cursor.close();
            }
        }

        return formVersionFound;
    }

    public List<ScoringGroup> getScoringGroupForForm(String formId) {
        List<ScoringGroup> scoringGroupList = new ArrayList<>();

        String selection = String.format(FORMAT, "survey_version_id");
        String[] selectionArgs = new String[]{formId};

        // Null columns selects every column of scoring_group.
        Cursor cursor = mScoringSQLiteHelper.getReadableDatabase().query("scoring_group",
            null, selection, selectionArgs, null, null, null);

        if (null != cursor) {
            try {
                // moveToNext from the initial position visits every matching row, and no rows give
                // an empty list.
                while (cursor.moveToNext()) {

                    int scoringGroupIdIndex = cursor.getColumnIndex("s_group_id");
                    int captionIndex = cursor.getColumnIndex("caption");
                    int isPPIIndex = cursor.getColumnIndex("is_PPI");
                    int createdDateIndex = cursor.getColumnIndex("created_date");

                    String scoringGroupId = cursor.getString(scoringGroupIdIndex);
                    String caption = cursor.getString(captionIndex);
                    // is_PPI is read as an int and passed to the group unchanged.
                    int isPPI = cursor.getInt(isPPIIndex);
                    String createdDate = cursor.getString(createdDateIndex);

                    ScoringGroup scoringGroup = new ScoringGroup();
                    scoringGroup.setScoringGroupID(scoringGroupId);
                    scoringGroup.setCaption(caption);
                    scoringGroup.setIsPPI(isPPI);
                    scoringGroup.setCreatedDate(createdDate);
                    // Score values are loaded by a separate query for each group row.
                    scoringGroup.setScoreValues(getScoreValueByScoringGroupID(scoringGroupId));

                    scoringGroupList.add(scoringGroup);
                }
            } finally {
                cursor.close();
            }
        }
        return scoringGroupList;
    }

    private List<ScoreValue> getScoreValueByScoringGroupID(String scoringGroupID) {
        List<ScoreValue> scoreValueList = new ArrayList<>();

        String selection = String.format(FORMAT, "s_group_id");
        String[] selectionArgs = new String[]{scoringGroupID};

        Cursor cursor = mScoringSQLiteHelper.getReadableDatabase().query("score_value",
            null, selection, selectionArgs, null, null, null);

        if (null != cursor) {
            try {
                while (cursor.moveToNext()) {

                    int valueIndex = cursor.getColumnIndex("value");
                    int sValueIdIndex = cursor.getColumnIndex("s_value_id");
                    int optionIdIndex = cursor.getColumnIndex("option_id");

                    ScoreValue scoreValue = new ScoreValue();
                    scoreValue.setValue(cursor.getInt(valueIndex));
                    scoreValue.setScoringValueID(cursor.getString(sValueIdIndex));
                    // Each score value triggers a query for its option, which in turn queries its
                    // question, so V values cost up to 2V further queries.
                    scoreValue.setOption(getOptionByOptionID(cursor.getString(optionIdIndex)));

                    scoreValueList.add(scoreValue);
                }
            } finally {
                cursor.close();
            }
        }

        return scoreValueList;
    }

    private Option getOptionByOptionID(String optionID) {
        Option option = null;

        String selection = String.format(FORMAT, "option_id");
        String[] selectionArgs = new String[]{optionID};

        Cursor cursor = mScoringSQLiteHelper.getReadableDatabase().query("option",
            null, selection, selectionArgs, null, null, null);

        if (null != cursor) {
            try {
                // Only the first row matching option_id is used, and with none the option stays
                // null and is set that way on the score value.
                if (cursor.moveToFirst()) {

                    int optionNameIndex = cursor.getColumnIndex("name");
                    int optionIdIndex = cursor.getColumnIndex("option_id");
                    int questionIDIndex = cursor.getColumnIndex("question_id");

                    option = new Option();
                    option.setName(cursor.getString(optionNameIndex));
                    option.setQuestionID(cursor.getString(questionIDIndex));
                    option.setOptionID(cursor.getString(optionIdIndex));
                    // The question id column is read twice: once stored on the option, and once
                    // used to load the question object.
                    option.setQuestion(getQuestionByID(cursor.getString(questionIDIndex)));
                }
            } finally {
                cursor.close();
            }
        }
        return option;
    }

    private Question getQuestionByID(String questionID) {
        Question question = null;

        String selection = String.format(FORMAT, "question_id");
        String[] selectionArgs = new String[]{questionID};

        Cursor cursor = mScoringSQLiteHelper.getReadableDatabase().query("question",
            null, selection, selectionArgs, null, null, null);

        if (null != cursor) {
            try {
                // Only the first row is used, and with none the method returns null, leaving the
                // option's question null.
                if (cursor.moveToFirst()) {

                    int positionIndex = cursor.getColumnIndex("position");
                    int questionIdIndex = cursor.getColumnIndex("question_id");
                    int nameIndex = cursor.getColumnIndex("name");
                    int sectionPositionIndex = cursor.getColumnIndex("section_position");


                    question = new Question();
                    question.setQuestionID(cursor.getString(questionIdIndex));
                    question.setPosition(cursor.getInt(positionIndex));
                    question.setQuestionName(cursor.getString(nameIndex));
                    question.setSectionPosition(cursor.getInt(sectionPositionIndex));

                }
            } finally {
                cursor.close();
            }
        }

        return question;
    }

    public List<String> getFormsVersions() {
        List<String> formIDs = new ArrayList<>();

        String[] fields = {"id"};
        // Reads only the id column of every survey_version row, and since no ordering is requested
        // the order is whatever the database returns.
        Cursor cursor = mScoringSQLiteHelper.getReadableDatabase().query("survey_version",
            fields, null, null, null, null, null);

        if (null != cursor) {
            try {
                while (cursor.moveToNext()) {

                int idColumnIndex = cursor.getColumnIndex("id");
                formIDs.add(cursor.getString(idColumnIndex));

                }
            } finally {
                cursor.close();
            }
        }

        return formIDs;
    }
}
