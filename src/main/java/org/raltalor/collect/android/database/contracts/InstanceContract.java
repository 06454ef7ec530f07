/*
 * Holds constants naming the instances content authority and table URI. The private constructors
 * keep both classes from being instantiated.
 */
package org.raltalor.collect.android.database.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The saved form instances: displayName, instanceFilePath, jrFormId and status ("incomplete",
 * "complete", "submissionFailed", "submitted").
 */
public final class InstanceContract {

    /**
     * FormLoaderTask compares a URI's authority with this value to tell an instance row from a
     * form row.
     */
    public static final String AUTHORITY = "org.raltalor.collect.android.provider.odk.instances";

    private InstanceContract() {
    }

    public static final class InstanceColumns implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/instances");

        private InstanceColumns() {
        }
    }
}
