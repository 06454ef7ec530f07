/*
 * Names the content URI and columns used to read job templates through the content provider.
 */
package org.aldevan.taro.databases.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for job_templates under the shared jobTemplates authority.
 */
public final class JobTemplatesContract {

    private JobTemplatesContract() {
    }

    /**
     * Must match the authority in the other contracts and the provider's registration.
     */
    public static final String AUTHORITY = "org.aldevan.taro.databases.jobTemplates";

    public static final class ContentMetaData {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/job_templates");
    }

    /**
     * Adds the name, instructions and status columns to the BaseColumns keys.
     */
    public static final class JobTemplateColumns implements BaseColumns {
        private JobTemplateColumns() {}

        /**
         * The "id" column is separate from BaseColumns._ID.
         */
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String INSTRUCTIONS = "instructions";
        public static final String STATUS = "status";
    }

}
