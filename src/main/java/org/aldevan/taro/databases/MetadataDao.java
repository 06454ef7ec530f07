/*
 * Wraps a metadata SQLite helper built from a metadata list, and forwards instance updates,
 * clearing, queries and table drops to it, using the database handle that open() obtains. Methods
 * that pass mDatabase need open() to have run first. updateDatabaseDefinition and
 * deleteObjectsTables open and close around their own work.
 */
package org.aldevan.taro.databases;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.aldevan.taro.databases.SQLhelpers.MetadataSQLiteHelper;
import org.aldevan.taro.model.Metadata;
import org.aldevan.taro.model.responses.ResponseInstance;
import org.aldevan.taro.utilities.SQLHelperUtils;

public class MetadataDao {

    private MetadataSQLiteHelper mDbHelper;
    private SQLiteDatabase mDatabase;

    public MetadataDao(Context context, List<Metadata> metadata) {
        this.mDbHelper = new MetadataSQLiteHelper(context, metadata);
    }

    public void open() {

        // Stores the writable handle that the helper calls below receive; getDatabase returns null
        // until this runs.
        this.mDatabase = this.mDbHelper.getWritableDatabase();
    }

    public void close() {
        this.mDbHelper.close();
    }

    public void updateInstances(List<ResponseInstance> instances) {
        this.mDbHelper.updateInstancesRecords(instances, this.mDatabase);
    }

    public void removeAllInstances() {
        this.mDbHelper.clearMetadataDatabase(this.mDatabase);
    }

    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * The table name, each non-null column and each non-null selection entry are escaped as
     * identifiers before reaching the helper. Null entries stay null at the same index, and
     * selectionArgs pass through unchanged. For columns ["a", null] the helper gets a two-element
     * array holding the escaped "a" and null.
     */
    public Cursor getCursor(String tableName, String[] columns, String[] selection,
                            String[] selectionArgs) {
        String escapedName = SQLHelperUtils.escapeSQLIdentifier(tableName);
        String[] escapedColumns = null;
        if (columns != null) {
            escapedColumns = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (columns[i] != null) {
                    escapedColumns[i] = SQLHelperUtils.escapeSQLIdentifier(columns[i]);
                }
            }
        }
        String[] escapedSelections = null;
        if (selection != null) {
            escapedSelections = new String[selection.length];
            for (int i = 0; i < selection.length; i++) {
                if (selection[i] != null) {
                    escapedSelections[i] = SQLHelperUtils.escapeSQLIdentifier(selection[i]);
                }
            }
        }
        return this.mDbHelper.executeQuery(mDatabase, escapedName, escapedColumns, escapedSelections, selectionArgs);
    }

    public void updateMetadata() {
        this.mDbHelper.updateMetadata(this.mDatabase);
    }

    /**
     * Writes metadata and instance data into the sqlite metadata database
     *
     * @param instances - instance data
     */
    public void updateDatabaseDefinition(List<ResponseInstance> instances) {
        this.open();

        this.updateMetadata();
        // Runs after the metadata update on the same handle, so both steps happen inside one
        // open/close pair.
        this.updateInstances(instances);

        this.close();
    }

    /**
     * @param objectsTablesToBeDeleted: objects tables to drop
     */
    public void deleteObjectsTables(List<String> objectsTablesToBeDeleted) {
        this.open();
        this.mDbHelper.dropObjectsTables(objectsTablesToBeDeleted);
        // Reached only if the drop returns normally; an exception from the helper skips this
        // close.
        this.close();
    }
}
