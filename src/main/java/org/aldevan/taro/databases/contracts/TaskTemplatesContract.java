/*
 * Describes the task_templates table under the jobTemplates authority. It gives the table's URI
 * and MIME types, and the column names for the template id, name, parent job, position, type and
 * form details.
 */
package org.aldevan.taro.databases.contracts;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class TaskTemplatesContract {

    private TaskTemplatesContract() {
    }

    public static final String AUTHORITY = "org.aldevan.taro.databases.jobTemplates";

    public static final class ContentMetaData {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/task_templates");
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.odk.instance";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.odk.instance";
    }

    public static final class TaskTemplateColumns implements BaseColumns {
        private TaskTemplateColumns() {}

        /**
         * This "id" column is separate from the _id column inherited from BaseColumns.
         */
        public static final String ID = "id";
        public static final String NAME = "name";

		/**
		 * The JobTemplate id this TaskTemplate is a part of
		 * Type: INTEGER
		 */
        public static final String JOB_ID = "job_id";
        public static final String POSITION = "position";
        /**
         * The Java name OBJECT_ID maps to the column name "oid", so queries must use the constant
         * rather than the field name.
         */
        public static final String OBJECT_ID = "oid";
        public static final String TYPE = "type";

        /**
         * The form id, version, title and instructions columns describe the form that this
         * template uses.
         */
        public static final String FORM_ID = "form_id";
        public static final String FORM_VERSION = "form_version";
        public static final String FORM_TITLE = "form_title";
        public static final String INSTRUCTIONS = "instructions";
    }

}
