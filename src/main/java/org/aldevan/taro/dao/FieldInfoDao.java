/*
 * Stores and reads per-object field descriptions (field name, display label, field type) in the
 * job templates database. Incoming metadata is flattened into one row per field, with the textual
 * field type turned into a numeric id through FieldTypeDao before insert. Lookups key on the pair
 * of object name and field name: the label is read from the field info table, while the type is
 * read back by name from a field info view. Both lookups use only the first matching row.
 */
package org.aldevan.taro.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;
import java.util.Map;

import org.aldevan.taro.databases.SQLhelpers.JobTemplatesSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.databases.contracts.FieldInfoContract;
import org.aldevan.taro.databases.contracts.FieldInfoViewContract;
import org.aldevan.taro.model.FieldType;
import org.aldevan.taro.model.Metadata;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

public class FieldInfoDao {
    private static final String LABEL_KEY = "label";
    private static final String FIELD_TYPE_KEY = "fieldType";
    private static final String FIELD_NAME_KEY = "fieldName";
    /**
     * Where clause matching two columns, filled with object_name and field_name in both lookups.
     */
    private static final String DOUBLE_STRING_FORMAT = "%s = ? AND %s = ?";

    private static final String TAG = FieldInfoDao.class.getSimpleName();
    private final JobTemplatesSQLiteHelper mJobTemplatesSQLiteHelper = TaroDBOpenHelper.getInstance().getJobTemplatesSQLiteHelper();
    private final Logger mLogger = TaroLoggerManager.getLogger();

    /**
     * For each metadata item, every column definition in its add list becomes one field info row
     * under that item's object name. A definition with a missing or empty label or field type is
     * logged and skipped, and the loop continues; field name is not checked and may be stored as
     * null.
     */
    public void bulkSaveFieldsInfo(List<Metadata> metadata) {

        for (Metadata metadataItem : metadata) {
            String objectName = metadataItem.getObjectName();
            for (Map<String, String> columnDefinition : metadataItem.getAdd()) {
                String fieldName = columnDefinition.get(FIELD_NAME_KEY);
                String label = columnDefinition.get(LABEL_KEY);
                String fieldType = columnDefinition.get(FIELD_TYPE_KEY);

                if(isFieldInfoPresent(label, fieldType)) {
                    saveFieldInfoForObject(objectName, fieldName, label, fieldType);
                } else {
                    mLogger.logAction(TAG, "The label or fieldType is null or empty for '"+objectName+"' object.");
                }
            }
        }
    }

    private boolean isFieldInfoPresent(String label, String fieldType) {
        // True only when both values are non-null and non-empty; for example label "Status" with
        // fieldType "" returns false.
        return !((label == null || label.isEmpty()) || (fieldType == null || fieldType.isEmpty())) ;
    }

    private void saveFieldInfoForObject(String objectName, String fieldName, String label, String fieldType) {
        // A new FieldTypeDao is made per field; the id it returns is 0 when the type is not found,
        // and that 0 is still stored.
        FieldTypeDao fieldTypeDao = new FieldTypeDao();
        int fieldTypeId = fieldTypeDao.getFieldTypeIdByName(fieldType);

        ContentValues values = new ContentValues();
        values.put("object_name", objectName);
        values.put("field_name", fieldName);
        values.put("label", label);
        values.put("field_type", fieldTypeId);

        mJobTemplatesSQLiteHelper.insert(FieldInfoContract.ContentMetaData.CONTENT_URI, values);
    }

    public String getFieldLabelForObject(String objectName, String fieldName) {
        String label = null;
        String where = String.format(DOUBLE_STRING_FORMAT, "object_name", "field_name");
        String[] whereArgs = new String[]{objectName, fieldName};
        String[] projection = new String[]{"label"};
        Cursor cursor = mJobTemplatesSQLiteHelper.query(FieldInfoContract.ContentMetaData.CONTENT_URI, projection, where, whereArgs, null);
        if (cursor != null) {
            try{
                // The break makes this read only the first matching row, even if duplicates exist.
                while (cursor.moveToNext()) {
                    int labelColumnId = cursor.getColumnIndex("label");
                    label = cursor.getString(labelColumnId);
                    break;
                }  
            }
            finally {
                cursor.close();
            }
        }

        // Falls back to the raw field name when there is no row or the label is null or empty; for
        // example an unknown pair ("Job", "status") returns "status".
        return label != null && !label.isEmpty() ? label : fieldName;
    }


    /**
     * Reads the type from the view rather than the table, because the table's field_type column
     * holds the numeric id written by saveFieldInfoForObject while the view column is read here as
     * a type name string.
     */
    public FieldType getFieldTypeForObject(String objectName, String fieldName) {
        // Stays empty when nothing matches, and the empty string is then passed to
        // FieldType.getFieldType.
        String fieldTypeName = "";
        String where = String.format(DOUBLE_STRING_FORMAT, "object_name", "field_name");
        String[] whereArgs = new String[]{objectName, fieldName};
        String[] projection = new String[]{
                "object_name",
                "label",
                "field_name",
                "field_type",
                "field_type"
        };

        Cursor cursor = mJobTemplatesSQLiteHelper.query(FieldInfoViewContract.ContentMetaData.FIELD_INFO_VIEW_CONTENT_URI, projection, where, whereArgs, null);
        if (cursor != null) {
            try{
                while (cursor.moveToNext()) {
                    int fieldTypeColumnId = cursor.getColumnIndex("field_type");
                    fieldTypeName = cursor.getString(fieldTypeColumnId);
                    break;
                }   
            }
            finally {
                cursor.close();
            }

        }

        return  FieldType.getFieldType(fieldTypeName);
    }
}
