/*
 * Defines the instances table in instances.db; query, insert, update and delete come unchanged
 * from the shared helper.
 */
package org.raltalor.collect.android.database.SQLhelpers;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

import org.raltalor.collect.android.database.contracts.InstanceContract;

/**
 * The instances table. The instance files are left to the caller.
 */
public class InstanceSQLiteHelper extends ODKSQLiteHelper {

    public InstanceSQLiteHelper(Context context) {
        super(context, "instances.db", InstanceContract.InstanceColumns.CONTENT_URI);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each row needs a file path, a form id and a status; the other columns may be null.
        db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY, displayName TEXT, "
                + "instanceFilePath TEXT NOT NULL, jrFormId TEXT NOT NULL, status TEXT NOT NULL);");
    }
}
