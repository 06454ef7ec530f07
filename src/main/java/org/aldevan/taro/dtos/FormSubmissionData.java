/*
 * Carries one completed form to upload as a value that cannot change after construction: the
 * instance id, the path of its XML file and the URI of its instance row. The id is boxed, so it
 * can be null.
 */
package org.aldevan.taro.dtos;

import android.net.Uri;

/**
 * A completed form instance to upload: its id, its XML file and the URI of its instance row.
 */
public final class FormSubmissionData {

    private final Long mFormInstanceId;
    private final String mFormInstanceFilePath;
    private final Uri mToUpdate;

    public FormSubmissionData(Long formInstanceId, String formInstanceFilePath, Uri toUpdate) {
        mFormInstanceId = formInstanceId;
        mFormInstanceFilePath = formInstanceFilePath;
        mToUpdate = toUpdate;
    }

    public Long getFormInstanceId() {
        return mFormInstanceId;
    }

    public String getFormInstanceFilePath() {
        return mFormInstanceFilePath;
    }

    public Uri getToUpdate() {
        return mToUpdate;
    }
}
