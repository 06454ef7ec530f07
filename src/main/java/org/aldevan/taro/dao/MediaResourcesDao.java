/*
 * Stores and reads media resource metadata through a MediaResourcesSQLiteHelper from the
 * TaroDBOpenHelper singleton, and checks the files that metadata points to on disk. Each row links
 * a task template id to a resource id, title, version, file path and content type. Saving a list
 * keeps any content type already stored for a resource id, so a type recorded earlier by
 * saveContentTypeForResource survives a later metadata save. Reading returns a resource only when
 * its file is present and non-empty.
 */
package org.aldevan.taro.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;
import java.util.List;

import org.aldevan.taro.databases.SQLhelpers.MediaResourcesSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.databases.contracts.MediaResourcesContract;
import org.aldevan.taro.dtos.ResourceTaskItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.model.ResourceModel;

public class MediaResourcesDao {
    private final MediaResourcesSQLiteHelper mMediaResourcesSQLiteHelper;

    public MediaResourcesDao() {
        mMediaResourcesSQLiteHelper = TaroDBOpenHelper.getInstance().getMediaResourcesSQLiteHelper();
    }

    /**
     * Uses the first row whose task_template_ID equals the task's id. It returns null when there
     * is no such row, when the cursor is null, or when the stored path fails mediaFileExists; an
     * empty file therefore hides an otherwise valid row.
     */
    public ResourceTaskItemDto getResourceTaskDto(TaskItemDto taskItemDto) {
        ResourceTaskItemDto resourceTaskItemDto = null;
        String where = String.format("%s = ?", "task_template_ID");
        String[] whereArgs = {taskItemDto.getId()};
        Cursor cursor = mMediaResourcesSQLiteHelper.query(MediaResourcesContract.ContentMetaData.CONTENT_URI, null, where, whereArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int idColumnIndex = cursor.getColumnIndex("resourceID");
                    int titleColumnIndex = cursor.getColumnIndex("resourceTitle");
                    int versionColumnIndex = cursor.getColumnIndex("resourceVersion");
                    int pathColumnIndex = cursor.getColumnIndex("resourcePath");
                    int contentTypeColumnIndex = cursor.getColumnIndex("content_type");

                    String resourceId = cursor.getString(idColumnIndex);
                    String resourceTitle = cursor.getString(titleColumnIndex);
                    String resourceVersion = cursor.getString(versionColumnIndex);
                    String resourcePath = cursor.getString(pathColumnIndex);
                    String contentType = cursor.getString(contentTypeColumnIndex);

                    if (mediaFileExists(resourcePath)) {
                        resourceTaskItemDto = new ResourceTaskItemDto(taskItemDto, resourceId, resourceVersion, resourceTitle, resourcePath, contentType);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return resourceTaskItemDto;
    }

    /**
     * True only for a non-null path naming a file that exists with a length above zero, so a
     * zero-byte file counts as missing.
     */
    private boolean mediaFileExists(String mediaFilePath) {
        boolean exists;
        if (mediaFilePath != null) {
            File mediaFile = new File(mediaFilePath);
            if (mediaFile.exists() && mediaFile.length() > 0)
                exists = true;
            else
                exists = false;
        } else
            exists = false;
        return exists;
    }

    /**
     * Inverse of mediaFileExists on the model's path: a null path, an absent file and a zero-byte
     * file all give true.
     */
    public boolean mediaFileDoesNotExist(ResourceModel resourceModel) {
        String mediaFilePath = resourceModel.getResourcePath();
        return !mediaFileExists(mediaFilePath);
    }

    /**
     * content_type is taken from any existing row with the same resource id rather than from the
     * model, so re-saving keeps a type already recorded; a new id gets an empty string. Every
     * other column comes from the model, and all rows go to one bulkInsert call.
     */
    public void saveResourcesMetadata(List<ResourceModel> resourcesList) {
        int i = 0;
        ContentValues[] contentValuesArray = new ContentValues[resourcesList.size()];
        for (ResourceModel resourceModel : resourcesList) {
            String contentType = getContentTypeIfResourceExistsInDatabase(resourceModel.getResourceId());
            ContentValues values = new ContentValues();

            values.put("resourceID", resourceModel.getResourceId());
            values.put("resourceTitle", resourceModel.getResourceTitle());
            values.put("resourceVersion", resourceModel.getResourceVersion());
            values.put("resourcePath", resourceModel.getResourcePath());
            values.put("task_template_ID", resourceModel.getTaskTemplateId());
            values.put("content_type", contentType);
            contentValuesArray[i++] = values;
        }
        mMediaResourcesSQLiteHelper.bulkInsert(MediaResourcesContract.ContentMetaData.CONTENT_URI, contentValuesArray);
    }

    /**
     * Sets content_type on the rows whose resourceID equals the given id; other columns are left
     * as they are.
     */
    public void saveContentTypeForResource(String resourceId, String contentType) {
        ContentValues values = new ContentValues();
        String where = String.format("%s = ?", "resourceID");
        String[] whereArgs = new String[]{resourceId};
        values.put("content_type", contentType);
        mMediaResourcesSQLiteHelper.update(MediaResourcesContract.ContentMetaData.CONTENT_URI, values, where, whereArgs);
    }

    /**
     * Returns an empty string when no row matches; if several rows share the resource id, the
     * value from the last row read is returned.
     */
    private String getContentTypeIfResourceExistsInDatabase(String resourceId) {
        String where = String.format("%s = ?", "resourceID");
        String[] whereArgs = {resourceId};
        Cursor cursor = null;
        String contentType = "";
        try {
            cursor = mMediaResourcesSQLiteHelper.query(MediaResourcesContract.ContentMetaData.CONTENT_URI, null, where, whereArgs, null);
            while (cursor.moveToNext()) {
                contentType = cursor.getString(cursor.getColumnIndex("content_type"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contentType;
    }
}
