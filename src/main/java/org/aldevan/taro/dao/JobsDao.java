/*
 * Reads and writes job template rows through a JobTemplatesSQLiteHelper taken from the
 * TaroDBOpenHelper singleton when the DAO is built. Each read method queries the job templates
 * content URI and walks the cursor. It maps rows into JobItemDto, String or RequestJob values and
 * closes the cursor in a finally block; a null cursor yields an empty list or null. Saving first
 * looks up each incoming template by id, so a stored name and instructions are kept while the
 * incoming status replaces the old one. getJobsInfoForRequest also pulls each job's task data
 * through TasksDao.
 */
package org.aldevan.taro.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.aldevan.taro.databases.QueryBuilder;
import org.aldevan.taro.databases.SQLhelpers.JobTemplatesSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.databases.contracts.JobTemplatesContract;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.model.requests.RequestJob;

public class JobsDao {
    /**
     * Token that getJobsById replaces with the id column name wherever it appears in the selection
     * built by QueryBuilder.
     */
    public static final String SINGLE_QUERY_REPLACEMENT = "%s";
    /**
     * Fetched once in the constructor and used by every query and insert in this class.
     */
    private JobTemplatesSQLiteHelper mJobTemplatesSQLiteHelper;

    public JobsDao() {
        mJobTemplatesSQLiteHelper = TaroDBOpenHelper.getInstance().getJobTemplatesSQLiteHelper();
    }

    /**
     * Shared row-to-DTO mapping for the template list methods; where and whereArgs go straight to
     * the query, so passing null for both returns every row. Rows are ordered by name ignoring
     * case, e.g. "alpha", "Beta", "gamma". The cursor is closed in finally even if a read throws.
     */
    private List<JobItemDto> getJobTemplatesList(String where, String[] whereArgs) {
        ArrayList<JobItemDto> jobTemplatesList = new ArrayList<JobItemDto>();
        String[] projection = {
                "id",
                "name",
                "instructions",
                "status"
        };
        String sortOrder = "name COLLATE NOCASE ASC";
        Cursor cursor = mJobTemplatesSQLiteHelper.query(JobTemplatesContract.ContentMetaData.CONTENT_URI, projection, where, whereArgs, sortOrder);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int idColumnIndex = cursor.getColumnIndex("id");
                    int nameColumnIndex = cursor.getColumnIndex("name");
                    int statusColumnIndex = cursor.getColumnIndex("status");
                    int instructionsColumnIndex = cursor.getColumnIndex("instructions");

                    String id = cursor.getString(idColumnIndex);
                    String name = cursor.getString(nameColumnIndex);
                    String status = cursor.getString(statusColumnIndex);
                    String instructions = cursor.getString(instructionsColumnIndex);

                    jobTemplatesList.add(new JobItemDto(id, name, instructions, status));
                }
            } finally {
                cursor.close();
            }
        }
        return jobTemplatesList;
    }

    /**
     * Matches only rows whose status is exactly "Published"; the value is bound as an argument
     * rather than written into the SQL.
     */
    public List<JobItemDto> getPublishedJobTemplatesList() {
        String where = "status = ?";
        String[] whereArgs = {"Published"};
        return getJobTemplatesList(where, whereArgs);
    }

    public List<JobItemDto> getAllJobTemplatesList() {
        return getJobTemplatesList(null, null);
    }

    /**
     * Same filter and order as getPublishedJobTemplatesList, but only each row's id is kept:
     * templates "b" (id 7) and "A" (id 3) give ["3", "7"].
     */
    public List<String> getPublishedJobTemplatesIdList() {
        List<String> jobTemplatesIdList = new ArrayList<String>();
        String where = "status = ?";
        String[] whereArgs = {"Published"};
        String[] projection = {
                "id",
                "name",
                "instructions",
                "status"
        };
        String sortOrder = "name COLLATE NOCASE ASC";
        Cursor cursor = mJobTemplatesSQLiteHelper.query(JobTemplatesContract.ContentMetaData.CONTENT_URI, projection, where, whereArgs, sortOrder);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int idColumnIndex = cursor.getColumnIndex("id");

                    String id = cursor.getString(idColumnIndex);

                    jobTemplatesIdList.add(id);
                }
            } finally {
                cursor.close();
            }
        }
        return jobTemplatesIdList;
    }

    /**
     * Builds one ContentValues per incoming template and passes them all to a single bulkInsert
     * call. If the id already has a row, the stored name and instructions are written back and
     * only the incoming status is taken; for a new id all four incoming values are used. Each item
     * costs one lookup query first, and an empty list still reaches bulkInsert with an empty
     * array.
     */
    public void saveJobTemplatesList(List<JobItemDto> jobTemplatesList) {
        int i = 0;
        ContentValues[] contentValuesArray = new ContentValues[jobTemplatesList.size()];
        for (JobItemDto jobItem : jobTemplatesList) {
            JobItemDto toUpdate = getJobItemDtoFromId(jobItem.getId());
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", jobItem.getId());
            contentValues.put("status", jobItem.getStatus());

            if(toUpdate != null)
            {
                contentValues.put("name", toUpdate.getName());
                contentValues.put("instructions", toUpdate.getInstructions());
            }
            else {
                contentValues.put("name", jobItem.getName());
                contentValues.put("instructions", jobItem.getInstructions());
            }
            // The array was sized to the list, so the manual index fills every slot exactly once.
            contentValuesArray[i++] = contentValues;
        }
        mJobTemplatesSQLiteHelper.bulkInsert(JobTemplatesContract.ContentMetaData.CONTENT_URI, contentValuesArray);
    }

    /**
     * Returns the first row whose id matches, or null when none matches or the cursor is null. A
     * null projection requests all columns, and the DTO's id is the argument passed in, not a
     * value read back.
     */
    public JobItemDto getJobItemDtoFromId(String id) {
        JobItemDto jobItemDto = null;
        String where = String.format("%s = ?", "id");
        String[] whereArgs = {id};
        Cursor cursor = mJobTemplatesSQLiteHelper.query(JobTemplatesContract.ContentMetaData.CONTENT_URI, null, where, whereArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int nameColumnIndex = cursor.getColumnIndex("name");
                    int statusColumnIndex = cursor.getColumnIndex("status");
                    int instructionsColumnIndex = cursor.getColumnIndex("instructions");
                    String name = cursor.getString(nameColumnIndex);
                    String status = cursor.getString(statusColumnIndex);
                    String instructions = cursor.getString(instructionsColumnIndex);
                    jobItemDto = new JobItemDto(id, name, instructions, status);
                }
            } finally {
                cursor.close();
            }
        }
        return jobItemDto;
    }

    /**
     * Returns the names of templates whose ids are in the collection; an empty collection returns
     * an empty list without querying. whereArgs holds one entry per id in the collection's
     * iteration order. Each result carries only a name with an empty-string id, and with no sort
     * order the row order is whatever the query yields.
     */
    public  List<JobItemDto> getJobsById(Collection<String> ids) {
        List<JobItemDto> jobs = new ArrayList<JobItemDto>();
        String where;
        String[] whereArgs;
        String[] projection;
        Cursor cursor;
        int nameColumnIndex;
        String name;

        if(!ids.isEmpty()) {
            where = QueryBuilder.generateORQuerySelectionFromList(ids);
            where = where.replaceAll(SINGLE_QUERY_REPLACEMENT, "id");
            whereArgs = new String[ids.size()];
            whereArgs = ids.toArray(whereArgs);
            projection = new String[]{"name"};

            cursor = mJobTemplatesSQLiteHelper.query(JobTemplatesContract.ContentMetaData.CONTENT_URI, projection, where, whereArgs, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        nameColumnIndex = cursor.getColumnIndex("name");
                        name = cursor.getString(nameColumnIndex);
                        jobs.add(new JobItemDto("", name));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return jobs;
    }

    /**
     * Lists every template by name, ignoring case, as a RequestJob of id, status and the task info
     * TasksDao returns for that id; the task lookup runs per row while this cursor is still open.
     */
    public List<RequestJob> getJobsInfoForRequest() {
        List<RequestJob> jobInfoList = new ArrayList<RequestJob>();
        String sortOrder = "name COLLATE NOCASE ASC";

        String[] projection = {
                "id",
                "name",
                "instructions",
                "status"
        };
        Cursor cursor = mJobTemplatesSQLiteHelper.query(JobTemplatesContract.ContentMetaData.CONTENT_URI, projection,
                null, null, sortOrder);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int idColumnIndex = cursor.getColumnIndex("id");
                    int statusColumnIndex = cursor.getColumnIndex("status");

                    String id = cursor.getString(idColumnIndex);
                    String status = cursor.getString(statusColumnIndex);

                    TasksDao tasksDao = new TasksDao();
                    jobInfoList.add(new RequestJob(id, status, tasksDao.getTasksInfoForRequest(id)));
                }
            } finally {
                cursor.close();
            }
        }
        return jobInfoList;
    }

    /**
     * Returns the status of the first row with this id, or null when no row matches or the cursor
     * is null.
     */
    public String getJobStatus(String jobId){
        String status = null;
        String[] columns = new String[]{"status"};
        String where = String.format("%s = ?", "id");
        String[] whereArgs = {jobId};
        Cursor cursor = mJobTemplatesSQLiteHelper.query(JobTemplatesContract.ContentMetaData.CONTENT_URI, columns, where, whereArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int statusColumnIndex = cursor.getColumnIndex("status");
                    status = cursor.getString(statusColumnIndex);
                }
            } finally {
                cursor.close();
            }
        }
        return status;
    }
}
