/*
 * Gson-mapped question metadata, filled from the JSON keys named in each SerializedName annotation
 * and exposed through plain getters. Values stay raw here: validation, validation flags and
 * operation type are strings. A missing number reads as 0 and a missing boolean as false.
 */
package org.aldevan.taro.forms.model.response;

import com.google.gson.annotations.SerializedName;

/**
 * Represent a question with meta data
 */
public class Question {

    @SerializedName("position")
    private int mPosition;

    @SerializedName("questionId")
    private String mQuestionID;

    @SerializedName("sectionPosition")
    private int mSectionPosition;

    @SerializedName("name")
    private String mQuestionName;

    @SerializedName("print")
    private boolean mPrint;

    /**
     * The regex arrives here and its flags under a separate "validationFlags" key. Either one may
     * be null on its own.
     */
    @SerializedName("validation")
    private String mValidation;

    @SerializedName("validationFlags")
    private String mValidationFlags;

    @SerializedName("cascadingSelectId")
    private String mCascadingSelectId;

    @SerializedName("hidden")
    private boolean mHidden;

    @SerializedName("javascript")
    private String mJavaScript;

    /**
     * Kept as the raw JSON string; it is not turned into the OperationType enum here.
     */
    @SerializedName("operationType")
    private String mOperationType;

    public int getPosition() {
        return mPosition;
    }

    public String getQuestionID() {
        return mQuestionID;
    }

    public int getSectionPosition() {
        return mSectionPosition;
    }

    public String getQuestionName() {
        return mQuestionName;
    }

    public boolean isPrint() {
        return mPrint;
    }

    /**
     * Returns the same field as isPrint.
     */
    public boolean getPrint() {
        return mPrint;
    }

    public String getValidation() {
        return mValidation;
    }

    public String getValidationFlags() {
        return mValidationFlags;
    }

    public String getCascadingSelectId() {
        return mCascadingSelectId;
    }

    public boolean getHidden() {
        return mHidden;
    }

    public String getJavaScript() {
        return mJavaScript;
    }

    public String getOperationType() {
        return mOperationType;
    }
}
