/*
 * Holds the outcome of a dynamic operation. It counts as a success until any setError overload is
 * called, and it may carry the form index involved, a message and a numeric error id.
 */
package org.aldevan.taro.forms.logic.dynamic.js;

import org.javarosa.core.model.FormIndex;

public final class DynamicOpsResult {
    private final FormIndex mFormIndex;
    private boolean mFailure;
    private String mErrorMessage;
    /**
     * Zero means no id; hasErrorId relies on this, and the message-only setError resets the id to
     * zero.
     */
    private int mErrorId;

    public DynamicOpsResult(FormIndex formIndex) {
        mFormIndex = formIndex;
        // Starting with an empty message keeps hasErrorMessage false before any error is set.
        mErrorMessage = new String();
    }

    /**
     * Builds a success result with no form index, so hasFormIndex is false.
     */
    public static DynamicOpsResult forSuccess() {
        return new DynamicOpsResult(null);
    }

    public void setError(String message) {
        mErrorMessage = message;
        mErrorId = 0;
        mFailure = true;
    }

    public void setError(String message, int errorId) {
        mErrorMessage = message;
        mErrorId = errorId;
        mFailure = true;
    }

    public void setError() {
        mErrorMessage = new String();
        mErrorId = 0;
        mFailure = true;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public int getErrorId() {
        return mErrorId;
    }

    public boolean hasErrorId() {
        return mErrorId != 0;
    }

    public boolean hasErrorMessage() {
        return !mErrorMessage.isEmpty();
    }

    public boolean hasFormIndex() {
        return mFormIndex != null;
    }

    public boolean failure() {
        return mFailure;
    }

    public boolean success() {
        return !mFailure;
    }

    public FormIndex getFormIndex() {
        return mFormIndex;
    }
}
