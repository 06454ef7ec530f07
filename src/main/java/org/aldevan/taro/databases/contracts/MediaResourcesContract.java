package org.aldevan.taro.databases.contracts;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Uses its own mediaResources authority, unlike the other contracts here, which share
 * jobTemplates.
 */
public final class MediaResourcesContract {

    private MediaResourcesContract() {
    }

    public static final String AUTHORITY = "org.aldevan.taro.databases.mediaResources";

    public static final class ContentMetaData {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/media_resources");
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.odk.instance";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.odk.instance";
    }

    /**
     * CONTENT_TYPE here is a column name and is separate from ContentMetaData.CONTENT_TYPE, the
     * MIME type.
     */
    public static final class MediaResourcesColumns implements BaseColumns {
        private MediaResourcesColumns() {
        }

        /**
         * The foreign key for the TaskTemplate these resources are associated with.
         * Type: TEXT
         */
        public static final String TASK_TEMPLATE_ID = "task_template_ID";

        /**
         * The ID of the resources. Stored.
         * Type: TEXT
         */
        public static final String RESOURCE_ID = "resourceID";

        /**
         * The version of the resources.
         * Stored.
         * Type: INTEGER
         */
        public static final String RESOURCE_VERSION = "resourceVersion";

        /**
         * The title of the resources.
         * Type: TEXT
         */
        public static final String RESOURCE_TITLE = "resourceTitle";

        /**
         * The path to the resources, in text.
         * Type: TEXT
         */
        public static final String RESOURCE_PATH = "resourcePath";

        /**
         * The name of the type that has the data held by the resources.
         * Type: TEXT
         */
        public static final String CONTENT_TYPE = "content_type";

    }
}
