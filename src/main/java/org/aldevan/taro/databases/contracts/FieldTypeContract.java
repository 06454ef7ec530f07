/*
 * Holds only the content URI of field_type, the table whose row _id the field_type column of
 * field_info holds.
 */
package org.aldevan.taro.databases.contracts;

import android.net.Uri;

/**
 * Content URI for the field_type lookup table under the shared jobTemplates authority.
 */
public final class FieldTypeContract {

    private FieldTypeContract() {
    }

    public static final String AUTHORITY = "org.aldevan.taro.databases.jobTemplates";

    public static final class ContentMetaData {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/field_type");
    }

}
