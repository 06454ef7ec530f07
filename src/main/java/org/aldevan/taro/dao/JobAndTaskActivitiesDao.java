package org.aldevan.taro.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.SQLhelpers.JobTemplatesSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.databases.contracts.JobActivityContract;
import org.aldevan.taro.databases.contracts.JobActivityInstancesContract;
import org.aldevan.taro.databases.contracts.TaskActivityContract;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.dtos.TaskActivityItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.dtos.TaskType;
import org.aldevan.taro.model.FormInfo;
import org.aldevan.taro.model.JobActivityStatus;
import org.aldevan.taro.model.TaskPostRequest;
import org.aldevan.taro.model.responses.JobPostRequest;
import org.aldevan.taro.model.responses.JobPostResponse;
import org.aldevan.taro.utilities.CollectionUtils;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * This class is a Data Access Object class for JobActivities and TaskActivities
 */
public class JobAndTaskActivitiesDao {
    private static final String TAG = JobAndTaskActivitiesDao.class.getSimpleName();
    private static final String IS_NOT_EQUAL = " != ?";
    private static final String IS_EQUAL = " = ?";
    private static final String AND = " AND ";
    private static final String SINGLE_STRING_FORMAT = "%s = ?";
    private static final String DOUBLE_STRING_FORMAT = "%s = ? AND %s = ?";
    private static final String WHERE_JOB_STATUS_STATEMENT = "status = ?";
    private static final String CONTACT_NO_HIERARCHY = "";
    private static final String ASC_SORT_ORDER = " ASC";
    private static final String DESC_SORT_ORDER = " DESC";

    private final JobTemplatesSQLiteHelper mJobTemplatesSQLiteHelper;
    private final JobsDao mJobsDao;
    private final Logger mLogger;

    /**
     * Creates Job Activity without the selected hierarchies records.
     *
     * @param jobItemDto          the job template to be created.
     * @param activityCreatedName the created Job Activity name.
     * @return a created id.
     */
    public Long createJobActivityWithoutHierarchy(JobItemDto jobItemDto, String activityCreatedName) {
        // Passes no contact and no records, so contact_id is stored as the empty marker and no
        // instance rows are written.
        return createJobActivity(jobItemDto, null, null, activityCreatedName, JobActivityStatus.NOT_STARTED);
    }

    /**
     * Create Job Activity item in the database.
     *
     * @param jobItemDto          the main job template object.
     * @param contactRecord       the selected main contact record for the current Job Activity.
     * @param selectedRecords     selected contacts records for the current Job Activity.
     * @param activityCreatedName created job activity name.
     * @param status              created Job Activity status.
     * @return a created id.
     */
    public Long createJobActivity(JobItemDto jobItemDto, Record contactRecord, List<Record> selectedRecords, String
            activityCreatedName, JobActivityStatus status) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("job_id", jobItemDto.getId());
        if (contactRecord != null) {
            // The main contact's "Id" value becomes contact_id; with no contact the empty
            // CONTACT_NO_HIERARCHY marker is stored, so contact_id is never left unset.
            contentValues.put("contact_id", contactRecord.getValue("Id"));
        } else {
            contentValues.put("contact_id", CONTACT_NO_HIERARCHY);
        }
        contentValues.put("assigned_id", Taro.getInstance().getUserName());
        contentValues.put("creation_date", System.currentTimeMillis());
        contentValues.put("status", status.getValue());
        contentValues.put("visible_name", activityCreatedName);
        Uri uri = mJobTemplatesSQLiteHelper.insert(JobActivityContract.ContentMetaData.CONTENT_URI, contentValues);
        // The start location is written later, once a fix is ready, into the row just inserted;
        // its _id is the last path segment of the returned URI. The insert result is used
        // unchecked here and below.
        Taro.getInstance().getGeoLocationTracker().setLocationToDatabaseWhenLocationIsReady(JobActivityContract.ContentMetaData.CONTENT_URI,
                "_id" + IS_EQUAL, new String[]{uri.getLastPathSegment()},
                "start_geolocation");
        // The new row id is parsed from the insert URI and also keys the hierarchy instance rows
        // saved next.
        Long activeJobActivityId = ContentUris.parseId(uri);
        // A null list means no hierarchy records; an empty list still reaches bulkInsert with a
        // zero-length array.
        if (selectedRecords != null) {
            saveSelectedRecordsForJobActivity(activeJobActivityId, selectedRecords);
        }
        return activeJobActivityId;
    }

    /**
     * Start Job Activity object in the database.
     * Set Job Activity status to "In progress"
     *
     * @param jobActivityItemDto            Job Activity that should be started.
     * @param contactRecord                 the selected main contact for the current Job Activity.
     * @param selectedHierarchiesRecords    all selected hierarchies records for the current Job Activity.
     * @param hierarchiesMappingInformation selected contacts mapping records , if exists.
     * @param jobActivityName               Job Activity name to be changed
     */
    public void startJobActivity(JobActivityItemDto jobActivityItemDto, Record contactRecord, List<List<Record>>
            selectedHierarchiesRecords, List<List<Record>> hierarchiesMappingInformation, String jobActivityName) {
        ContentValues contentValues = new ContentValues();
        String selection = String.format(SINGLE_STRING_FORMAT, "_id");
        String[] selectionArgs = new String[]{jobActivityItemDto.getId()};
        contentValues.put("start_date", System.currentTimeMillis());
        contentValues.put("status", JobActivityStatus.IN_PROGRESS.getValue());
        if (contactRecord != null) {
            contentValues.put("contact_id", contactRecord.getValue("Id"));
        } else {
            contentValues.put("contact_id", CONTACT_NO_HIERARCHY);
        }

        // A null name leaves the stored visible_name unchanged; only the other columns are
        // updated.
        if (jobActivityName != null) {
            contentValues.put("visible_name", jobActivityName);
        }

        mJobTemplatesSQLiteHelper.update(JobActivityContract.ContentMetaData.CONTENT_URI, contentValues, selection,
                selectionArgs);
        // Both lists are iterated without a null check on the outer list, so callers must pass
        // non-null lists; null inner lists are skipped.
        for (List<Record> records : selectedHierarchiesRecords) {
            if (records != null) {
                // The job activity id string must parse as a long here, or Long.valueOf throws
                // before any instance row is saved.
                saveSelectedRecordsForJobActivity(Long.valueOf(jobActivityItemDto.getId()), records);
            }
        }
        for (List<Record> records : hierarchiesMappingInformation) {
            if (records != null) {
                saveSelectedRecordsForJobActivity(Long.valueOf(jobActivityItemDto.getId()), records);
            }
        }
    }

    /**
     * Undo job activity starting by removing all related data.
     *
     * @param jobActivityDto job activity dto to be changed.
     */
    public void undoStartingJobActivity(JobActivityItemDto jobActivityDto) {
        // Task activities are deleted first, then the job row is reset, then its instance rows are
        // removed; the job row itself is kept with status NOT_STARTED.
        removeTaskActivities(jobActivityDto.getId());
        ContentValues contentValues = new ContentValues();
        String where = String.format(SINGLE_STRING_FORMAT, "_id");
        String[] selectionArgs = {jobActivityDto.getId()};
        // start_date 0 and an empty contact_id restore the values a not-started activity carries.
        contentValues.put("start_date", 0);
        contentValues.put("status", JobActivityStatus.NOT_STARTED.getValue());
        contentValues.put("contact_id", "");
        mJobTemplatesSQLiteHelper.update(JobActivityContract.ContentMetaData.CONTENT_URI, contentValues, where,
                selectionArgs);
        deleteSavedJobActivityInstances(jobActivityDto);
    }

    /**
     * Finish job activity by changing its values such as Visible Name
     *
     * @param jobActivityItemDto job activity dto to be finished.
     */
    public void finishJobActivity(JobActivityItemDto jobActivityItemDto) {
        ContentValues contentValues = new ContentValues();
        String selection = "_id" + IS_EQUAL;
        String[] selectionArgs = {jobActivityItemDto.getId()};
        contentValues.put("visible_name", jobActivityItemDto.getVisibleName());
        mJobTemplatesSQLiteHelper.update(JobActivityContract.ContentMetaData.CONTENT_URI, contentValues, selection,
                selectionArgs);
        // The stop location is recorded asynchronously, after the visible name update, against the
        // same _id.
        Taro.getInstance().getGeoLocationTracker().setLocationToDatabaseWhenLocationIsReady(JobActivityContract.ContentMetaData.CONTENT_URI,
                "_id" + IS_EQUAL, new String[]{jobActivityItemDto.getId()},
                "stop_geolocation");
    }

    /**
     * Change Job Activity name and status.
     *
     * @param jobActivityItemDto job activity dto to be changed.
     * @param newName            the new Job Activity name.
     */
    public void touchJobActivity(JobActivityItemDto jobActivityItemDto, String newName) {
        ContentValues contentValues = new ContentValues();
        String selection = String.format(SINGLE_STRING_FORMAT, "_id");
        String[] selectionArgs = new String[]{jobActivityItemDto.getId()};
        // A null, empty or whitespace-only name falls back to the job template name, so
        // visible_name is never blank from this path.
        if (newName == null || newName.trim().isEmpty()) {
            String visibleName = jobActivityItemDto.getJobName();
            contentValues.put("visible_name", visibleName);
        } else {
            contentValues.put("visible_name", newName);
        }
        // The status is taken from the dto as given, and end_date is set to now, which is the
        // column the in-progress list is ordered by.
        contentValues.put("status", jobActivityItemDto.getStatus());
        contentValues.put("end_date", System.currentTimeMillis());
        mJobTemplatesSQLiteHelper.update(JobActivityContract.ContentMetaData.CONTENT_URI, contentValues, selection,
                selectionArgs);
    }

    /**
     * Touches the task activity by changing the end date.
     *
     * @param taskActivityItemDto the model that should be changed.
     */
    public void touchTaskActivity(TaskActivityItemDto taskActivityItemDto) {
        ContentValues contentValues = new ContentValues();
        String selection = String.format(SINGLE_STRING_FORMAT, "_id");
        String[] selectionArgs = new String[]{taskActivityItemDto.getId()};
        contentValues.put("end_date", System.currentTimeMillis());
        mJobTemplatesSQLiteHelper.update(TaskActivityContract.ContentMetaData.CONTENT_URI, contentValues, selection, selectionArgs);
    }

    /**
     * Returns Saved instances from database for this Job Activity.
     *
     * @param jobActivityItemDto job activity dto.
     * @param hierarchyId        the object's hierarchy id.
     * @return List contains all Job Activity related id's of hierarchy objects.
     */
    public List<String> getInstanceIdForJobActivity(JobActivityItemDto jobActivityItemDto, String hierarchyId) {
        String selection = String.format(DOUBLE_STRING_FORMAT, "job_id",
                "hierarchy_id");
        String[] selectionArgs = new String[]{jobActivityItemDto.getId(), hierarchyId};
        String[] projection = new String[]{"instance_id"};
        Cursor cursor = mJobTemplatesSQLiteHelper.query(JobActivityInstancesContract.ContentMetaData.CONTENT_URI,
                projection, selection, selectionArgs, null);
        List<String> instanceIdList = new ArrayList<String>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int instanceIdColumnIndex = cursor.getColumnIndex("instance_id");
                    String instanceId = cursor.getString(instanceIdColumnIndex);
                    instanceIdList.add(instanceId);
                }
            } finally {
                cursor.close();
            }
        }
        return instanceIdList;
    }

    /**
     * Returns form info for its job Activity and task activity
     *
     * @param jobActivityId the main Job Activity id
     * @param taskId        the related Collect Data task activity id.
     * @return collect data form info
     */
    public FormInfo getFormInfo(String jobActivityId, String taskId) {
        // Only the first matching task activity is read; with no row the result carries version 0
        // and an empty title.
        String selection = String.format(DOUBLE_STRING_FORMAT, "job_activity_id", "task_template_id");
        String[] selectionArgs = new String[]{jobActivityId, taskId};
        Cursor cursor = mJobTemplatesSQLiteHelper.query(TaskActivityContract.ContentMetaData.CONTENT_URI, null,
                selection, selectionArgs, null);
        String formTitle = "";
        int formVersion = 0;
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    int formVersionColumn = cursor.getColumnIndex("form_version");
                    int formTitleColumnIndex = cursor.getColumnIndex("form_title");
                    formVersion = cursor.getInt(formVersionColumn);
                    formTitle = cursor.getString(formTitleColumnIndex);
                }
            } finally {
                cursor.close();
            }
        }
        return new FormInfo.Builder(formVersion, formTitle).build();
    }

    /**
     * Returns the form instance id of the task activity for the given job activity and task.
     **/
    public Long getFormInstanceId(String jobActivityId, String taskId) {
        String selection = String.format(DOUBLE_STRING_FORMAT, "job_activity_id", "task_template_id");
        String[] selectionArgs = new String[]{jobActivityId, taskId};
        Cursor cursor = mJobTemplatesSQLiteHelper.query(TaskActivityContract.ContentMetaData.CONTENT_URI, null,
                selection, selectionArgs, null);
        // Null when no task activity matches; a matching row with a null form_instance_id yields
        // 0L from getLong rather than null.
        Long formInstanceId = null;
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    int formInstanceIdIndex = cursor.getColumnIndex("form_instance_id");
                    formInstanceId = cursor.getLong(formInstanceIdIndex);
                }
            } finally {
                cursor.close();
            }
        }
        return formInstanceId;
    }

    /**
     * Returns FormInfo associated with the jobName and formInstanceId
     **/
    public FormInfo getFormInfoByFormId(String jobName, Long formInstanceId) {
        String selection = String.format(SINGLE_STRING_FORMAT, "form_instance_id");
        // formInstanceId must not be null, since toString is called on it.
        String[] selectionArgs = new String[]{formInstanceId.toString()};
        Cursor cursor = mJobTemplatesSQLiteHelper.query(TaskActivityContract.ContentMetaData.CONTENT_URI, null,
                selection, selectionArgs, null);
        String formTitle = "";
        int formVersion = 0;
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    int formVersionColumn = cursor.getColumnIndex("form_version");
                    int formTitleColumnIndex = cursor.getColumnIndex("form_title");
                    formVersion = cursor.getInt(formVersionColumn);
                    formTitle = cursor.getString(formTitleColumnIndex);
                }
            } finally {
                cursor.close();
            }
        }
        return new FormInfo.Builder(formVersion, formTitle).jobName(jobName).build();
    }

    /**
     * Removes the job activity completely: its task activities, its own row, then its saved
     * hierarchy instances. The order mirrors undoStartingJobActivity, except that the row is
     * deleted instead of reset.
     */
    public void dropJobActivity(JobActivityItemDto jobActivityItemDto) {
        removeTaskActivities(jobActivityItemDto.getId());
        String selection = SINGLE_STRING_FORMAT;
        selection = String.format(selection, "_id");
        String[] selectionArgs = new String[]{jobActivityItemDto.getId()};
        mJobTemplatesSQLiteHelper.delete(JobActivityContract.ContentMetaData.CONTENT_URI, selection, selectionArgs);
        deleteSavedJobActivityInstances(jobActivityItemDto);
    }

    /**
     * Creates TaskActivityItemDto for TaskStarter flow using existing data in the dataBase.
     * If no task activity exists yet, it is created and started first.
     *
     * @param jobActivityItemDto The dto associated with the jobActivity object.
     * @param taskItemDto        The dto associated with the taskItem object.
     * @return TaskActivityItemDto
     */
    public TaskActivityItemDto getTaskActivityDto(JobActivityItemDto jobActivityItemDto, TaskItemDto taskItemDto) {
        String selection = "job_activity_id" + IS_EQUAL + AND + "task_template_id" + IS_EQUAL;
        String[] selectionArgs = new String[]{jobActivityItemDto.getId(), taskItemDto.getId()};
        Cursor cursor = mJobTemplatesSQLiteHelper.query(TaskActivityContract.ContentMetaData.CONTENT_URI, null,
                selection, selectionArgs, null);
        // All stay null when no task activity exists; activityId being null is what triggers
        // creation below.
        String activityId = null, instanceIdString = null, submissionId = null;
        Long instanceId = null;
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    int idColumnIndex = cursor.getColumnIndex("_id");
                    int instanceIdColumnIndex = cursor.getColumnIndex("form_instance_id");
                    int submissionColumnIndex = cursor.getColumnIndex("submission");
                    activityId = cursor.getString(idColumnIndex);
                    instanceIdString = cursor.getString(instanceIdColumnIndex);
                    // form_instance_id may be null before a form is attached; it is parsed only
                    // when present and must then be a number.
                    if (instanceIdString != null) {
                        instanceId = Long.parseLong(instanceIdString);
                    }
                    submissionId = cursor.getString(submissionColumnIndex);
                }
            } finally {
                cursor.close();
            }
        }
        TaskActivityItemDto taskActivityItemDto;
        // When missing, the task activity is inserted and the lookup runs again to read the new
        // row. This relies on the insert producing a row that matches; otherwise the recursion
        // does not end.
        if (activityId == null) {
            createAndStartTaskActivity(jobActivityItemDto, taskItemDto);
            taskActivityItemDto = getTaskActivityDto(jobActivityItemDto, taskItemDto);
        } else {
            // An existing task activity is returned as found, without starting it again.
            taskActivityItemDto = TaskActivityItemDto.forReadCollectData(activityId, instanceId, submissionId);
        }
        return taskActivityItemDto;
    }

    /**
     * Returns TaskTemplate id associated with the taskActivityId.
     **/
    public String getTaskTemplateIdByTaskActivityId(String taskActivityId) {
        String selection = SINGLE_STRING_FORMAT;
        selection = String.format(selection, "_id");
        String[] selectionArgs = new String[]{taskActivityId};
        String templateId = null;
        Cursor cursor = mJobTemplatesSQLiteHelper.query(TaskActivityContract.ContentMetaData.CONTENT_URI, null,
                selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    int taskTemplateIdColumnIndex = cursor.getColumnIndex("task_template_id");
                    templateId = cursor.getString(taskTemplateIdColumnIndex);
                }
            } finally {
                cursor.close();
            }
        }
        return templateId;
    }

    /**
     * Returns configured and in use collect data tasks for specific job;
     *
     * @param jobActivityItemDto the specific job can have many tasks
     * @return List of Collect Data TaskActivityItemDto.
     */
    public List<TaskActivityItemDto> getCollectDataTaskActivitiesForSubmission(JobActivityItemDto jobActivityItemDto) {
        return getTaskActivitiesOfTypeForSubmission(jobActivityItemDto, TaskType.COLLECT_TASK);
    }


    /**
     * Returns configured and in use tasks for specific job;
     *
     * @param jobActivityItemDto the specific job can have many tasks
     * @param taskType           the task type
     * @return List of TaskActivityItemDto of the given task type.
     */
    public List<TaskActivityItemDto> getTaskActivitiesOfTypeForSubmission(JobActivityItemDto jobActivityItemDto, TaskType
            taskType) {
        List<TaskActivityItemDto> taskActivityItemDtoList = new ArrayList<>();
        String selection = String.format(SINGLE_STRING_FORMAT, "job_activity_id");
        String[] selectionArgs = new String[]{jobActivityItemDto.getId()};
        Cursor cursor = mJobTemplatesSQLiteHelper.query(TaskActivityContract.ContentMetaData.CONTENT_URI, null,
                selection, selectionArgs, null);
        if (cursor != null) {
            TaskType currentTaskType;
            try {
                while (cursor.moveToNext()) {
                    String activityId, instanceIdString, taskTemplateId, taskTemplateTypeAsString;
                    Long instanceId = null;
                    int activityIdColumnIndex = cursor.getColumnIndex("_id");
                    int instanceIdColumnIndex = cursor.getColumnIndex("form_instance_id");
                    int taskTemplateIdColumnIndex = cursor.getColumnIndex("task_template_id");
                    int taskTemplateTypeIdColumnIndex = cursor.getColumnIndex("task_template_type");
                    activityId = cursor.getString(activityIdColumnIndex);
                    instanceIdString = cursor.getString(instanceIdColumnIndex);
                    // Rows without a form instance keep a null instanceId instead of failing on
                    // the parse.
                    if (instanceIdString != null) {
                        instanceId = Long.parseLong(instanceIdString);
                    }
                    taskTemplateId = cursor.getString(taskTemplateIdColumnIndex);
                    taskTemplateTypeAsString = cursor.getString(taskTemplateTypeIdColumnIndex);
                    // The stored type string is turned back into a TaskType and compared with the
                    // requested type; rows of other types are skipped.
                    currentTaskType = TaskType.createTaskTypeFromStringType(taskTemplateTypeAsString);
                    if (taskType.equals(currentTaskType)) {
                        taskActivityItemDtoList.add(TaskActivityItemDto.forTaskActivitySubmission(activityId, taskTemplateId, instanceId));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return taskActivityItemDtoList;
    }


    /**
     * Return a list of Task activities associated with job activity and having start and stop dates.
     *
     * @param jobActivityItemDto job activity object.
     * @return a list of Task status for TaskStatusModel
     */
    public List<TaskActivityItemDto> getTaskActivities(JobActivityItemDto jobActivityItemDto) {
        List<TaskActivityItemDto> taskActivityItemDtoList = new ArrayList<>();
        String selection = String.format(SINGLE_STRING_FORMAT, "job_activity_id");
        String[] selectionArgs = new String[]{jobActivityItemDto.getId()};
        Cursor cursor = mJobTemplatesSQLiteHelper.query(TaskActivityContract.ContentMetaData.CONTENT_URI, null, selection,
                selectionArgs, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String activityId, startDate, endDate, taskTemplateId;
                    int activityIdColumnIndex = cursor.getColumnIndex("_id");
                    int startDateColumnIndex = cursor.getColumnIndex("start_date");
                    int endDateColumnIndex = cursor.getColumnIndex("end_date");
                    int taskTemplateIdColumnIndex = cursor.getColumnIndex("task_template_id");
                    activityId = cursor.getString(activityIdColumnIndex);
                    // Dates are passed on as raw stored strings, with no formatting; end_date may
                    // be null for a task that was never finished.
                    endDate = cursor.getString(endDateColumnIndex);
                    startDate = cursor.getString(startDateColumnIndex);
                    taskTemplateId = cursor.getString(taskTemplateIdColumnIndex);
                    taskActivityItemDtoList.add(TaskActivityItemDto.forTaskStatus(activityId, taskTemplateId, startDate, endDate));
                }
            } finally {
                cursor.close();
            }
        }
        return taskActivityItemDtoList;
    }

    /**
     * Create Task Activity for the selected jobActivityItemDto.
     *
     * @param jobActivityItemDto The model that will be used as Job Activity
     * @param taskItemDto        The model that will be used as Job Activity Task Template
     */
    public void createAndStartTaskActivity(JobActivityItemDto jobActivityItemDto, TaskItemDto taskItemDto) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("job_activity_id", jobActivityItemDto.getId());
        contentValues.put("task_template_id", taskItemDto.getId());
        // The type is stored as its string form and read back through
        // TaskType.createTaskTypeFromStringType, so both must stay in agreement.
        contentValues.put("task_template_type", taskItemDto.getType().toString());
        contentValues.put("start_date", System.currentTimeMillis());
        contentValues.put("form_version", taskItemDto.getFormVersion());
        contentValues.put("form_title", taskItemDto.getFormTitle());

        Uri uri = mJobTemplatesSQLiteHelper.insert(TaskActivityContract.ContentMetaData.CONTENT_URI, contentValues);
        // The start location fills in later for the row just inserted, keyed by the _id from the
        // insert URI.
        Taro.getInstance().getGeoLocationTracker().setLocationToDatabaseWhenLocationIsReady(TaskActivityContract.ContentMetaData.CONTENT_URI,
                "_id" + IS_EQUAL, new String[]{uri.getLastPathSegment()},
                "start_geolocation");
    }

    /**
     * End Task Activity for the selected taskActivityItemDto.
     *
     * @param taskActivityItemDto Task Activity that should be stopped.
     */
    public void finishTaskActivity(TaskActivityItemDto taskActivityItemDto) {

        ContentValues contentValues = new ContentValues();
        String selection = "_id" + IS_EQUAL;
        String[] selectionArgs = new String[]{taskActivityItemDto.getId()};
        contentValues.put("end_date", System.currentTimeMillis());
        // The dto's form instance id overwrites the stored one, together with the end time.
        contentValues.put("form_instance_id", taskActivityItemDto.getFormInstanceId());
        mJobTemplatesSQLiteHelper.update(TaskActivityContract.ContentMetaData.CONTENT_URI, contentValues, selection,
                selectionArgs);
        Taro.getInstance().getGeoLocationTracker().setLocationToDatabaseWhenLocationIsReady(TaskActivityContract.ContentMetaData.CONTENT_URI,
                "_id" + IS_EQUAL, new String[]{taskActivityItemDto.getId()},
                "stop_geolocation");
    }

    /**
     * Returns the number of saved jobs for the Job Template.
     *
     * @param jobItemDto The jobItemDto associated with the current Job Activity.
     * @return the number of job activities of the template that are not synced.
     */
    public int getNumberOfSavedJobs(JobItemDto jobItemDto) {
        int numberOfSavedJobs = 0;
        // Counts every activity of the template whose status is not SYNCED, including not-started,
        // in-progress and closed ones; only the row count is used.
        String selection = String.format("%s = ? and %s != ?", "job_id", "status");
        String[] selectionArgs = new String[]{jobItemDto.getId(), JobActivityStatus.SYNCED.getValue()};
        Cursor cursor = mJobTemplatesSQLiteHelper.query(JobActivityContract.ContentMetaData.CONTENT_URI, null,
                selection, selectionArgs, null);
        if (cursor != null) {
            try {
                numberOfSavedJobs = cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        return numberOfSavedJobs;
    }

    /**
     * Return a list of completed and available on server size job activities
     *
     * @return {@link JobPostRequest} model.
     */
    public List<JobPostRequest> getCompletedAndAvailableJobsForRequest() {
        ArrayList<JobPostRequest> jobActivityItems = new ArrayList<JobPostRequest>();
        String selection = WHERE_JOB_STATUS_STATEMENT;
        // Only closed activities are candidates for upload; synced ones carry a different status
        // and are excluded.
        String[] selectionArgs = new String[]{"Closed"};
        Cursor cursor = mJobTemplatesSQLiteHelper.query(JobActivityContract.ContentMetaData.CONTENT_URI, null, selection,
                selectionArgs, null);
        if (cursor != null) {
            String jobActivityId, startDate, endDate, jobId, contactId, creationDate, startGeoLocationAsString,
                    endGeoLocationAsString;
            try {
                while (cursor.moveToNext()) {
                    int jobActivityIdColumnIndex = cursor.getColumnIndex("_id");
                    int jobIdColumnIndex = cursor.getColumnIndex("job_id");
                    int contactIdColumnIndex = cursor.getColumnIndex("contact_id");
                    int creationDateColumnIndex = cursor.getColumnIndex("creation_date");
                    int startDateColumnIndex = cursor.getColumnIndex("start_date");
                    int endDateColumnIndex = cursor.getColumnIndex("end_date");
                    int startGeoLocationColumnIndex = cursor.getColumnIndex("start_geolocation");
                    int endGeoLocationColumnIndex = cursor.getColumnIndex("stop_geolocation");
                    jobActivityId = cursor.getString(jobActivityIdColumnIndex);
                    jobId = cursor.getString(jobIdColumnIndex);
                    contactId = cursor.getString(contactIdColumnIndex);
                    // creation_date is sent as a date only, while start and end are sent with time
                    // and zone offset. Both read millisecond strings, and a null column makes
                    // Long.valueOf throw.
                    creationDate = convertToDate(cursor.getString(creationDateColumnIndex));
                    startDate = convertToTimeStamp(cursor.getString(startDateColumnIndex));
                    endDate = convertToTimeStamp(cursor.getString(endDateColumnIndex));
                    startGeoLocationAsString = cursor.getString(startGeoLocationColumnIndex);
                    endGeoLocationAsString = cursor.getString(endGeoLocationColumnIndex);
                    JobPostRequest jobPostRequest = new JobPostRequest(jobId, contactId, creationDate, startDate,
                            endDate, jobActivityId, getAllTasksFromJobActivityForRequest(jobActivityId));
                    jobPostRequest.setStartGeolocation(startGeoLocationAsString);
                    jobPostRequest.setEndGeoLocation(endGeoLocationAsString);
                    // Activities the request model refuses are left out and stay Closed, so they
                    // are offered again on the next call.
                    if (jobPostRequest.isJobCanBeSubmitted()) {
                        jobActivityItems.add(jobPostRequest);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return jobActivityItems;
    }

    /**
     * Returns Task Activity id associated with this instanceId.
     **/
    public String getTaskActivityIdByInstanceId(Long instanceId) {
        String taskActivityId = null;
        String[] projection = {"_id"};
        String selection = "form_instance_id" + IS_EQUAL;
        String[] selectionArgs = new String[]{String.valueOf(instanceId)};
        Cursor cursor = mJobTemplatesSQLiteHelper.query(TaskActivityContract.ContentMetaData.CONTENT_URI, projection,
                selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int taskActivityIdColumn = cursor.getColumnIndex("_id");
                    taskActivityId = cursor.getString(taskActivityIdColumn);
                }
            } finally {
                cursor.close();
            }
        }
        return taskActivityId;
    }

    /**
     * Get an instance of {@link JobActivityItemDto} based on the job activity id
     *
     * @param id job activity id
     * @return {@link JobActivityItemDto}
     */
    public JobActivityItemDto getJobActivityDtoById(String id) {
        if (id == null) {
            return null;
        }
        JobActivityItemDto jobActivityItemDto = null;

        String selection = String.format(SINGLE_STRING_FORMAT, "_id");

        String[] selectionArgs = new String[]{id};

        Cursor c = mJobTemplatesSQLiteHelper.query(JobActivityContract.ContentMetaData.CONTENT_URI, null, selection,
                selectionArgs, null);
        try {
            // Null is returned both for a null id and when no row matches.
            if (c != null && c.moveToFirst()) {
                jobActivityItemDto = buildJobActivityDto(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return jobActivityItemDto;
    }

    /**
     * Marks successfully uploaded jobs as Synced and removes them from the upload results.
     *
     * @param jobPostResponse Model contains Job Activity id with upload result status.
     * @return number of marked jobs
     */
    public int markSuccessfullyUploadedJobsAsSynced(JobPostResponse jobPostResponse) {
        String[] projection = {"_id"};
        String selection = WHERE_JOB_STATUS_STATEMENT;
        // Only closed activities are matched against the response; an activity with another status
        // is never marked, even if it appears in the response.
        String[] selectionArgs = new String[]{"Closed"};

        Cursor cursor = mJobTemplatesSQLiteHelper.query(JobActivityContract.ContentMetaData.CONTENT_URI, projection, selection,
                selectionArgs, null);
        int result = 0;
        if (cursor != null) {
            try {
                // loop through closed jobs that are not synced yet
                while (cursor.moveToNext()) {
                    int idColumnIndex = cursor.getColumnIndex("_id");
                    String jobActivityId = cursor.getString(idColumnIndex);
                    // Each success consumed from the response is removed there, so one upload
                    // result marks at most one activity.
                    boolean foundAndMarked = findAndMarkJobAsSynced(jobPostResponse, jobActivityId);
                    if (foundAndMarked) {
                        result++;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Updates Task Activity with the submission id, looked up by form instance id.
     *
     * @param instanceId   Collect Data Form instance id.
     * @param submissionId The id that comes from server side
     */
    public void updateTaskActivitySubmissionIdByFormInstanceId(Long instanceId, String submissionId) {
        ContentValues contentValues = new ContentValues();
        String selection = String.format(SINGLE_STRING_FORMAT, "form_instance_id");
        // instanceId must not be null; every task activity with this form instance id gets the
        // submission id.
        String[] selectionArgs = new String[]{instanceId.toString()};
        contentValues.put("submission", submissionId);
        mJobTemplatesSQLiteHelper.update(TaskActivityContract.ContentMetaData.CONTENT_URI, contentValues, selection,
                selectionArgs);
    }

    /**
     * Updates Task activity with formInstanceId which comes from ODK exchange.
     *
     * @param taskActivityItemDto The model contains Task Activity information.
     * @param formInstanceId      ODK form instance id.
     */
    public void saveODKFormInstanceIdForTaskActivity(TaskActivityItemDto taskActivityItemDto, long formInstanceId) {
        ContentValues contentValues = new ContentValues();
        String selection = "_id" + IS_EQUAL;
        String[] selectionArgs = new String[]{taskActivityItemDto.getId()};
        contentValues.put("form_instance_id", formInstanceId);
        mJobTemplatesSQLiteHelper.update(TaskActivityContract.ContentMetaData.CONTENT_URI, contentValues, selection,
                selectionArgs);
    }

    /**
     * Returns the job ids of all closed job activities that are not uploaded yet.
     *
     * @return list of job ids.
     */
    public List<String> getAllNotUploadedJobs() {
        List<String> allNotUploadedJobs = new ArrayList<String>();
        // Returns job template ids, not activity ids, so one template with several closed
        // activities appears several times.
        String selection = String.format(SINGLE_STRING_FORMAT, "status");
        String[] selectionArgs = new String[]{"Closed"};
        String[] projection = {"job_id"};
        Cursor cursor = mJobTemplatesSQLiteHelper.query(JobActivityContract.ContentMetaData.CONTENT_URI, projection,
                selection, selectionArgs, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int jobIdColumnIndex = cursor.getColumnIndex("job_id");
                    String jobId = cursor.getString(jobIdColumnIndex);
                    allNotUploadedJobs.add(jobId);
                }
            } finally {
                cursor.close();
            }
        }
        return allNotUploadedJobs;
    }

    /**
     * Returns a list of uncompleted jobActivities.
     * Where Jobs with status "Not started" will be ordered by creationDate.
     * Where Jobs with status "In progress" will be ordered by endDate.
     *
     * @return list of uncompleted jobActivities.
     */
    public List<JobActivityItemDto> getAllUncompletedJobsOrderedBySavedDateDescForJobTemplate(JobItemDto jobTemplate) {
        List<JobActivityItemDto> jobActivityModels = new ArrayList<JobActivityItemDto>();
        // Not-started activities are ordered by creation time and in-progress ones by end time,
        // the time touchJobActivity last set. The merged list is then sorted once more by saved
        // time, so the per-status order only seeds that sort.
        List<JobActivityItemDto> notStartedJobActivities = getOrderedJobActivitiesByStatusAndJobTemplate
                (jobTemplate, JobActivityStatus.NOT_STARTED, "creation_date",
                        DESC_SORT_ORDER);
        List<JobActivityItemDto> inProgressJobActivities = getOrderedJobActivitiesByStatusAndJobTemplate
                (jobTemplate, JobActivityStatus.IN_PROGRESS, "end_date", DESC_SORT_ORDER);
        jobActivityModels.addAll(notStartedJobActivities);
        jobActivityModels.addAll(inProgressJobActivities);
        CollectionUtils.sortJobActivityBySavedTimeDesc(jobActivityModels);
        return jobActivityModels;
    }

    /**
     * Returns a list of jobs with status "Completed".
     *
     * @return list of jobs with status "Completed".
     */
    public List<JobActivityItemDto> getAllCompletedJobsOrderedByEndDateAsc() {
        // Covers closed activities of all templates, oldest end time first.
        return getAllOrderedJobActivitiesByStatus(JobActivityStatus.CLOSED, "end_date",
                ASC_SORT_ORDER);
    }

    /**
     * Returns a list of jobs with status "Completed".
     *
     * @return list of jobs with status "Completed".
     */
    public List<JobActivityItemDto> getAllCompletedJobsOrderedByEndDateDesc(JobItemDto jobTemplate) {
        return getOrderedJobActivitiesByStatusAndJobTemplate(jobTemplate, JobActivityStatus.CLOSED, "end_date",
                DESC_SORT_ORDER);
    }

    /**
     * Returns list of Job Activity items that are not synced.
     *
     * @return list of job activity items.
     */
    public List<JobActivityItemDto> getNotSyncedJobActivityItems() {
        List<JobActivityItemDto> jobItems = new ArrayList<>();
        String selection = "status" + IS_NOT_EQUAL;
        // The literal "Synced" must match the stored SYNCED status string, or synced activities
        // would be listed too.
        String[] selectionArgs = new String[]{"Synced"};
        Cursor cursor = mJobTemplatesSQLiteHelper.query(JobActivityContract.ContentMetaData.CONTENT_URI, null, selection,
                selectionArgs, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    jobItems.add(buildJobActivityDto(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return jobItems;
    }

    /**
     * Deletes job activities which status is sync
     */
    public void deleteAllSyncedJobActivities() {
        // Forms of each activity's collect-data tasks are deleted before the activity is dropped;
        // after the drop the task rows that name those forms are gone.
        List<JobActivityItemDto> allSyncedJobActivities = getAllOrderedJobActivitiesByStatus(JobActivityStatus.SYNCED,
                "sync_time", "ASC");
        for (JobActivityItemDto jobActivity : allSyncedJobActivities) {
            List<TaskActivityItemDto> allCollectDataTasks = getCollectDataTaskActivitiesForSubmission(jobActivity);
            FormsDao formsDao = new FormsDao();
            formsDao.deleteFormsFromCollectTasks(allCollectDataTasks);
            dropJobActivity(jobActivity);
            mLogger.logAction(TAG, "Deleted '" + jobActivity.getVisibleName() + "' synced job activity and all its " +
                    "data.");
        }
    }

    private List<JobActivityItemDto> getAllOrderedJobActivitiesByStatus(JobActivityStatus status, String columnToOrder,
                                                                        String orderType) {
        List<JobActivityItemDto> jobActivities = new ArrayList<JobActivityItemDto>();
        String selection = SINGLE_STRING_FORMAT;
        selection = String.format(selection, "status");
        // The status is matched by its toString value, while some inserts store getValue; the two
        // must give the same text for rows to match.
        String[] selectionArgs = new String[]{status.toString()};
        // Column and order are concatenated into raw SQL ordering text, so only column names and "
        // ASC"/" DESC" constants should be passed.
        String sortOrder = columnToOrder + " " + orderType;
        Cursor cursor = mJobTemplatesSQLiteHelper.query(JobActivityContract.ContentMetaData.CONTENT_URI, null, selection,
                selectionArgs, sortOrder);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    jobActivities.add(buildJobActivityDto(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return jobActivities;
    }

    /**
     * Deletes instances for current Job Activity.
     *
     * @param job The job for which instances should be removed.
     */
    private void deleteSavedJobActivityInstances(JobActivityItemDto job) {
        String selection = String.format(SINGLE_STRING_FORMAT, "job_id");
        String[] selectionArgs = new String[]{job.getId()};
        mJobTemplatesSQLiteHelper.delete(JobActivityInstancesContract.ContentMetaData.CONTENT_URI, selection,
                selectionArgs);
    }

    /**
     * Save selected hierarchies records as Job activity instances in the database.
     *
     * @param jobActivityId   the created Job Activity id that need to be used for saving.
     * @param selectedRecords contains all selected hierarchies records.
     */
    private void saveSelectedRecordsForJobActivity(Long jobActivityId, List<Record> selectedRecords) {
        ContentValues contentValues;
        // One ContentValues per record, all written in a single bulkInsert. The "Id" value becomes
        // instance_id, and job_id here holds the job activity id.
        ContentValues[] contentValuesArray = new ContentValues[selectedRecords.size()];
        int i = 0;
        for (Record record : selectedRecords) {
            contentValues = new ContentValues();
            contentValues.put("job_id", jobActivityId);
            contentValues.put("hierarchy_id", record.getHierarchyId());
            contentValues.put("instance_id", record.getValue("Id"));
            contentValues.put("object_name", record.getObjectName());
            contentValuesArray[i] = contentValues;
            i++;
        }
        mJobTemplatesSQLiteHelper.bulkInsert(JobActivityInstancesContract.ContentMetaData.CONTENT_URI, contentValuesArray);
    }

    /**
     * Go through job activity result instances and change status to synced.
     *
     * @param jobPostResponse the response with job activity instances.
     * @param jobActivityId   the current job activity.
     * @return true if marked as synced, false if not.
     */
    private boolean findAndMarkJobAsSynced(JobPostResponse jobPostResponse, String jobActivityId) {
        boolean mark = false;
        Iterator<JobPostResponse.JobActivityUploadResult> resultIterator = jobPostResponse.getJobs().iterator();
        while (resultIterator.hasNext()) {
            JobPostResponse.JobActivityUploadResult uploadResult = resultIterator.next();
            // Results for other activities are skipped; a failed result for this activity is left
            // in the response and does not mark it.
            if (jobActivityId.equals(uploadResult.getJobActivityId())) {
                if (uploadResult.isSuccess()) {
                    ContentValues contentValues = new ContentValues(2);
                    // Status and sync_time are set together; sync_time then orders the later
                    // cleanup of synced activities.
                    contentValues.put("status", JobActivityStatus.SYNCED.toString());
                    contentValues.put("sync_time", System.currentTimeMillis());
                    mJobTemplatesSQLiteHelper.update(JobActivityContract.ContentMetaData.CONTENT_URI, contentValues,
                            "_id" + IS_EQUAL, new String[]{jobActivityId});
                    // The result is removed from the response's own collection, so the caller sees
                    // only the results that were not consumed.
                    resultIterator.remove();
                    mark = true;
                    break;
                }
            }
        }
        return mark;
    }

    /**
     * Delete all task activities which belong to current Job Activity
     *
     * @param jobActivityId the current job activity id.
     */
    private void removeTaskActivities(String jobActivityId) {
        String where = "job_activity_id" + IS_EQUAL;
        String[] whereArgs = new String[]{jobActivityId};
        mJobTemplatesSQLiteHelper.delete(TaskActivityContract.ContentMetaData.CONTENT_URI, where, whereArgs);
    }

    /**
     * Returns a list of jobActivities by their Status and JobActivity.
     * These values used for ordering.
     *
     * @return list of JobActivity.
     */
    public List<JobActivityItemDto> getOrderedJobActivitiesByStatusAndJobTemplate(JobItemDto jobTemplate,
                                                                                  JobActivityStatus status, String
                                                                                          columnToOrderBy, String
                                                                                          orderType) {
        List<JobActivityItemDto> jobActivities = new ArrayList<JobActivityItemDto>();
        String selection = String.format(DOUBLE_STRING_FORMAT, "status",
                "job_id");
        String[] selectionArgs = new String[]{status.toString(), jobTemplate.getId()};
        // Same raw ordering text as above; callers pass column names and sort constants only.
        String sortOrder = columnToOrderBy + " " + orderType;
        Cursor cursor = mJobTemplatesSQLiteHelper.query(JobActivityContract.ContentMetaData.CONTENT_URI, null,
                selection, selectionArgs, sortOrder);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    jobActivities.add(buildJobActivityDto(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return jobActivities;
    }

    /**
     * Return all Task Activities that are associated with selected Job Activity
     *
     * @param jobActivityId the Job Activity Id.
     * @return list of Task Activities that are associated with selected Job Activity.
     */
    private List<TaskPostRequest> getAllTasksFromJobActivityForRequest(String jobActivityId) {
        List<TaskPostRequest> taskPostRequestList = new ArrayList<>();
        String selection = "job_activity_id" + IS_EQUAL;
        String[] selectionArgs = new String[]{jobActivityId};
        Cursor cursor = mJobTemplatesSQLiteHelper.query(TaskActivityContract.ContentMetaData.CONTENT_URI, null,
                selection, selectionArgs, null);
        if (cursor != null) {
            String startDate, endDate, startLocation, endLocation, taskId, submission, taskTemplateTypeAsString;
            TaskType type;
            try {
                while (cursor.moveToNext()) {
                    int taskTemplateIdColumnIndex = cursor.getColumnIndex("task_template_id");
                    int taskTemplateTypeColumnIndex = cursor.getColumnIndex("task_template_type");
                    int startDateColumnIndex = cursor.getColumnIndex("start_date");
                    int endDateColumnIndex = cursor.getColumnIndex("end_date");
                    int submissionIdColumnIndex = cursor.getColumnIndex("submission");
                    int startLocationColumnIndex = cursor.getColumnIndex("start_geolocation");
                    int endLocationColumnIndex = cursor.getColumnIndex("stop_geolocation");
                    taskId = cursor.getString(taskTemplateIdColumnIndex);
                    taskTemplateTypeAsString = cursor.getString(taskTemplateTypeColumnIndex);
                    type = TaskType.createTaskTypeFromStringType(taskTemplateTypeAsString);
                    // Task start must be a non-null millisecond string, or the conversion throws
                    // and the whole request build fails; an unfinished task is sent with a null end.
                    startDate = convertToTimeStamp(cursor.getString(startDateColumnIndex));
                    endDate = cursor.isNull(endDateColumnIndex) ? null : convertToTimeStamp(cursor.getString(endDateColumnIndex));
                    submission = cursor.getString(submissionIdColumnIndex);
                    startLocation = cursor.getString(startLocationColumnIndex);
                    endLocation = cursor.getString(endLocationColumnIndex);
                    // A task with no stop location is sent with a placeholder string instead of
                    // null; a missing start location is sent as null.
                    if (endLocation == null) {
                        endLocation = "0.0 0.0 0.0 0.0 0";
                    }
                    taskPostRequestList.add(new TaskPostRequest(submission, taskId, type, startDate, endDate, startLocation,
                            endLocation));
                }
            } finally {
                cursor.close();
            }
        }
        return taskPostRequestList;
    }


    /**
     * Formats milliseconds as string into format:
     * yyyy-MM-dd'T'HH:mm:ss.SSSZ
     *
     * @param miliseconds milliseconds in string for formatting.
     * @return formatted date in string.
     */
    private String convertToTimeStamp(String miliseconds) {
        // A new formatter per call, in the default locale and device time zone; Z writes the
        // offset, for example +0000.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        // Throws NumberFormatException on a null or non-numeric value.
        return formatter.format(new Date(Long.valueOf(miliseconds)));
    }

    /**
     * Formats milliseconds into format :
     * yyyy-MM-dd
     *
     * @param miliseconds milliseconds in string format.
     * @return Date in a string format.
     */
    private String convertToDate(String miliseconds) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Uses the device time zone, so a time near midnight can fall on a different calendar day
        // than in UTC.
        return formatter.format(new Date(Long.valueOf(miliseconds)));
    }

    /**
     * Build JobActivityItemDto from database.
     *
     * @param cursor cursor with job activity information.
     * @return JobActivityItemDto
     */
    private JobActivityItemDto buildJobActivityDto(Cursor cursor) {

        int idColumnIndex = cursor.getColumnIndex("_id");
        int jobIdColumnIndex = cursor.getColumnIndex("job_id");
        int contactIdColumnIndex = cursor.getColumnIndex("contact_id");
        int creationDateColumnIndex = cursor.getColumnIndex("creation_date");
        int startDateColumnIndex = cursor.getColumnIndex("start_date");
        int endDateColumnIndex = cursor.getColumnIndex("end_date");
        int visibleNameColumnIndex = cursor.getColumnIndex("visible_name");
        int statusColumnIndex = cursor.getColumnIndex("status");
        int syncTimeColumnIndex = cursor.getColumnIndex("sync_time");

        String activityId = cursor.getString(idColumnIndex);
        String jobId = cursor.getString(jobIdColumnIndex);
        String contactId = cursor.getString(contactIdColumnIndex);
        String visibleName = cursor.getString(visibleNameColumnIndex);
        // getLong returns 0 for a null column, so an unset start or end date reads as 0 rather
        // than null.
        Long creationDate = cursor.getLong(creationDateColumnIndex);
        Long startDate = cursor.getLong(startDateColumnIndex);
        Long endDate = cursor.getLong(endDateColumnIndex);
        String status = cursor.getString(statusColumnIndex);

        // sync_time is read as a string so that an unsynced activity keeps a null sync time
        // instead of 0.
        String stringSyncTime = cursor.getString(syncTimeColumnIndex);
        Long syncTime = null;

        if (stringSyncTime != null) {
            syncTime = Long.parseLong(stringSyncTime);
        }
        String jobName = "";
        // The template name is empty when the template is missing or unnamed; the template is
        // looked up a second time to read the name.
        JobItemDto jobItemDto = mJobsDao.getJobItemDtoFromId(jobId);

        if (jobItemDto != null && jobItemDto.getName() != null) {
            jobName = mJobsDao.getJobItemDtoFromId(jobId).getName();
        }
        // The status text is mapped back to the enum through getStatusFromString.
        JobActivityStatus jobActivityStatus = JobActivityStatus.getStatusFromString(status);
        return new JobActivityItemDto.Builder(activityId, contactId, visibleName).setJob(jobId, jobName)
                .setDates(creationDate, startDate, endDate).setStatus(jobActivityStatus).setSyncTime(syncTime).build();
    }


    public JobAndTaskActivitiesDao() {
        // The constructor takes the shared database helper and its own JobsDao and logger, so
        // instances are cheap to create per use.
        mJobTemplatesSQLiteHelper = TaroDBOpenHelper.getInstance().getJobTemplatesSQLiteHelper();
        mJobsDao = new JobsDao();
        mLogger = TaroLoggerManager.getLogger();
    }


}
