/*
 * Holds constants naming the forms content authority and table URI. The private constructors keep
 * both classes from being instantiated.
 */
package org.raltalor.collect.android.database.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The downloaded forms: displayName, jrFormId, jrVersion, formFilePath, submissionUri,
 * base64RsaPublicKey, formMediaPath and jrcacheFilePath.
 */
public final class FormsContract {

    public static final String AUTHORITY = "org.raltalor.collect.android.provider.odk.forms";

    private FormsContract() {
    }

    public static final class FormsColumns implements BaseColumns {

        /**
         * FormLoaderTask queries this URI with a jrFormId selection to find the form that an
         * instance was made from.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/forms");

        private FormsColumns() {
        }
    }
}
