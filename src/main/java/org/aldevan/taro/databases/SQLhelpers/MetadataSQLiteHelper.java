/*
 * Manages the metadata database, whose tables are built from a list of Metadata descriptions, and
 * syncs server record instances into them. The constructor stores that list in a static field, so
 * every instance and every later call (onCreate, onUpgrade, updateMetadata, addNewTables) works
 * from the list given to the most recently constructed helper. updateInstancesRecords first
 * creates any missing tables, then upserts each record by its Id, and last deletes the ids the
 * instance marks for removal. The remaining methods drop tables, run queries with generated
 * selections, and check whether a table or the database file exists.
 */
package org.aldevan.taro.databases.SQLhelpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.aldevan.taro.databases.QueryBuilder;
import org.aldevan.taro.model.Metadata;
import org.aldevan.taro.model.responses.ResponseInstance;
import org.aldevan.taro.utilities.DatabaseUtils;
import org.aldevan.taro.utilities.SQLHelperUtils;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.database.TaroSQLiteOpenHelper;

public class MetadataSQLiteHelper extends TaroSQLiteOpenHelper {

    public static final String DATABASE_NAME = "metadata.db";
    public static final int DATABASE_VERSION = 1;
    private final static String TAG = MetadataSQLiteHelper.class.getSimpleName();
    
    /**
     * Shared by all instances and replaced on each construction; every schema method reads it, so
     * it holds whichever list was passed last.
     */
    private static List<Metadata> sMetadata;

    public MetadataSQLiteHelper(final Context context, final List<Metadata> metadata) {
    	// Wraps the context so the open helper resolves its file through
    	// DatabaseUtils.getTaroDatabasePath rather than the wrapped context's own database path.
    	super(new ContextWrapper(context) {
			@Override
			public File getDatabasePath(String name) {
				return new File(DatabaseUtils.getTaroDatabasePath(context, name));
			}
        	
        }, DATABASE_NAME, null, DATABASE_VERSION);
        sMetadata = metadata;
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    	for (Metadata metadata : sMetadata)
    	{
    		QueryBuilder builder = new QueryBuilder(metadata);
    		builder.createTable(sqLiteDatabase);
    	}
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Each table in the current metadata is reshaped by dropping columns and then adding them
        // back from its Metadata.
        if (oldVersion >= 1) {
        	for (Metadata metadata : sMetadata)
        	{
        		QueryBuilder builder = new QueryBuilder(metadata);
        		builder.dropColumn(sqLiteDatabase);
        		builder.addColumn(sqLiteDatabase);
        	}
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    /**
     * Reapplies the current metadata to an open database outside the version-change path, using
     * dropColumn followed by createOrAddColumns for each table.
     */
    public void updateMetadata(SQLiteDatabase database) {
    	for (Metadata metadata : sMetadata)
    	{
    		QueryBuilder builder = new QueryBuilder(metadata);
    		builder.dropColumn(database);
    		builder.createOrAddColumns(database);
    	}
    }

    /**
     * Missing tables are created first, so every object name has a table for the existence check
     * and the write below. The record's "Id" decides the statement: Id 42 already in the table
     * yields updateRow, otherwise insertRow.
     */
    public void updateInstancesRecords(List<ResponseInstance> instances, SQLiteDatabase db)  {
        QueryBuilder builder = new QueryBuilder();
        addNewTables(db);
        for(ResponseInstance instance : instances) {
            String sqlQuery;
            for(HashMap<String, String> records : instance.getRecords() ) {
                // keySet and values of the same unmodified HashMap iterate in matching order, so
                // column i pairs with value i.
                List<String> column = new ArrayList<String>(records.keySet());
                List<String> objectValuesList = new ArrayList<String>(records.values());
                if(doesRecordAlreadyExist(db, SQLHelperUtils.escapeSQLIdentifier(instance.getObjectName()), records.get("Id"))) {
                    sqlQuery = builder.updateRow(instance.getObjectName(), column, objectValuesList);
                } else {
                    sqlQuery = builder.insertRow(instance.getObjectName(), column, objectValuesList);
                }
                // The builder may return an empty query, and then nothing is executed for that
                // record.
                if(!sqlQuery.isEmpty()) {
                    db.execSQL(sqlQuery);
                }
             }
            // Deletions run after all upserts for the instance, so an Id that is in both the
            // records and the delete list ends up removed.
            deleteInstancesRecords(db, SQLHelperUtils.escapeSQLIdentifier(instance.getObjectName()), instance.getDelete());
        }
    }


    /*
    Checks whether a record already exists on a table
     */
    public boolean doesRecordAlreadyExist(SQLiteDatabase db, String tableName, String recordId)  {
        // Select All Query
        boolean recordExists = true;
        // The table name is concatenated because identifiers cannot be bound, and callers pass it
        // already escaped; the id is a bound argument, and String.valueOf turns a null id into the
        // text "null".
        String selectQuery = "SELECT * FROM " + tableName + " WHERE Id = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(recordId) });
        try
        {
            // Any count above zero means the record exists, so duplicate rows with one Id still
            // give true.
            if(cursor.getCount() <= 0)
            {
                recordExists = false;
            }
        }
        finally
        {
            cursor.close();
        }
        return recordExists;
    }

    /*
    Deletes instances that needs to be removed from the database
     */
    public void deleteInstancesRecords(SQLiteDatabase db, String tableName, List<String> delete_list)  {
        // One DELETE per id; an empty list deletes nothing, and an id absent from the table
        // changes nothing.
        for(String recordId : delete_list) {

            String deleteSql= "DELETE FROM " + tableName + " WHERE Id = ?;" ;
            db.execSQL(deleteSql, new Object[] { String.valueOf(recordId) });
        }
    }

    /**
     * Removes all metadata tables, leaving the metadata database empty
     */
    public void clearMetadataDatabase(SQLiteDatabase database) {
        // Only proceeds when the database file is on disk.
        if (isDatabaseExists(database)) {
            Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            // Names are collected first and dropped only after the cursor is closed, so the drops
            // do not change sqlite_master while it is being read.
            List<String> tables = new ArrayList<String>();
            try {
                while (c.moveToNext())
                {
                    String table = c.getString(0);
                    // android_metadata is the table Android keeps for the locale; it is skipped so
                    // only data tables are dropped.
                    if(!"android_metadata".equals(table))
                    {
                        tables.add(table);
                    }
                }
            }
            finally {
                c.close();
            }
            for(String table: tables)
            {
                database.execSQL(new QueryBuilder().dropTableQuery(table));
            }
        }
    }

    /*
    Execute the query specified
     */
    public Cursor executeQuery(SQLiteDatabase db, String tableName, String[] selectedColumns,
                               String selectionParams, String[] selectionArgs) {

        // No grouping, having or ordering is applied; the caller must close the returned cursor.
        return db.query(tableName, selectedColumns, selectionParams, selectionArgs, null, null, null);
    }

    /**
     * Opens its own writable database; each drop is tried separately, so a failure is logged and
     * the rest still run, and a null list does nothing.
     */
    public void dropObjectsTables(List<String> objects) {
        SQLiteDatabase db = getWritableDatabase();
        if(objects != null) {
            for(String object : objects) {
                try {
                    db.execSQL("DROP TABLE IF EXISTS " + SQLHelperUtils.escapeSQLIdentifier(object));
                } catch (SQLException e) {
                    TaroLoggerManager.getLogger().logException(TAG, e);
                }
            }
        }
    }

     /*
    Execute the query specified
     */
    public Cursor executeQuery(SQLiteDatabase db, String tableName, String[] columns,
                               String[] filterParams, String[] filterArgs) {
        // Without filter params the selection stays null and every row is selected; filterArgs
        // fill the placeholders of the generated selection.
        String selectionParams = null;
        if(filterParams != null) {
            selectionParams = QueryBuilder.generateQuerySelectionParams(filterParams);
        }
        return executeQuery(db, tableName, columns, selectionParams, filterArgs);

    }

    /**
     * Gives false for a null name or a null or closed database; otherwise counts matching table
     * entries in sqlite_master.
     */
    public boolean isTableExists(SQLiteDatabase database, String tableName) {
        boolean isExists = false;

        if (tableName != null && database != null && database.isOpen()) {
            Cursor cursor = database.rawQuery(
                    "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
                    new String[] { "table", tableName });
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                cursor.close();
                isExists = (count > 0);
            }
        }

        return isExists;
    }

    /**
     * Checks the file behind the given database, not whether it holds any tables.
     */
    private boolean isDatabaseExists(SQLiteDatabase db) {
        File dbFile = new File(db.getPath());
        return dbFile.exists();
    }

    /**
     * Creates tables only for metadata whose object name has no table yet; existing tables keep
     * their columns as they are.
     */
    private void addNewTables(SQLiteDatabase db) {
        for(Metadata metadata: sMetadata) {
            if(!isTableExists(db,metadata.getObjectName())){
                QueryBuilder builder = new QueryBuilder(metadata);
                builder.createTable(db);
            }

        }
    }
}
