/*
 * Maps a field type name to its row id in the job templates database's field type table.
 */
package org.aldevan.taro.dao;

import android.database.Cursor;

import org.aldevan.taro.databases.SQLhelpers.JobTemplatesSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.databases.contracts.FieldTypeContract;
import org.aldevan.taro.model.FieldType;

public class FieldTypeDao {
    private final JobTemplatesSQLiteHelper mJobTemplatesSQLiteHelper;
    private static final String SINGLE_STRING_FORMAT = "%s = ?";

    public FieldTypeDao() {
        TaroDBOpenHelper databaseHelper = TaroDBOpenHelper.getInstance();
        mJobTemplatesSQLiteHelper = databaseHelper.getJobTemplatesSQLiteHelper();
    }

    /**
     * The input is first normalized through FieldType.getFieldType and its toString, so the query
     * uses the enum's own spelling rather than the caller's string. The _id of the first matching
     * row is returned; 0 is returned when the cursor is null or no row matches, which callers
     * cannot tell apart from a real id of 0.
     */
    public  int getFieldTypeIdByName(String fieldType) {
        String fieldTypeName = FieldType.getFieldType(fieldType).toString();
        int fieldTypeId = 0;
        String where = String.format(SINGLE_STRING_FORMAT, "field_type");
        String[] whereArgs = new String[]{fieldTypeName};
        String[] projection = new String[]{"_id"};
        Cursor cursor = mJobTemplatesSQLiteHelper.query(FieldTypeContract.ContentMetaData.CONTENT_URI, projection, where, whereArgs, null);

        if (cursor != null) {
        try{
            while (cursor.moveToNext()) {     
                int fieldTypeIdColumnIndex = cursor.getColumnIndex("_id");
                fieldTypeId = cursor.getInt(fieldTypeIdColumnIndex);
                // Only the first row is read even if several rows share the name.
                break;
            } 
        }
        finally {
            cursor.close();
        }

        }

        return fieldTypeId;
    }
}
