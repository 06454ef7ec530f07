/*
 * Names the content URI and columns of job_activity_instances, where each row links a job, a
 * hierarchy id and a record's instance id with the record's object name.
 */
package org.aldevan.taro.databases.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for job_activity_instances (the records chosen in a job activity's hierarchy) under the
 * shared jobTemplates authority.
 */
public final class JobActivityInstancesContract {

    private JobActivityInstancesContract() {
    }

    /**
     * The same authority string as the other contracts; changing it in one contract alone would
     * send its URI to another provider.
     */
    public static final String AUTHORITY = "org.aldevan.taro.databases.jobTemplates";

    public static final class ContentMetaData {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/job_activity_instances");
    }

    /**
     * Besides these names, _ID and _COUNT come from BaseColumns.
     */
    public static final class JobActivityInstancesColumns implements BaseColumns {
        private JobActivityInstancesColumns() {}

        /**
         * Holds the job activity id.
         */
        public static final String JOB_ID = "job_id";
        public static final String HIERARCHY_ID = "hierarchy_id";
        public static final String INSTANCE_ID = "instance_id";
        public static final String OBJECT_NAME = "object_name";
    }

}
