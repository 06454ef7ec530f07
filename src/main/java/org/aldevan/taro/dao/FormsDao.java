package org.aldevan.taro.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dtos.FormInstanceDataDto;
import org.aldevan.taro.dtos.FormMetadataDto;
import org.aldevan.taro.dtos.FormSubmissionData;
import org.aldevan.taro.dtos.TaskActivityItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.forms.model.Form;
import org.aldevan.taro.utilities.SQLHelperUtils;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.raltalor.collect.android.database.ODKDBOpenHelper;
import org.raltalor.collect.android.database.SQLhelpers.FormsSQLiteHelper;
import org.raltalor.collect.android.database.SQLhelpers.InstanceSQLiteHelper;
import org.raltalor.collect.android.database.contracts.FormsContract;
import org.raltalor.collect.android.database.contracts.InstanceContract;
import org.raltalor.collect.android.logic.FormDetails;
import org.raltalor.collect.android.tasks.SaveToDiskTask;

/**
 * Queries and updates the forms and form instances tables and deletes instance files on disk.
 */
public class FormsDao {
    private static final String TAG = FormsDao.class.getSimpleName();
    /**
     * Download URL prefix; the form id is appended to build the form list URL.
     */
    private static final String FORMS_SUFIX = Taro.getApiCommonPart() + "formList?id=";
    private static final String SINGLE_STRING_FORMAT = "%s = ?";

    private FormsSQLiteHelper mFormsSQLiteHelper;
    private InstanceSQLiteHelper mInstanceSQLiteHelper;

    public FormsDao() {
        mFormsSQLiteHelper = ODKDBOpenHelper.getInstance().getFormsSQLiteHelper();
        mInstanceSQLiteHelper = ODKDBOpenHelper.getInstance().getInstanceSQLiteHelper();
    }

    /**
     * Return the content URI of a form
     * @param jrFormId form id
     * @return Form's content URI
     * @throws IOException if no form with this id is in the database
     */
    public Uri getFormURI(String jrFormId) throws IOException {
        // Null or empty ids are rejected before any query is made.
        if (jrFormId == null || "".equals(jrFormId)) {
            throw new InvalidParameterException("FormId must not be null or empty");
        }

        // This id is used only if the cursor is null; a found row overwrites it and no row throws
        // IOException.
        int id = 1;
        String[] projection = new String[]{"_id", "jrFormId"};
        Cursor formCursor = mFormsSQLiteHelper.query(FormsContract.FormsColumns.CONTENT_URI, projection, "jrFormId=?", new String[]{jrFormId}, null);
        if (formCursor != null) {
            try{
                if (formCursor.moveToFirst()) {
                    int idIndex = formCursor.getColumnIndex("_id");
                    id = formCursor.getInt(idIndex);
                }
                else {
                    throw new IOException();
                }
            }
            finally {
                formCursor.close();
            }

        }

        return ContentUris.withAppendedId(FormsContract.FormsColumns.CONTENT_URI, id);
    }

    /**
     * The id goes into the URL and is also passed as the form id; the last argument is an empty
     * string.
     */
    public FormDetails getFormDetails(String formName, String id) {
        String url = FORMS_SUFIX;
        url += id;
        return new FormDetails(formName, url, null, id, "");
    }

    /**
     * Get an ODK Form from a collect data task template
     *
     * @param collectDataTask collect data task template
     * @return ODK Form
     */
    private Form getFormFromCollectDataTaskTemplate(TaskItemDto collectDataTask) {
        return new Form(collectDataTask.getFormId(), collectDataTask.getFormTitle(), collectDataTask.getFormVersion());
    }

    /**
     * Checks if the form with the formId exists in the database
     *
     * @param formId
     * @return True only if the form exists in the database and its file exists, else false.
     */
    public boolean formExists(String formId) {
        boolean result = false;
        if(formId != null && !formId.isEmpty()) {
            String selection = "jrFormId=?";
            String[] selectionArgs = {formId};
            result = formExists(selection, selectionArgs);
        }

        return result;
    }

    private boolean formExists(String selection, String[] selectionArgs) {
        Cursor cursor = mFormsSQLiteHelper.query(FormsContract.FormsColumns.CONTENT_URI, null, selection, selectionArgs, null);
        boolean result = false;

        if (cursor != null) {
            try{
                // With several rows the last row decides the result, so a missing last file gives
                // false.
                while (cursor.moveToNext()) {
                    int formFilePathColumnIndex = cursor.getColumnIndex("formFilePath");
                    String formFilePath = cursor.getString(formFilePathColumnIndex);
                    result = new File(formFilePath).exists();
                }
            }
            finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Get Form details from task items
     *
     * @param taskItems task items
     * @return Form Details
     */
    public List<FormDetails> getFormDetailsFromTasks(List<TaskItemDto> taskItems) {
        List<FormDetails> formDetails = new ArrayList<FormDetails>();

        for (TaskItemDto taskItem : taskItems) {
            if (taskItem.isCollectDataAndHasFormId()) {
                // The form id is used both as the display name and as the id.
                FormDetails formDetail = getFormDetails(taskItem.getFormId(), taskItem.getFormId());
                if (!formExists(taskItem.getFormId()) && !formDetails.contains(formDetail)) {
                    formDetails.add(formDetail);
                }
            }
        }
        return formDetails;
    }

    /**
     * Get a list of ODK Forms from a list of collect data task templates
     * Form details must not be already in the forms database
     *
     * @param taskTemplates List of job task templates
     * @return ODK Forms list
     */
    public List<Form> getFormsFromCollectDataTasks(List<TaskItemDto> taskTemplates) {
        List<Form> forms = new ArrayList<Form>();

        for (TaskItemDto taskTemplate : taskTemplates) {
            if (taskTemplate.isCollectDataAndHasFormId()) {
                Form form = getFormFromCollectDataTaskTemplate(taskTemplate);
                if (shouldFormBeDownloaded(form, forms)) {
                    forms.add(form);
                }
            }
        }

        return forms;
    }

    /**
     * Get form instances for completed form submissions
     *
     * @return list of FormSubmission objects with details of completed ODK forms
     */
    public List<FormSubmissionData> getFormsSubmissionDataFromCollectDataTaskActivities(List<TaskActivityItemDto> completedCollectDataTasks) {

        List<FormSubmissionData> formSubmissionList = new ArrayList<>();
        String[] formInstancesIdArray = new String[completedCollectDataTasks.size()];

        // Get the ids of the form instances of the given task activities
        for (int i=0, arraySize = formInstancesIdArray.length; i < arraySize; i++) {
            TaskActivityItemDto taskActivity = completedCollectDataTasks.get(i);
            if (taskActivity.getFormInstanceId() != null)
                formInstancesIdArray[i] = completedCollectDataTasks.get(i).getFormInstanceId().toString();
        }

        String inArrayStatementWithData = SQLHelperUtils.prepareSelectInArrayStatementWithData(formInstancesIdArray);

        // Only complete, failed-submission or submitted form instances
        String selection = "(status=? OR status=? OR status=?)"
                + " AND _id IN " + inArrayStatementWithData;

        // These values fill the three status placeholders in order; the IN list is built into the
        // SQL text, not bound.
        String[] selectionArgs = {"complete", "submissionFailed", "submitted"};
        Cursor cursor = mInstanceSQLiteHelper.query(InstanceContract.InstanceColumns.CONTENT_URI, null, selection, selectionArgs, null);

        if (cursor != null) {
            try{
                while (cursor.moveToNext()) {
                    int formInstanceIdColumnIndex = cursor.getColumnIndex("_id");
                    int instanceFilePathColumnIndex = cursor.getColumnIndex("instanceFilePath");

                    Long formInstanceId = cursor.getLong(formInstanceIdColumnIndex);
                    String instanceFilePath = cursor.getString(instanceFilePathColumnIndex);
                    // Row URI used later to update this instance's record.
                    Uri toUpdate = Uri.withAppendedPath(InstanceContract.InstanceColumns.CONTENT_URI, formInstanceId.toString());
                    FormSubmissionData formSubmissionData = new FormSubmissionData(formInstanceId, instanceFilePath, toUpdate);
                    formSubmissionList.add(formSubmissionData);
                }
            }
            finally {
                cursor.close();
            }

        }

        return formSubmissionList;
    }

    /**
     * Returns null when no instance with this id exists.
     */
    public String getFormIdByFormInstanceId(String formInstanceId) {
        String formId = null;
        String where = String.format(SINGLE_STRING_FORMAT, "_id");
        String[] whereArgs = new String[]{formInstanceId};
        Cursor cursor = mInstanceSQLiteHelper.query(InstanceContract.InstanceColumns.CONTENT_URI, null, where, whereArgs, null);

        if (cursor != null) {
            try{
                while (cursor.moveToNext()) {
                    int jrFormIdColumnIndex = cursor.getColumnIndex("jrFormId");
                    formId = cursor.getString(jrFormIdColumnIndex);
                    break;
                }
            }
            finally {
                cursor.close();
            }

        }

        return formId;
    }

    /**
     * Save Form metadata to the ODK Forms Table
     *
     * @param formMetadataDto metadata to save
     */
    public void saveFormMetadata(FormMetadataDto formMetadataDto) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("formFilePath", formMetadataDto.getFormFilePath());
        contentValues.put("displayName", formMetadataDto.getDisplayName());
        contentValues.put("jrVersion", formMetadataDto.getJrVersion());
        contentValues.put("jrFormId", formMetadataDto.getJrFormId());
        contentValues.put("submissionUri", formMetadataDto.getSubmissionUri());
        contentValues.put("base64RsaPublicKey", formMetadataDto.getBase64RSAPublicKey());

        try {
            mFormsSQLiteHelper.insert(FormsContract.FormsColumns.CONTENT_URI, contentValues);
        } catch (SQLException e) {
            TaroLoggerManager.getLogger().logAction(TAG, e.getMessage());
        }
    }

    /**
     * Collects file path and row URI for each instance linked to the given activities, without
     * checking status.
     */
    private List<FormInstanceDataDto> getFormsData(List<TaskActivityItemDto> taskActivities) {
        List<FormInstanceDataDto> formsToDelete = new ArrayList<>();
        String[] formInstancesIdArray = new String[taskActivities.size()];

        // Get the ids of the form instances of the given task activities
        for (int i=0, arraySize = formInstancesIdArray.length; i < arraySize; i++) {
            TaskActivityItemDto taskActivity = taskActivities.get(i);
            if (taskActivity.getFormInstanceId() != null)
                formInstancesIdArray[i] = taskActivities.get(i).getFormInstanceId().toString();
        }

        String inArrayStatementWithData = SQLHelperUtils.prepareSelectInArrayStatementWithData(formInstancesIdArray);

        // Get the form instances with these ids
        String selection = "_id IN "+ inArrayStatementWithData;
        Cursor cursor = mInstanceSQLiteHelper.query(InstanceContract.InstanceColumns.CONTENT_URI, null, selection, null, null);
        if (cursor != null) {
            try{
                while (cursor.moveToNext()) {
                    int formInstanceIdColumnIndex = cursor.getColumnIndex("_id");
                    int instanceFilePathColumnIndex = cursor.getColumnIndex("instanceFilePath");

                    Long formInstanceId = cursor.getLong(formInstanceIdColumnIndex);
                    String instanceFilePath = cursor.getString(instanceFilePathColumnIndex);
                    Uri toUpdate = Uri.withAppendedPath(InstanceContract.InstanceColumns.CONTENT_URI, formInstanceId.toString());

                    formsToDelete.add(new FormInstanceDataDto(instanceFilePath, toUpdate));
                }
            }
            finally {
                cursor.close();
            }

        }
        return formsToDelete;
    }

    /**
     * Gets list of formIDs from forms database table
     * @return  List of all formIDs in forms table
     */
    public List<String> getFormIDList() {
        List<String> formIDList = new ArrayList<>();
        String orderBy = "jrFormId ASC";

        Cursor cursor = mFormsSQLiteHelper.query(FormsContract.FormsColumns.CONTENT_URI, null, null, null, orderBy);

        if(cursor != null) {
            try{
                while (cursor.moveToNext()) {
                    int formIDColumnIndex = cursor.getColumnIndex("jrFormId");
                    String formId = cursor.getString(formIDColumnIndex);
                    formIDList.add(formId);
                }
            }
            finally {
                cursor.close();
            }

        }
        return formIDList;
    }

    /**
     * Each instance row is removed from the database first, then its file, parent directory and
     * savepoint file.
     */
    public void deleteFormsFromCollectTasks(List<TaskActivityItemDto> taskActivities) {

        if (!taskActivities.isEmpty()) {
            List<FormInstanceDataDto> formInstances = getFormsData(taskActivities);

            // Use the form instances to delete files and database references to them
            for (FormInstanceDataDto formInstanceDataDto : formInstances) {
                String instanceFilePath = formInstanceDataDto.getFormInstancePath();
                Uri toUpdate = formInstanceDataDto.getUri();

                File instanceFile = new File(instanceFilePath);
                new InstanceDao().deleteInstanceFromDatabase(toUpdate);
                deleteInstanceFile(instanceFile);
                deleteInstanceTempFile(instanceFile);
            }
        }
    }

    /**
     * Only the savepoint files are removed; instance files and database rows stay. Null or empty
     * lists do nothing.
     */
    public void deleteInstanceTempFilesForTaskActivity(List<TaskActivityItemDto> taskActivities) {
        if (taskActivities != null && !taskActivities.isEmpty()) {
            List<FormInstanceDataDto> formInstances = getFormsData(taskActivities);

            // Delete the temporary savepoint files of the form instances
            for(FormInstanceDataDto formInstanceData :  formInstances) {
                String instanceFilePath = formInstanceData.getFormInstancePath();
                File instanceFile = new File(instanceFilePath);

                deleteInstanceTempFile(instanceFile);
            }
        }
    }

    /**
     * The savepoint path comes from SaveToDiskTask so it matches where that task writes it.
     */
    private void deleteInstanceTempFile(File instanceFile) {
        File temp = SaveToDiskTask.savepointFile(instanceFile);
        if (temp.exists()) {
            temp.delete();
        }
    }

    /**
     * Check if the instance file which is referenced in the database exists in the fileSystem
     *
     * @param contentUri Uri of the instance
     * @param instanceId id or the instance in the database
     * @return true if the instance file exists, otherwise false
     */
    public boolean checkIfInstanceFileExists(Uri contentUri, String instanceId) {
        String where = String.format(SINGLE_STRING_FORMAT, "_id");
        String[] whereArgs = new String[]{instanceId};
        boolean exists = false;
        Cursor cursor = null;

        try{
            cursor = mInstanceSQLiteHelper.query(contentUri, null, where, whereArgs, null);
            while (cursor.moveToNext()) {
                String instanceFile = cursor.getString(cursor.getColumnIndex("instanceFilePath"));
                File instance = new File(instanceFile);

                // Double checking to see if a file can be found with this name
                exists = instance.exists();
            }
        }
        finally {
            if(cursor != null) cursor.close();
        }
       return exists;
    }

    /**
     * The parent directory is then deleted; File.delete fails on a non-empty directory, so other
     * files there keep it.
     */
    private void deleteInstanceFile(File instanceFile) {
        instanceFile.delete();
        if(instanceFile.getParentFile().exists()) {
            instanceFile.getParentFile().delete();
        }
    }

    /**
     * Checks if a form should be downloaded or not
     *
     * @param form Form object to be used to check if download or not
     * @param forms forms to compare to
     * @return true if form should be downloaded, false otherwise
     */
    private boolean shouldFormBeDownloaded(Form form, List<Form> forms) {
        return !formExists(form.getVersionId()) && !forms.contains(form);
    }
}
