/*
 * Reads and writes form metadata through a FormsMetadataSQLiteHelper: a table of form version ids
 * and a table of per-question rows keyed by form version. Writes go through the helper's insert
 * methods. Reads open a readable database, walk a cursor and close it in a finally block. The
 * question table also drives cascading-select downloads: a select id is wanted only if its CSV
 * file is missing locally and some form using it belongs to a job with status Published, which is
 * checked through JobsDao and TasksDao.
 */
package org.aldevan.taro.forms.dao;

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

import android.database.Cursor;
import android.text.Html;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.forms.database.FormsMetadataSQLiteHelper;
import org.aldevan.taro.forms.model.domain.FormVersionMetadata;
import org.aldevan.taro.forms.model.domain.QuestionMetadata;
import org.aldevan.taro.forms.model.domain.QuestionValidation;
import org.aldevan.taro.forms.model.response.FormVersion;
import org.aldevan.taro.forms.model.response.FormsMetadata;
import org.aldevan.taro.forms.model.response.Question;
import org.raltalor.collect.android.application.Collect;

public class FormsMetadataDAO {

    /**
     * Formatted with a column constant, this yields "<column> = ?", and the value is bound
     * separately through whereArgs.
     */
    private static final String FORMAT = "%s = ?";

    private final FormsMetadataSQLiteHelper mFormsMetadataSQLiteHelper;

    /**
     * Uses the forms-metadata helper of the shared TaroDBOpenHelper instance; the other
     * constructor lets a caller supply its own helper.
     */
    public FormsMetadataDAO() {
        this(TaroDBOpenHelper.getInstance().getFormsMetadataSQLiteHelper());
    }

    public FormsMetadataDAO(FormsMetadataSQLiteHelper formsMetadataSQLiteHelper) {
        mFormsMetadataSQLiteHelper = formsMetadataSQLiteHelper;
    }

    /**
     * Returns every id in the form version table in cursor order; the list keeps duplicates.
     */
    public List<String> getFormsVersionsIds() {
        List<String> formsVersionsIds = new ArrayList<>();

        Cursor cursor = null;
        String[] columns = new String[] {
                ID
        };

        try {
            // Queries only the id column with no selection, grouping or ordering, so the whole
            // table comes back in whatever order the database gives.
            cursor = mFormsMetadataSQLiteHelper.getReadableDatabase()
                    .query(FORM_VERSION_TABLE_NAME,
                            columns,
                            null,
                            null,
                            null,
                            null,
                            null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int formVersionIdColumnIndex = cursor.getColumnIndex(
                            ID);

                    formsVersionsIds.add(cursor.getString(formVersionIdColumnIndex));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return formsVersionsIds;
    }

    /**
     * Return set ids of cascading selects which should be downloaded.
     */
    public Set<String> getCascadingSelectIdsForDownload() {
        // Scans the select id of every question row, so a select used by many questions is tested
        // once per row. The set removes repeats from the result, but not the repeated file and job
        // checks.
        Set<String> cascadingSelectIds = new HashSet<>();

        Cursor cursor = null;
        String[] columns = new String[] {
                CASCADING_SELECT_ID
        };

        try {
            cursor = mFormsMetadataSQLiteHelper.getReadableDatabase()
                    .query(QUESTION_TABLE_NAME,
                            columns,
                            null,
                            null,
                            null,
                            null,
                            null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int cascadingSelectIdColumnIndex = cursor.getColumnIndex(
                            CASCADING_SELECT_ID);

                    // Each row's id goes through the download test before it is added; null and
                    // empty ids are rejected there.
                    String cascadingSelectId = cursor.getString(cascadingSelectIdColumnIndex);

                    if (shouldCascadingSelectBeDownloaded(cascadingSelectId)) {
                        cascadingSelectIds.add(cascadingSelectId);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return cascadingSelectIds;
    }

    /**
     * Return form version metadata based on provided formVersionId.
     *
     * @param formVersionId id of the form version for which metadata should be returned
     */
    public FormVersionMetadata getFormVersionMetadata(String formVersionId) {
        // Filters question rows by form version id; when no rows match, the result is metadata
        // with an empty question list rather than null.
        String where = String.format(FORMAT, FORM_VERSION_ID);
        String[] whereArgs = new String[] {formVersionId};

        Cursor cursor = null;

        try {
            cursor = mFormsMetadataSQLiteHelper.getReadableDatabase().query(
                    QUESTION_TABLE_NAME,
                    null,
                    where,
                    whereArgs,
                    null,
                    null,
                    null);

            List<QuestionMetadata> questionsMetadata = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int idColumnIndex = cursor.getColumnIndex(
                            QUESTION_ID);
                    int sectionPositionColumnIndex = cursor.getColumnIndex(
                            SECTION_POSITION);
                    int positionColumnIndex = cursor.getColumnIndex(
                            POSITION_WITHIN_SECTION);
                    int nameColumnIndex = cursor.getColumnIndex(
                            NAME);
                    int printColumnIndex = cursor.getColumnIndex(
                            PRINT);
                    int validationColumnIndex = cursor.getColumnIndex(
                            VALIDATION);
                    int validationFlagsColumnIndex = cursor.getColumnIndex(
                            VALIDATION_FLAGS);
                    int cascadingSelectIdColumnIndex = cursor.getColumnIndex(
                            CASCADING_SELECT_ID);
                    int hiddenQuestionColumnIndex = cursor.getColumnIndex(
                            HIDDEN);
                    int javaScriptColumnIndex = cursor.getColumnIndex(
                            JAVASCRIPT);
                    int operationTypeColumnIndex = cursor.getColumnIndex(
                            OPERATION_TYPE);

                    String id = cursor.getString(idColumnIndex);
                    int sectionPosition = cursor.getInt(sectionPositionColumnIndex);
                    int position = cursor.getInt(positionColumnIndex);
                    String name = cursor.getString(nameColumnIndex);
                    // Print defaults to false when the column is NULL; a stored value above zero
                    // means true, so 0 and negative values both give false.
                    boolean print = false;
                    String validation = cursor.getString(validationColumnIndex);
                    String validationFlags = cursor.getString(validationFlagsColumnIndex);
                    if (!cursor.isNull(printColumnIndex)) {
                        int printAsInt = cursor.getInt(printColumnIndex);
                        if (printAsInt > 0) {
                            print = true;
                        } else {
                            print = false;
                        }
                    }
                    String cascadingSelectId = cursor.getString(cascadingSelectIdColumnIndex);
                    // Unlike print, hidden treats any non-zero value as true, negatives included.
                    int hiddenQuestion = cursor.getInt(hiddenQuestionColumnIndex);
                    boolean hidden = (hiddenQuestion != 0);
                    String javaScript = null;
                    if (!cursor.isNull(javaScriptColumnIndex)) {
                        // The stored script is HTML-encoded. Newlines are first turned into <br>
                        // so that Html.fromHtml, which collapses raw whitespace, brings them back
                        // as line breaks, and entities are decoded. For example, "a &lt; b\nc"
                        // becomes "a < b" and "c" on two lines.
                        String htmlEncodedJavaScript = cursor.getString(javaScriptColumnIndex);
                        javaScript = Html.fromHtml(htmlEncodedJavaScript.replaceAll("\n", "<br>"))
                                .toString();
                    }
                    // Stays null when the column is NULL. Otherwise the text must match an
                    // OperationType constant name exactly, or valueOf throws
                    // IllegalArgumentException and the whole read fails; the finally block still
                    // closes the cursor.
                    QuestionMetadata.OperationType operationType = null;
                    if (!cursor.isNull(operationTypeColumnIndex)) {
                        operationType = QuestionMetadata.OperationType.valueOf(
                                cursor.getString(operationTypeColumnIndex));
                    }

                    // The raw stored validation text and its flags travel together in one
                    // QuestionValidation.
                    QuestionValidation questionValidation = new QuestionValidation(validation,
                            validationFlags);

                    QuestionMetadata.Builder questionMetadataBuilder =
                            new QuestionMetadata.Builder();
                    questionMetadataBuilder.setId(id)
                            .setSectionPosition(sectionPosition)
                            .setPosition(position)
                            .setName(name)
                            .setPrint(print)
                            .setValidation(questionValidation)
                            .setCascadingSelectId(cascadingSelectId)
                            .setHidden(hidden)
                            .setJavaScript(javaScript)
                            .setOperationType(operationType);

                    // One QuestionMetadata per row, kept in cursor order, which the query does not
                    // sort.
                    questionsMetadata.add(questionMetadataBuilder.build());
                }
            }

            // Returned inside the try, so the finally block closes the cursor only after the
            // object is built.
            return new FormVersionMetadata(formVersionId, questionsMetadata);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A null argument or a null version list is ignored. Each question of each version is inserted
     * as its own row, tagged with that version's id.
     */
    public void saveFormsMetadata(FormsMetadata formsMetadata) {
        if (formsMetadata != null && formsMetadata.getFormVersions() != null) {
            for (FormVersion formVersion : formsMetadata.getFormVersions()) {
                for (Question question : formVersion.getQuestions()) {
                    mFormsMetadataSQLiteHelper.insertQuestionMetadata(
                        formVersion.getFormVersionID(), question);
                }
            }
        }
    }

    /**
     * Inserts one row per id in list order; the list itself must not be null.
     */
    public void saveFormVersionsUsedInRequest(List<String> formsVersionsIds) {
        for (String formVersionId : formsVersionsIds) {
            mFormsMetadataSQLiteHelper.insertFormVersion(formVersionId);
        }
    }

    /**
     * Get all formIds for which given cascadingSelectId is used.
     *
     * @param cascadingSelectId id of cascading selects
     * @return set of formIds
     */
    public Set<String> getFormIdsForCascadingSelectId(String cascadingSelectId) {
        // A set is used because several questions of one form version can share a select id. The
        // returned values come from the form version id column.
        Set<String> formIds = new HashSet<>();

        Cursor cursor = null;
        String[] columns = new String[] {
                FORM_VERSION_ID
        };

        String where = String.format(FORMAT,
                CASCADING_SELECT_ID);
        String[] whereArgs = new String[] {cascadingSelectId};

        try {
            cursor = mFormsMetadataSQLiteHelper.getReadableDatabase()
                    .query(QUESTION_TABLE_NAME,
                            columns,
                            where,
                            whereArgs,
                            null,
                            null,
                            null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int formIdColumnIndex = cursor.getColumnIndex(
                            FORM_VERSION_ID);
                    formIds.add(cursor.getString(formIdColumnIndex));
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return formIds;
    }

    /**
     * Matches formId against the form version id column, so the argument is treated as a form
     * version id.
     */
    public Set<String> getCascadingSelectIdsForFormId(String formId) {
        Set<String> cascadingSelectIds = new HashSet<>();

        String[] columns = new String[] {
                CASCADING_SELECT_ID
        };

        String where = String.format(FORMAT, FORM_VERSION_ID);
        String[] whereArgs = new String[] {formId};

        Cursor cursor = null;

        try {
            cursor = mFormsMetadataSQLiteHelper.getReadableDatabase()
                    .query(QUESTION_TABLE_NAME,
                            columns,
                            where,
                            whereArgs,
                            null,
                            null,
                            null);

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    int cascadingSelectIdColumnIndex = cursor.getColumnIndex(
                            CASCADING_SELECT_ID);

                    String cascadingSelectId = cursor.getString(cascadingSelectIdColumnIndex);

                    // Null and empty ids are skipped, so a question without a select id adds
                    // nothing.
                    if (cascadingSelectId != null && !cascadingSelectId.isEmpty()) {
                        cascadingSelectIds.add(cascadingSelectId);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return cascadingSelectIds;
    }

    /**
     * CSV cascade file should not be downloaded if it is already there {@code fileExists()}
     * or it is not related to at least one existing published job
     * {@code isCascadingSelectRelatedToAtLeastOnePublishedJob()}.
     *
     * @param cascadingSelectId id of the cascade select for which condition is tested
     * @return true if cascading select should be downloaded else false
     */
    private boolean shouldCascadingSelectBeDownloaded(String cascadingSelectId) {
        // The checks short-circuit from cheapest to costliest: an empty id stops before the disk
        // is touched, and an existing file stops before the job lookups.
        return cascadingSelectId != null && !cascadingSelectId.isEmpty() &&
                !fileExists(cascadingSelectId) &&
                isCascadingSelectRelatedToAtLeastOnePublishedJob(cascadingSelectId);
    }

    private boolean fileExists(String cascadingSelectId) {
        // The expected file is the select id plus ".csv" under Collect.CASCADING_SELECTS_PATH; for
        // id "x" it is that path followed by "/x.csv".
        File csv = new File(Collect.CASCADING_SELECTS_PATH + "/" + cascadingSelectId + ".csv");
        return csv.exists();
    }

    private boolean isCascadingSelectRelatedToAtLeastOnePublishedJob(
            String cascadingSelectId) {
        boolean result = false;

        // Chains question rows to form version ids, then maps each one to job ids through
        // TasksDao. The values passed as formId are therefore form version ids.
        Set<String> formIds = getFormIdsForCascadingSelectId(cascadingSelectId);
        Set<String> jobIds = new HashSet<>();
        // New DAO instances are created on every call, and getCascadingSelectIdsForDownload makes
        // that call for each row it scans.
        JobsDao jobsDao = new JobsDao();
        TasksDao tasksDao = new TasksDao();

        for (String formId : formIds) {
            jobIds.addAll(tasksDao.getJobIdsForFormId(formId));
        }

        for (String jobId : jobIds) {
            // Stops at the first job whose status equals exactly "Published"; with the constant on
            // the left, a null status just compares false.
            if ("Published".equals(jobsDao.getJobStatus(jobId))) {
                result = true;
                break;
            }
        }

        return result;
    }
}
