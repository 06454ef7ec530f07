/*
 * Reads and writes task template rows and their field mappings through the job-templates helper,
 * and joins resource task templates with media resource metadata. Query methods turn each cursor
 * row into a TaskItemDto with createTaskItemDto; save methods turn a list into a ContentValues
 * array for a single bulkInsert. Both helpers come from the TaroDBOpenHelper singleton when the
 * object is built, so that singleton must be ready first. Job lookups during the resource join go
 * through a JobsDao that is created on first use and then reused.
 */
package org.aldevan.taro.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorJoiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.aldevan.taro.databases.SQLhelpers.JobTemplatesSQLiteHelper;
import org.aldevan.taro.databases.SQLhelpers.MediaResourcesSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.databases.contracts.MappingContract;
import org.aldevan.taro.databases.contracts.MediaResourcesContract;
import org.aldevan.taro.databases.contracts.TaskTemplatesContract;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.dtos.MappingDto;
import org.aldevan.taro.dtos.ResourceTaskItemDto;
import org.aldevan.taro.dtos.TaskActivityItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.dtos.TaskType;
import org.aldevan.taro.forms.model.Form;
import org.aldevan.taro.model.Mapping;
import org.aldevan.taro.model.TaskProgressStatus;
import org.aldevan.taro.model.requests.RequestJob;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * Reads and stores task templates and their field mappings for Taro.
 */

public class TasksDao {

    /**
     * Logging tag for the messages written during the resource template join.
     */
    private static final String TAG = TasksDao.class.getSimpleName();

    /**
     * Serves both the task template and the mapping content URIs; every read and write in this
     * class except the media metadata query goes through it.
     */
    private JobTemplatesSQLiteHelper mJobTemplatesSQLiteHelper;
    private MediaResourcesSQLiteHelper mMediaResourcesSQLiteHelper;
    /**
     * Stays null until getJobsDao first runs.
     */
    private JobsDao mJobsDao;

    /**
     * Both helpers are fetched once here and kept for the life of the object.
     */
    public TasksDao() {
        mJobTemplatesSQLiteHelper = TaroDBOpenHelper.getInstance().getJobTemplatesSQLiteHelper();
        mMediaResourcesSQLiteHelper = TaroDBOpenHelper.getInstance().getMediaResourcesSQLiteHelper();
    }


    /**
     * Returns all templates of the job, or an empty list when the cursor is null. No SQL sort
     * order is passed, so rows are ordered afterwards in memory by sortListByPosition. Task
     * progress status is not set here.
     */
    public List<TaskItemDto> getTasksList(JobItemDto job) {
        List<TaskItemDto> taskTemplatesList = new ArrayList<TaskItemDto>();
        String[] projection = {};

        String selection = "job_id = ?";
        String[] selectionArgs = {job.getId()};

        Cursor cursor = mJobTemplatesSQLiteHelper.query(TaskTemplatesContract.ContentMetaData.CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    TaskItemDto taskItemDto = createTaskItemDto(cursor);
                    taskTemplatesList.add(taskItemDto);
                }
            } finally {
                cursor.close();
            }
        }

        return sortListByPosition(taskTemplatesList);

    }

    /**
     * Does the same job-id query as the single-argument overload, but SQL orders the rows by
     * position. Each row also gets a progress status from the matching activities.
     */
    public List<TaskItemDto> getTasksList(final JobItemDto job, List<TaskActivityItemDto> taskActivities) {
        List<TaskItemDto> taskTemplatesList = new ArrayList<TaskItemDto>();
        String[] projection = {};

        String selection = "job_id = ?";
        String[] selectionArgs = {job.getId()};
        String sortOrder = "position";

        Cursor cursor = mJobTemplatesSQLiteHelper.query(TaskTemplatesContract.ContentMetaData.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    TaskItemDto taskItemDto = createTaskItemDto(cursor);
                    // setTaskStatus changes the dto it is given and returns that same object. The
                    // reassignment keeps the same reference.
                    taskItemDto = setTaskStatus(taskItemDto, taskActivities);
                    taskTemplatesList.add(taskItemDto);
                }
            } finally {
                cursor.close();
            }
        }

        return taskTemplatesList;
    }

    /**
     * Builds one ContentValues per task in list order and inserts them all in one bulkInsert call.
     * An empty list sends an empty array.
     */
    public void saveTaskTemplatesList(List<TaskItemDto> taskTemplatesList) {
        ContentValues[] values = new ContentValues[taskTemplatesList.size()];

        int i = 0;
        for (TaskItemDto taskItem : taskTemplatesList) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", taskItem.getId());
            contentValues.put("name", taskItem.getName());
            contentValues.put("position", taskItem.getPosition());
            // The type is stored as its string form, which createTaskItemDto reads back through
            // TaskType.createTaskTypeFromStringType. A null type throws here, before anything is
            // inserted.
            contentValues.put("type", taskItem.getType().toString());
            contentValues.put("form_id", taskItem.getFormId());
            contentValues.put("oid", taskItem.getObjectId());
            contentValues.put("job_id", taskItem.getJobId());
            contentValues.put("instructions", taskItem.getInstructions());
            contentValues.put("form_version", taskItem.getFormVersion());
            contentValues.put("form_title", taskItem.getFormTitle());

            // i follows the for-each position, so values has no gaps and matches the list's size
            // and order.
            values[i] = contentValues;
            i++;
        }
        mJobTemplatesSQLiteHelper.bulkInsert(TaskTemplatesContract.ContentMetaData.CONTENT_URI, values);

    }

    // Returns the field mappings stored for the given task
    public List<MappingDto> getMappingForTask(String taskId) {
        // Returns an empty list when the cursor is null or no mapping rows have this task_id.
        List<MappingDto> mappingList = new ArrayList<MappingDto>();
        String[] projection = {
                "object_id",
                "question",
                "field"
        };
        String selection = "task_id = ?";
        String[] selectionArgs = {taskId};

        Cursor cursor = mJobTemplatesSQLiteHelper.query(MappingContract.ContentMetaData.CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Columns are found by name, so the order of entries in the projection does
                    // not matter.
                    int objectIdColumnIndex = cursor.getColumnIndex("object_id");
                    int questionColumnIndex = cursor.getColumnIndex("question");
                    int fieldColumnIndex = cursor.getColumnIndex("field");

                    String objectId = cursor.getString(objectIdColumnIndex);
                    String question = cursor.getString(questionColumnIndex);
                    String field = cursor.getString(fieldColumnIndex);
                    // The MappingDto constructor takes objectId, field, question, which is not the
                    // projection's order.
                    MappingDto mapping = new MappingDto(objectId, field, question);

                    mappingList.add(mapping);
                }
            } finally {
                cursor.close();
            }
        }

        return mappingList;
    }

        /**
         * Gets the job's templates in position order, then runs one mapping query per collect
         * task. Their mappings are concatenated in that same order. Non-collect tasks add nothing.
         */
        public List<MappingDto> getEntireFieldMappingForJob(JobItemDto jobItemDto) {
            List<MappingDto> entireFieldMapping = new ArrayList<>();
            

            List<TaskItemDto> taskList = getTasksList(jobItemDto);
            
            for (TaskItemDto taskItemDto : taskList) {
                //We only care about Mappings for Collect tasks.
                if (taskItemDto.isCollectTask()) {
                    entireFieldMapping.addAll(getMappingForTask(taskItemDto.getId()));
                }
            }

            return entireFieldMapping;
        }

    /**
     * Mirrors saveTaskTemplatesList: one row per Mapping, keyed to its task through task_id,
     * inserted in a single bulkInsert.
     */
    public void saveMappings(List<Mapping> mappingsList) {
        ContentValues[] values = new ContentValues[mappingsList.size()];

        int i = 0;
        for (Mapping mapping : mappingsList) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("object_id", mapping.getObjectId());
            contentValues.put("field", mapping.getField());
            contentValues.put("question", mapping.getQuestion());
            contentValues.put("task_id", mapping.getTaskId());

            values[i] = contentValues;
            i++;
        }
        mJobTemplatesSQLiteHelper.bulkInsert(MappingContract.ContentMetaData.CONTENT_URI, values);

    }


    //Sort a tasks list by default position
    private List<TaskItemDto> sortListByPosition(List<TaskItemDto> taskTemplatesList) {
        // Sorts ascending by position. For positions 3 and 1 the comparator returns 2, so the task
        // at position 1 comes first. Collections.sort is stable, so tasks with equal positions
        // keep their query order.
        Collections.sort(taskTemplatesList, new Comparator<TaskItemDto>() {
            @Override
            public int compare(TaskItemDto t1, TaskItemDto t2) {
                return t1.getPosition() - t2.getPosition();
            }
        });

        // The list passed in is sorted in place and returned as the same object.
        return taskTemplatesList;
    }

    /**
     * Reads the row the cursor is on now and never moves it. Callers position the cursor first,
     * either with moveToNext or through the CursorJoiner iteration.
     */
    private TaskItemDto createTaskItemDto(Cursor cursor) {
        int idColumnIndex = cursor.getColumnIndex("id");
        int nameColumnIndex = cursor.getColumnIndex("name");
        int positionColumnIndex = cursor.getColumnIndex("position");
        int typeColumnIndex = cursor.getColumnIndex("type");
        int formIdColumnIndex = cursor.getColumnIndex("form_id");
        int objectIdColumnIndex = cursor.getColumnIndex("oid");
        int jobIdColumnIndex = cursor.getColumnIndex("job_id");
        int instructionsColumnIndex = cursor.getColumnIndex("instructions");
        int formVersionColumnIndex = cursor.getColumnIndex("form_version");
        int formTitleColumnIndex = cursor.getColumnIndex("form_title");


        String id = cursor.getString(idColumnIndex);
        String name = cursor.getString(nameColumnIndex);
        Integer position = cursor.getInt(positionColumnIndex);
        String type = cursor.getString(typeColumnIndex);
        String formId = cursor.getString(formIdColumnIndex);
        String objectId = cursor.getString(objectIdColumnIndex);
        String jobId = cursor.getString(jobIdColumnIndex);

        String instructions = null;
        // Instructions stay null unless the column index is above zero. A missing column gives
        // index -1 and leaves instructions null.
        if (instructionsColumnIndex > 0) {
            instructions = cursor.getString(instructionsColumnIndex);
        }

        Integer formVersion = cursor.getInt(formVersionColumnIndex);
        String formTitle = cursor.getString(formTitleColumnIndex);

        // Name, id, position, type and job id are required by the Builder. The form and
        // instruction fields are set through the chained calls.
        TaskItemDto taskItemDto = new TaskItemDto.Builder(name, id, position, TaskType.createTaskTypeFromStringType(type), jobId)
                .formId(formId)
                .objectId(objectId)
                .instructions(instructions)
                .formVersion(formVersion)
                .formTitle(formTitle)
                .build();

        return taskItemDto;
    }

    /**
     * Checks every activity, and each one that matches overwrites the status, so the last match in
     * the list wins. An end date gives COMPLETED even if a start date is also set. A start date
     * alone gives IN_PROGRESS, and neither gives NOT_STARTED. When nothing matches, the status is
     * left as built.
     */
    private TaskItemDto setTaskStatus(TaskItemDto taskItemDto, List<TaskActivityItemDto> tasksActivitiesList) {

        for (TaskActivityItemDto taskActivityItemDto : tasksActivitiesList) {
            if (taskActivityItemDto.getTaskTemplateId().equals(taskItemDto.getId())) {
                if (taskActivityItemDto.getEndDate() != null) {
                    taskItemDto.setProgressStatus(TaskProgressStatus.COMPLETED);
                } else if (taskActivityItemDto.getStartDate() != null) {
                    taskItemDto.setProgressStatus(TaskProgressStatus.IN_PROGRESS);
                } else {
                    taskItemDto.setProgressStatus(TaskProgressStatus.NOT_STARTED);
                }
            }
        }

        return taskItemDto;
    }

    /**
     * Runs one query per job. The result is grouped by job in the order the jobs were given, and
     * each group is sorted by position. An empty job list returns an empty list.
     */
    public List<TaskItemDto> getTaskTemplatesForJobs(List<JobItemDto> allPublishedJobs) {
        List<TaskItemDto> allPublishedJobTasks = new ArrayList<>();
        for (JobItemDto jobItemDto : allPublishedJobs) {
           allPublishedJobTasks.addAll(getTasksList(jobItemDto));
        }

        return allPublishedJobTasks;
    }

    /**
     * Matches templates across all jobs that use this form, ordered by position in SQL. Rows from
     * different jobs can therefore be interleaved.
     */
    public List<TaskItemDto> getTaskTemplatesByFormId(String formId) {
        List<TaskItemDto> taskTemplatesList = new ArrayList<>();
        String[] projection = {};

        String selection = "form_id=?";
        String[] selectionArgs = {formId};

        String sortOrder = "position";

        Cursor cursor = mJobTemplatesSQLiteHelper.query(TaskTemplatesContract.ContentMetaData.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    TaskItemDto taskItemDto = createTaskItemDto(cursor);
                    taskTemplatesList.add(taskItemDto);
                }
            } finally {
                cursor.close();
            }
        }

        return taskTemplatesList;
    }

    /**
     * Uses only the first matching row and returns null when there is none or when the cursor is
     * null.
     */
    public String getTaskNameForTaskId(String taskId) {
        String selection = "id = ?";
        String[] selectionArgs = {taskId};
        String taskName = null;

        final Cursor cursor = mJobTemplatesSQLiteHelper.query(TaskTemplatesContract.ContentMetaData.CONTENT_URI, null, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    int nameColumnIndex = cursor.getColumnIndex("name");
                    taskName = cursor.getString(nameColumnIndex);
                }
            } finally {
                cursor.close();
            }
        }

        return taskName;
    }

    /**
     * Rows with a null form_id are skipped, so tasks without a form produce no TaskInfo. No sort
     * order is given.
     */
    public List<RequestJob.TaskInfo> getTasksInfoForRequest(String jobId) {
        List<RequestJob.TaskInfo> taskInfoList = new ArrayList<>();
        String[] projection = {};

        String selection = "job_id = ?";
        String[] selectionArgs = {jobId};

        Cursor cursor = mJobTemplatesSQLiteHelper.query(TaskTemplatesContract.ContentMetaData.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int idColumnIndex = cursor.getColumnIndex("id");
                    int formIdColumnIndex = cursor.getColumnIndex("form_id");
                    int formVersionColumnIndex = cursor.getColumnIndex("form_version");
                    String id = cursor.getString(idColumnIndex);
                    String formId = cursor.getString(formIdColumnIndex);
                    Integer formVersion = cursor.getInt(formVersionColumnIndex);

                    if (formId != null) {
                        RequestJob.TaskInfo taskInfo = new RequestJob.TaskInfo(id, formId, formVersion);
                        taskInfoList.add(taskInfo);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return taskInfoList;
    }

    /**
     * CursorJoiner needs both cursors sorted ascending on their join columns. That is why the
     * templates are ordered by id and the metadata by task_template_ID. Only BOTH results produce
     * output. LEFT and RIGHT rows are just logged. If either cursor is null, the result is empty.
     */
    public List<ResourceTaskItemDto> getAllPublishedResourceTaskTemplates() {
        List<ResourceTaskItemDto> mediaResourceTaskTemplates = new ArrayList<>();

        String selection = String.format("%s = ?", "type");
        String[] selectionArgs = {TaskType.RESOURCE_TASK.toString()};
        String sortOrder = "id ASC";
        Cursor mediaResourceTaskTemplatesCursor = mJobTemplatesSQLiteHelper.query(TaskTemplatesContract.ContentMetaData.CONTENT_URI, null, selection, selectionArgs, sortOrder);

        // The sortOrder variable is reused for the metadata query, whose join key is
        // task_template_ID.
        sortOrder = "task_template_ID ASC";
        Cursor mediaResourceMetadataCursor = mMediaResourcesSQLiteHelper.query(MediaResourcesContract.ContentMetaData.CONTENT_URI, null, null, null, sortOrder);

        if (mediaResourceMetadataCursor != null && mediaResourceTaskTemplatesCursor != null) {
            try {
                CursorJoiner joiner = new CursorJoiner(
                        mediaResourceTaskTemplatesCursor, new String[]{"id"},
                        mediaResourceMetadataCursor, new String[]{"task_template_ID"});
                for (CursorJoiner.Result joinerResult : joiner) {
                    switch (joinerResult) {
                        case LEFT:
                            TaroLoggerManager.getLogger().logAction(TAG, "There is a media resource task template row without corresponding resource metadata row!");
                            break;
                        case RIGHT:
                            TaroLoggerManager.getLogger().logAction(TAG, "There is a media resource metadata row without corresponding media resource task template row!");
                            break;
                        case BOTH:
                            // On a BOTH result, the joiner has moved both cursors to the matching
                            // rows, so the template cursor can be read here without moving it.
                            TaskItemDto taskItemDto = createTaskItemDto(mediaResourceTaskTemplatesCursor);
                            // Each match costs one JobsDao lookup. Templates whose job is not
                            // published are dropped.
                            if (getJobsDao().getJobItemDtoFromId(taskItemDto.getJobId()).isPublished()) {
                                int idColumnIndex = mediaResourceMetadataCursor.getColumnIndex("resourceID");
                                int titleColumnIndex = mediaResourceMetadataCursor.getColumnIndex("resourceTitle");
                                int versionColumnIndex = mediaResourceMetadataCursor.getColumnIndex("resourceVersion");
                                String resourceId = mediaResourceMetadataCursor.getString(idColumnIndex);
                                String resourceTitle = mediaResourceMetadataCursor.getString(titleColumnIndex);
                                String resourceVersion = mediaResourceMetadataCursor.getString(versionColumnIndex);

                                ResourceTaskItemDto resourceTaskItemDto = new ResourceTaskItemDto(taskItemDto, resourceId, resourceVersion, resourceTitle);
                                mediaResourceTaskTemplates.add(resourceTaskItemDto);
                            }
                            break;
                        default:
                            // CursorJoiner.Result has only LEFT, RIGHT and BOTH, so this branch
                            // only logs.
                            TaroLoggerManager.getLogger().logAction(TAG, "CursorJoiner.Result is not LEFT, RIGHT, or BOTH.");
                    }
                }
            } finally {
                mediaResourceMetadataCursor.close();
                mediaResourceTaskTemplatesCursor.close();
            }
        }

        return mediaResourceTaskTemplates;
    }

    // Creates the JobsDao lazily on first use
    public JobsDao getJobsDao() {
        if (mJobsDao == null) {
            mJobsDao = new JobsDao();
        }
        return mJobsDao;
    }

    /**
     * Takes the title and version from the lowest-position template that uses this form. The Form
     * gets the formId that was passed in. Returns null when no template uses the form or the
     * cursor is null.
     */
    public Form getFormForId(String formId) {
        Form result = null;
        String[] projection = {};

        String selection = "form_id=?";
        String[] selectionArgs = {formId};

        String sortOrder = "position";

        Cursor cursor = mJobTemplatesSQLiteHelper.query(TaskTemplatesContract.ContentMetaData.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    int formTitleColumnIndex = cursor.getColumnIndex("form_title");
                    int formVersionColumnIndex = cursor.getColumnIndex("form_version");
                    String formTitle = cursor.getString(formTitleColumnIndex);
                    int formVersion = cursor.getInt(formVersionColumnIndex);
                    result = new Form(formId, formTitle, formVersion);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Adds one entry per template row and does not remove duplicates. A job with two tasks on the
     * same form is listed twice.
     */
    public List<String> getJobIdsForFormId(String formId) {
        List<String> jobIds = new ArrayList<>();
        String[] columns = {"job_id"};

        String selection = "form_id=?";
        String[] selectionArgs = {formId};
        Cursor cursor = mJobTemplatesSQLiteHelper.query(TaskTemplatesContract.ContentMetaData.CONTENT_URI, columns, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int jobIdColumnIndex = cursor.getColumnIndex("job_id");
                    jobIds.add(cursor.getString(jobIdColumnIndex));
                }
            } finally {
                cursor.close();
            }
        }

        return jobIds;
    }
}
