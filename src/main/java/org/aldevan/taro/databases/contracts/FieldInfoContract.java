/*
 * Names the content URI and columns that code uses to query the field_info table through the
 * content provider.
 */
package org.aldevan.taro.databases.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the field_info table under the shared jobTemplates authority.
 */
public final class FieldInfoContract {

    private FieldInfoContract() {
    }

    /**
     * Repeated in each contract of this provider, and every copy must equal the authority the
     * provider is registered under.
     */
    public static final String AUTHORITY = "org.aldevan.taro.databases.jobTemplates";

    public static final class ContentMetaData {

        /**
         * Built once, when the nested class is loaded.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/field_info");
    }

    /**
     * Inherits _ID and _COUNT from BaseColumns besides the names below.
     */
    public static final class FieldInfoColumns implements BaseColumns {
        private FieldInfoColumns() {}

        public static final String OBJECT_NAME = "object_name";
        public static final String FIELD_NAME = "field_name";
        public static final String LABEL = "label";

        /**
         * The _id of the field's row in field_type.
         * Type: INTEGER
         */
        public static final String FIELD_TYPE = "field_type";
    }

}
