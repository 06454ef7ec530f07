/*
 * Thin wrapper that deletes or updates instance rows through the ODK instance helper, addressing
 * rows only by URI.
 */
package org.aldevan.taro.dao;

import android.content.ContentValues;
import android.net.Uri;

import org.raltalor.collect.android.database.ODKDBOpenHelper;
import org.raltalor.collect.android.database.SQLhelpers.InstanceSQLiteHelper;

public class InstanceDao {

    private final InstanceSQLiteHelper mInstanceSQLiteHelper;

    public InstanceDao() {
        mInstanceSQLiteHelper = ODKDBOpenHelper.getInstance().getInstanceSQLiteHelper();
    }

    /**
     * No selection is passed, so the URI alone decides which rows are removed.
     */
    public void deleteInstanceFromDatabase(Uri toUpdate) {
        mInstanceSQLiteHelper.delete(toUpdate, null, null);
    }

    public void update(Uri toUpdate, ContentValues contentValues) {
        mInstanceSQLiteHelper.update(toUpdate, contentValues, null, null);
    }
}
