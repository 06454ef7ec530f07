/*
 * Pairs a regular expression string with a separate flags string.
 */
package org.aldevan.taro.forms.model.domain;

/**
 * Represents a validation with
 * regex expression and possible
 * flags
 */
public class QuestionValidation {

    private final String mRegex;
    private final String mFlags;

    public QuestionValidation(String regex, String flags) {
        mRegex = regex;
        mFlags = flags;
    }

    public String getRegex() {
        return mRegex;
    }

    public String getFlags() {
        return mFlags;
    }

    /**
     * Only the regex is checked. A null or empty regex gives false whatever the flags hold.
     */
    public boolean notEmpty() {
        return mRegex != null && !mRegex.isEmpty();
    }
}
