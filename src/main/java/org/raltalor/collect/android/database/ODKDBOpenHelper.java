/*
 * Keeps one forms helper and one instances helper for the whole process. getInstance creates them
 * lazily under a lock, so concurrent first calls share one object, and both helpers take the
 * application object as context.
 */
package org.raltalor.collect.android.database;

import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.database.SQLhelpers.FormsSQLiteHelper;
import org.raltalor.collect.android.database.SQLhelpers.InstanceSQLiteHelper;

/**
 * Holds the form engine's database helpers. Created on first use, which must come after the
 * application has set its paths and security up. Closed helpers reopen when used again.
 */
public class ODKDBOpenHelper {

    private static ODKDBOpenHelper sInstance;

    private final FormsSQLiteHelper mFormsSQLiteHelper;
    private final InstanceSQLiteHelper mInstanceSQLiteHelper;

    private ODKDBOpenHelper() {
        // Collect.getInstance() must already be set; the helpers are built once and kept for the
        // life of the process.
        mFormsSQLiteHelper = new FormsSQLiteHelper(Collect.getInstance());
        mInstanceSQLiteHelper = new InstanceSQLiteHelper(Collect.getInstance());
    }

    public static synchronized ODKDBOpenHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ODKDBOpenHelper();
        }
        return sInstance;
    }

    /**
     * Closes both helpers; getInstance keeps returning the same objects afterwards.
     */
    public void closeDatabases() {
        mFormsSQLiteHelper.close();
        mInstanceSQLiteHelper.close();
    }

    public FormsSQLiteHelper getFormsSQLiteHelper() {
        return mFormsSQLiteHelper;
    }

    public InstanceSQLiteHelper getInstanceSQLiteHelper() {
        return mInstanceSQLiteHelper;
    }
}
