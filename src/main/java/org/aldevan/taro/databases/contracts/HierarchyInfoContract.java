package org.aldevan.taro.databases.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the hierarchy_info table under the shared jobTemplates authority.
 */
public final class HierarchyInfoContract {
    
    private HierarchyInfoContract() {
    }
    
    public static final String AUTHORITY = "org.aldevan.taro.databases.jobTemplates";
    public static final String TABLE_NAME = "hierarchy_info";
    
    public static final class ContentMetaData {
        
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
        
    }
    
    /**
     * Inherits _ID and _COUNT from BaseColumns; the listed names are the table's own columns.
     */
    public static final class Columns implements BaseColumns {

        /**
         * A foreign key to the job table.
         *
         * Type: INTEGER
         */
        public static final String JOB_ID = "job_id";

        /**
         * The position of the {@link HierarchyLevelContract.Columns#PARENT_ID parent}
         * field.
         *
         * Type: INTEGER
         */
        public static final String POSITION = "position";

        /**
         * The name of the hierarchy
         * Type: TEXT
         */
        public static final String NAME = "name";
    }
}
