/*
 * Holds the content URI for the field_info_view path under the shared jobTemplates authority; the
 * class cannot be instantiated.
 */
package org.aldevan.taro.databases.contracts;

import android.net.Uri;

public final class FieldInfoViewContract {

    private FieldInfoViewContract() {
    }

    public static final String AUTHORITY = "org.aldevan.taro.databases.jobTemplates";

    public static final class ContentMetaData {

        public static final Uri FIELD_INFO_VIEW_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/field_info_view");

    }

}
