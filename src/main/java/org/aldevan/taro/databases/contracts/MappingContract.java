/*
 * Names the content URI and columns of the mapping table, each row pairing a record field with a
 * form question within one task template.
 */
package org.aldevan.taro.databases.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the mapping table (record fields mapped to form questions) under the shared
 * jobTemplates authority.
 */
public final class MappingContract {

    private MappingContract() {
    }

    /**
     * Shared with the other contracts; all must name the same authority for their URIs to reach
     * one provider.
     */
    public static final String AUTHORITY = "org.aldevan.taro.databases.jobTemplates";

    public static final class ContentMetaData {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/mapping");
    }

    /**
     * _ID and _COUNT come from BaseColumns, alongside the four names below.
     */
    public static final class MappingColumns implements BaseColumns {
        private MappingColumns() {}

        public static final String OBJECT_ID = "object_id";
        public static final String FIELD = "field";
        public static final String QUESTION = "question";

        /**
         * The task template id this mapping is a part of.
         */
        public static final String TASK_ID = "task_id";
    }

}
