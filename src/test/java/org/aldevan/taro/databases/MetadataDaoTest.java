/*
 * Applies three metadata-and-record updates in turn to the same Farmer table, and after each one
 * reads back its sorted column names and first row. update parses both JSON strings with Gson into
 * the model lists and passes them to a new MetadataDao, which changes the table and writes the
 * records. farmerRow opens a separate DAO only to read. The steps build on each other: later ones
 * expect the columns and the F1 record left by earlier ones.
 */
package org.aldevan.taro.databases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.List;

import org.aldevan.taro.model.Metadata;
import org.aldevan.taro.model.responses.ResponseInstance;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

/** The object tables follow the jobtemplates metaData: "add" makes columns, "remove" drops them but never Id. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MetadataDaoTest {
    @Test
    public void addedFieldsBecomeColumnsAndRemovedOnesAreDroppedButIdAndTheRecordsStay() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RuntimeEnvironment.getApplication();
        update("[{'objectName': 'Farmer', 'add': [{'fieldName': 'Id', 'fieldType': 'ID', 'length': '18', 'label': 'Id'},"
                        + " {'fieldName': 'Name', 'fieldType': 'STRING', 'length': '80', 'label': 'Name'},"
                        + " {'fieldName': 'Phone', 'fieldType': 'PHONE', 'label': 'Phone'}], 'remove': []}]",
                "[{'objectName': 'Farmer', 'records': [{'instanceId': 'F1', 'fieldValues': [{'fieldName': 'Name',"
                        + " 'fieldValue': 'Jane'}, {'fieldName': 'Phone', 'fieldValue': '+254700000001'}]}], 'deletedInstances': []}]");
        // The expected list is the three column names in sorted order, followed by the first row's
        // Id and Name.
        assertEquals(Arrays.asList("Id", "Name", "Phone", "F1", "Jane"), Arrays.asList(farmerRow()));

        update("[{'objectName': 'Farmer', 'add': [{'fieldName': 'Village', 'fieldType': 'STRING', 'label': 'Village'}],"
                + " 'remove': ['Phone', 'Id']}]", "[]");
        // Phone is dropped and Village added. Id stays even though the remove list names it, and
        // the row keeps F1 with its Name.
        assertEquals(Arrays.asList("Id", "Name", "Village", "F1", "Jane"), Arrays.asList(farmerRow()));

        // a value that is also a column's name is stored as text
        update("[]", "[{'objectName': 'Farmer', 'records': [{'instanceId': 'F1', 'fieldValues': [{'fieldName': 'Name',"
                + " 'fieldValue': 'Village'}]}], 'deletedInstances': []}]");
        assertEquals(Arrays.asList("Id", "Name", "Village", "F1", "Village"), Arrays.asList(farmerRow()));
    }

    private static void update(String metadata, String instances) {
        Gson gson = new Gson();
        List<Metadata> tables = gson.fromJson(metadata, new TypeToken<List<Metadata>>() { }.getType());
        List<ResponseInstance> records = gson.fromJson(instances, new TypeToken<List<ResponseInstance>>() { }.getType());
        new MetadataDao(RuntimeEnvironment.getApplication(), tables).updateDatabaseDefinition(records);
    }

    /** The Farmer table's column names, then the first row's Id and Name. */
    private static String[] farmerRow() {
        // An empty metadata list is passed because this DAO is used only to read.
        MetadataDao dao = new MetadataDao(RuntimeEnvironment.getApplication(), java.util.Collections.emptyList());
        dao.open();
        try (Cursor cursor = dao.getCursor("Farmer", null, null, null)) {
            String[] names = cursor.getColumnNames();
            // Sorting removes any dependence on the order in which columns were added or rebuilt.
            Arrays.sort(names);
            if (!cursor.moveToFirst()) {
                // With no row only the names come back, so a lost record shows up as a shorter
                // list.
                return names;
            }
            // Copying into an array two longer keeps the names first and leaves two free slots.
            // For example, three names give a five-element array, with Id at index 3 and Name at
            // index 4.
            String[] row = Arrays.copyOf(names, names.length + 2);
            row[names.length] = cursor.getString(cursor.getColumnIndex("Id"));
            row[names.length + 1] = cursor.getString(cursor.getColumnIndex("Name"));
            return row;
        } finally {
            dao.close();
        }
    }
}
