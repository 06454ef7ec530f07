/*
 * Value object for a downloadable form. Equality and hashing cover all five fields, nulls
 * included, so it can key sets and maps.
 */
package org.raltalor.collect.android.logic;

import java.util.Arrays;

/**
 * A form to download: its name, where to get it from and which version it is.
 */
public class FormDetails {

    private final String mFormName;
    private final String mDownloadUrl;
    private final String mManifestUrl;
    private final String mFormId;
    private final String mFormVersion;

    public FormDetails(String formName, String downloadUrl, String manifestUrl, String formId, String formVersion) {
        mFormName = formName;
        mDownloadUrl = downloadUrl;
        mManifestUrl = manifestUrl;
        mFormId = formId;
        mFormVersion = formVersion;
    }

    @Override
    public boolean equals(Object o) {
        // Arrays.equals compares element by element with equals, so separate objects with the same
        // five strings are equal.
        return o instanceof FormDetails && Arrays.equals(values(), ((FormDetails) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    /**
     * The fields listed here decide both equality and hash code, so a new field must be added to
     * this array to take part in them.
     */
    private Object[] values() {
        return new Object[]{mFormName, mDownloadUrl, mManifestUrl, mFormId, mFormVersion};
    }
}
