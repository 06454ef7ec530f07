package org.aldevan.taro.databases.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the hierarchy_level table; each row is one level of a hierarchy and belongs to both
 * a hierarchy info row and a job.
 */
public final class HierarchyLevelContract {
    
    private HierarchyLevelContract() {
    }
    
    public static final String AUTHORITY = "org.aldevan.taro.databases.jobTemplates";
    /**
     * Separator for the field lists stored in LIST_FIELDS and DETAIL_FIELDS, for example
     * "Name,Phone".
     */
    public static final String FIELDS_SEPARATOR = ",";
    
    public static final class ContentMetaData {
        
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + "hierarchy_level");
        
    }

    /**
     * The constant names differ from the column names: PARENT_FIELD maps to "field" and PARENT_ID
     * to "parent".
     */
    public static final class Columns implements BaseColumns {

        /**
         * A foreign key to the hierarchy info table.
         *
         * Type: INTEGER
         */
        public static final String HIERARCHY_INFO_ID = "hierarchy_info_id";

        /**
         * A foreign key to the job table.
         *
         * Type: INTEGER
         */
        public static final String JOB_ID = "job_id";
        
        /**
         * The object that the hierarchy level represents
         *
         * Type: TEXT
         */
        public static final String OBJECT_ID = "object_id";

        /**
         * The name of the object that the hierarchy level represents
         *
         * Type: TEXT
         */
        public static final String OBJECT_NAME = "object_name";

        /**
         * The field used to extract the parent of this hierarchy level
         *
         * Type: TEXT
         */
        public static final String PARENT_FIELD = "field";

        /**
         * The ID of the parent object
         *
         * Type: TEXT
         */
        public static final String PARENT_ID = "parent";

        /**
         * Fields shown in the list view, joined with FIELDS_SEPARATOR.
         */
        public static final String LIST_FIELDS = "list_fields";

        /**
         * Fields shown in the detail view, joined with FIELDS_SEPARATOR.
         */
        public static final String DETAIL_FIELDS = "detail_fields";

        public static final String BARCODE_FIELD = "barcode_field";

        public static final String ALLOW_MULTIPLE_RECORDS = "allow_multiple_records";

        public static final String LABEL = "label";
        
        /**
         * The record filters are used to check whether a particular record meets
         * certain conditions for being displayed. If all filters provided are met,
         * then the record will be displayed.
         *
         * Field * {Operator * Value}: Represents the condition for matching records
         *
         * example:
         * "{country{=*US}},{city{!=*RI}},{zipcode{<=*2000}}"
         *
         * Meaning: Fetch record IF
         *  the value of field "country" IS EQUAL TO "US" AND
         *  the value of field "city" IS NOT EQUAL TO "RI" AND
         *  the value of field "zipcode" IS LESS THAN OR EQUAL TO 2000
         */
        public static final String RECORD_FILTERS = "record_filters";
    }
}
