/*
 * Describes the task_activity table under the jobTemplates authority. ContentMetaData gives its
 * URI and its directory and item MIME types. TaskActivityColumns names its columns, which link
 * each row to a job activity and a task template and hold form details, dates and geolocations.
 */
package org.aldevan.taro.databases.contracts;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class TaskActivityContract {

    private TaskActivityContract() {
    }

    public static final String AUTHORITY = "org.aldevan.taro.databases.jobTemplates";

    public static final class ContentMetaData {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/task_activity");
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.odk.instance";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.odk.instance";
    }

    public static final class TaskActivityColumns implements BaseColumns {

        private TaskActivityColumns() {
        }

        /**
         * The foreign key for the JobActivity this TaskActivity is associated with.
         */
        public static final String JOB_ACTIVITY = "job_activity_id";

        /**
         * Holds the id of the task template that this activity was started from; the column after
         * it stores that template's type.
         */
        public static final String TASK_TEMPLATE = "task_template_id";

        public static final String TASK_TEMPLATE_TYPE = "task_template_type";
        
        /**
         * These columns hold the form instance, title and version recorded for the activity, and a
         * submission reference.
         */
        public static final String FORM_INSTANCE_ID = "form_instance_id";
        public static final String FORM_TITLE = "form_title";
        public static final String FORM_VERSION = "form_version";
        public static final String SUBMISSION = "submission";

        public static final String START_DATE = "start_date";
        public static final String END_DATE = "end_date";

        /**
         * The stop and start geolocation columns use the same names as in JobActivityContract.
         */
        public static final String STOP_GEO_LOCATION = "stop_geolocation";
        public static final String START_GEO_LOCATION = "start_geolocation";

    }
}
