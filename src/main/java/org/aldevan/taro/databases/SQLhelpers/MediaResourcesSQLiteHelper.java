/*
 * Keeps the media resources table in its own database and serves content-provider style query,
 * insert, update and delete calls against it. Each call matches its URI through the static
 * UriMatcher, and the matched code picks the SQL to run; URIs it does not know raise
 * IllegalArgumentException. Queries go through a SQLiteQueryBuilder with a projection map, and
 * row-id URIs add an _id condition through getWhereClause. Version changes run through onUpgrade,
 * which moves version 1 to 2 by adding content_type, or through onDowngrade.
 */
package org.aldevan.taro.databases.SQLhelpers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.UriMatcher;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteQueryBuilder;

import org.aldevan.taro.databases.DatabaseUpgrade;
import org.aldevan.taro.databases.contracts.MediaResourcesContract;
import org.aldevan.taro.databases.contracts.TaroWorksModelContractUtils;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.utilities.DatabaseUtils;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.database.TableCreator;
import org.syterio.taro.commons.database.TaroSQLiteOpenHelper;

/**
 * This is a helper class to insert, manage, and get database cursor to the MediaResources table.
 */
public class MediaResourcesSQLiteHelper extends TaroSQLiteOpenHelper {
    public static final String DATABASE_NAME = "media_resources.db";

    private static final String TAG = MediaResourcesSQLiteHelper.class.getSimpleName();
    /**
     * The leading and trailing spaces let the table name be appended directly.
     */
    private static final String DROP_TABLE_IF_EXISTS = " DROP TABLE IF EXISTS ";
    private static final String MEDIA_RESOURCES_TABLE_NAME = "media_resources";
    private static final String AND_STRING = " AND ";
    private static final String UNKNOWN_URI = "Unknown URI ";
    /**
     * These are the codes returned by sUriMatcher.match. A URI with no registered pattern gives
     * UriMatcher.NO_MATCH and falls to the default of each switch.
     */
    private static final int MEDIA_RESOURCES = 1;
    private static final int MEDIA_RESOURCES_ID = 2;

    //Increment this when the design of the database changes.
    private static final int DATABASE_VERSION = 2;

    private static UriMatcher sUriMatcher;
    private static HashMap<String, String> sMediaResourcesProjectionMap;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Only URIs with this authority and the path media_resources are registered, and they
        // match as MEDIA_RESOURCES.
        sUriMatcher.addURI("org.aldevan.taro.databases.mediaResources", MEDIA_RESOURCES_TABLE_NAME, MEDIA_RESOURCES);

        // Each column maps to itself, so the query builder passes these seven names through
        // unchanged.
        sMediaResourcesProjectionMap = new HashMap<>();
        sMediaResourcesProjectionMap.put("_id", "_id");
        sMediaResourcesProjectionMap.put("resourceID", "resourceID");
        sMediaResourcesProjectionMap.put("resourceVersion", "resourceVersion");
        sMediaResourcesProjectionMap.put("resourceTitle", "resourceTitle");
        sMediaResourcesProjectionMap.put("resourcePath", "resourcePath");
        sMediaResourcesProjectionMap.put("task_template_ID", "task_template_ID");
        sMediaResourcesProjectionMap.put("content_type", "content_type");

    }

    public MediaResourcesSQLiteHelper(Context context) {
        // Wrapping the context redirects getDatabasePath to DatabaseUtils.getTaroDatabasePath, so
        // the database file lives where that utility says rather than in the default directory.
        super(new ContextWrapper(context) {
            @Override
            public File getDatabasePath(String name) {
                return new File(DatabaseUtils.getTaroDatabasePath(context, name));
            }
        }, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        DatabaseUpgrade.createMediaResourcesTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            TaroLoggerManager.getLogger().logAction(TAG, "Upgrading " + MEDIA_RESOURCES_TABLE_NAME + " database from version " + oldVersion + " to " + newVersion);
            boolean success = true;
            // One transaction spans the upgrade. It is marked successful only when success stays
            // true; otherwise endTransaction rolls back the step's changes, including its
            // setVersion.
            sqLiteDatabase.beginTransaction();
            switch (oldVersion) {
                case 1:
                    // upgradeToVersion2 returns false on SQLiteException instead of throwing,
                    // which sends control to the failure branch below.
                    success = upgradeToVersion2(sqLiteDatabase);
                    break;
                default:
                    TaroLoggerManager.getLogger().logAction(TAG, "Unknown version " + oldVersion + ". Creating new " + MEDIA_RESOURCES_TABLE_NAME + " database.");
                    // For any old version other than 1 the table is dropped. This branch leaves
                    // success true, so the drop commits.
                    sqLiteDatabase.execSQL(DROP_TABLE_IF_EXISTS + MEDIA_RESOURCES_TABLE_NAME);
                    break;
            }

            if (success) {
                sqLiteDatabase.setTransactionSuccessful();
                TaroLoggerManager.getLogger().logAction(TAG, "Upgrading " + MEDIA_RESOURCES_TABLE_NAME + " database completed with success.");
            } else {
                TaroLoggerManager.getLogger().logAction(TAG, "Upgrading " + MEDIA_RESOURCES_TABLE_NAME + " database from version " + oldVersion + " to " + newVersion + " failed.");
            }
            sqLiteDatabase.endTransaction();
        } else if (newVersion < oldVersion) {
            onDowngrade(sqLiteDatabase, oldVersion, newVersion);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, final int newVersion) {
        TaroLoggerManager.getLogger().logAction(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion);
        try {
            // Both failure types are logged and rethrown as TaroException.
            downgradeWithTransaction(db, newVersion, new TableCreator() {
                @Override
                public void create(SQLiteDatabase database) {
                    DatabaseUpgrade.createMediaResourcesTable(database);
                }
            }, MEDIA_RESOURCES_TABLE_NAME, TaroWorksModelContractUtils
                    .allColumnsFromContractAsArray(MediaResourcesContract.MediaResourcesColumns.class));

        } catch (IllegalAccessException e) {
            TaroLoggerManager.getLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
            throw new TaroException(e);
        } catch (SQLiteException e) {
            TaroLoggerManager.getLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
            throw new TaroException(e);
        }

        TaroLoggerManager.getLogger().logAction(TAG, "Downgrade finished.");
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();


        // Only the whole-table URI is served here. Anything else throws before the database is
        // opened.
        switch (sUriMatcher.match(uri)) {
            case MEDIA_RESOURCES:
                qb.setProjectionMap(sMediaResourcesProjectionMap);
                qb.setTables(MEDIA_RESOURCES_TABLE_NAME);

                SQLiteDatabase db = getWritableDatabase();
                c = qb.query(
                        db,            // The database to query
                        projection,    // The columns to return from the query
                        selection,     // The where clause
                        selectionArgs, // The values for the where clause
                        null,          // don't group the rows
                        null,          // don't filter by row groups
                        sortOrder      // The sort order
                );
                break;
            default:
                throw new IllegalArgumentException(UNKNOWN_URI + uri);
        }


        // c is assigned only in the matched case; every other URI throws before reaching this
        // return.
        return c;
    }

    public Uri insert(Uri uri, ContentValues initialValues) {

        switch (sUriMatcher.match(uri)) {
            case MEDIA_RESOURCES:
                String tableName = MEDIA_RESOURCES_TABLE_NAME;
                Uri contentUri = MediaResourcesContract.ContentMetaData.CONTENT_URI;
                ContentValues values;
                // Copying a non-null argument, or creating an empty set for null, means insert
                // always receives a ContentValues object.
                if (initialValues != null) {
                    values = new ContentValues(initialValues);
                } else {
                    values = new ContentValues();
                }

                SQLiteDatabase db = getWritableDatabase();
                // insert returns the new row id, or -1 when the row is not written.
                long rowId = db.insert(tableName, null, values);

                // If the insert succeeded, the row ID exists.
                if (rowId > 0) {
                    // Creates a URI with the new row ID appended to it.
                    contentUri = ContentUris.withAppendedId(contentUri, rowId);
                    // Example: a rowId of 12 yields CONTENT_URI with /12 appended.
                    return contentUri;
                }

                // If the insert didn't succeed, then the rowID is <= 0. Throws an exception.
                throw new SQLException("Failed to insert row into " + uri);
            default:
                throw new IllegalArgumentException(UNKNOWN_URI + uri);
        }
    }

    public void bulkInsert(Uri uri, ContentValues[] values) {
        // Rows are inserted one by one with no shared transaction. If one insert throws, the rows
        // before it stay and the rest are skipped. A null array throws NullPointerException on
        // values.length.
        int numOfValues = values.length;
        for (int i = 0; i < numOfValues; i++) {
            insert(uri, values[i]);
        }
    }

    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case MEDIA_RESOURCES:
                // A null where deletes every row of the table. count is the number of rows
                // removed.
                count = db.delete(MEDIA_RESOURCES_TABLE_NAME, where, whereArgs);
                break;

            case MEDIA_RESOURCES_ID:
                // If there were other selection statements, they would be included
                String modelId = uri.getPathSegments().get(1);


                count = db.delete(MEDIA_RESOURCES_TABLE_NAME,
                        getWhereClause(where, modelId), whereArgs);
                break;

            default:
                throw new IllegalArgumentException(UNKNOWN_URI + uri);
        }

        return count;
    }

    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

        SQLiteDatabase db = getWritableDatabase();
        int count;

        switch (sUriMatcher.match(uri)) {
            case MEDIA_RESOURCES:
                // count is the number of rows changed. With a null where, every row gets the new
                // values.
                count = db.update(MEDIA_RESOURCES_TABLE_NAME, values,
                        where,
                        whereArgs);
                break;
            case MEDIA_RESOURCES_ID:
                String modelId = uri.getPathSegments().get(1);

                count = db.update(MEDIA_RESOURCES_TABLE_NAME, values,
                        getWhereClause(where, modelId), whereArgs);
                break;
            default:
                throw new IllegalArgumentException(UNKNOWN_URI + uri);
        }

        return count;

    }

    /**
     * Combines the row id with the caller's filter. For example, modelId "5" and where
     * "content_type=?" give "_id=5 AND (content_type=?)", while an empty or null where gives just
     * "_id=5". The parentheses keep an OR in where from escaping the id condition.
     */
    private String getWhereClause(String where, String modelId) {
        return "_id=" + modelId
                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");

    }

    /**
     * Adds the content_type column and stamps version 2. It returns false on SQLiteException so
     * that onUpgrade leaves the transaction unsuccessful instead of throwing.
     */
    private boolean upgradeToVersion2(SQLiteDatabase database) {
        TaroLoggerManager.getLogger().warn(TAG, "Upgrading " + MEDIA_RESOURCES_TABLE_NAME + " database to version 2.");
        boolean success = false;
        try {
            // Create new columns

            DatabaseUpgrade.addColumn(database, MEDIA_RESOURCES_TABLE_NAME, "content_type");

            success = true;
            database.setVersion(2);
        } catch (SQLiteException ex) {
            TaroLoggerManager.getLogger().error(TAG, "{}: {}", "Error executing SQL: {}", ex);
        }

        return success;
    }
}
