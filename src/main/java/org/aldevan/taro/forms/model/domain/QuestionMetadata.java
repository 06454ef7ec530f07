/*
 * Immutable metadata for one question, created only through the nested Builder. It holds ids, the
 * question and section positions, name, print and hidden flags, an optional regex validation, a
 * cascading select id, JavaScript and an operation type. Each Builder setter returns the builder
 * so calls can be chained. build copies the builder's current values into a new instance, so later
 * setter calls do not change objects that were already built. Any field that was never set keeps
 * its Java default of null, 0 or false.
 */
package org.aldevan.taro.forms.model.domain;

/**
 * Represents a form question
 * metadata entity
 */
public final class QuestionMetadata {

    /**
     * Kind of operation stored for each question; getOperationType returns null when the builder
     * never set one.
     */
    public enum OperationType {
        Validation,
        Calculation
    }

    private final String mId;
    private final int mSectionPosition;
    private final int mPosition;
    private final String mName;
    private final boolean mPrint;
    private final QuestionValidation mValidation;
    private final String mCascadingSelectId;
    private final boolean mHidden;
    private final String mJavaScript;
    private final OperationType mOperationType;

    /**
     * Private, so Builder.build is the only way to create an instance.
     */
    private QuestionMetadata(Builder builder) {
        mId = builder.mId;
        mSectionPosition = builder.mSectionPosition;
        mPosition = builder.mPosition;
        mName = builder.mName;
        mPrint = builder.mPrint;
        mValidation = builder.mValidation;
        mCascadingSelectId = builder.mCascadingSelectId;
        mHidden = builder.mHidden;
        mJavaScript = builder.mJavaScript;
        mOperationType = builder.mOperationType;
    }

    public String getId() {
        return mId;
    }

    public int getSectionPosition() {
        return mSectionPosition;
    }

    public int getPosition() {
        return mPosition;
    }

    public String getName() {
        return mName;
    }

    public boolean isPrint() {
        return mPrint;
    }

    public QuestionValidation getValidation() {
        return mValidation;
    }

    /**
     * True only when a validation object exists and its regex is non-empty. Flags alone do not
     * count, so QuestionValidation(null, "i") gives false.
     */
    public boolean hasValidation() {
        return mValidation != null && mValidation.notEmpty();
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

    public OperationType getOperationType() {
        return mOperationType;
    }

    /**
     * Mutable and not thread-safe. A single Builder can be reused, and each build takes a snapshot
     * of its fields at that moment.
     */
    public static class Builder {

        private String mId;
        private int mSectionPosition;
        private int mPosition;
        private String mName;
        private boolean mPrint;
        private QuestionValidation mValidation;
        private String mCascadingSelectId;
        private boolean mHidden;
        private String mJavaScript;
        private OperationType mOperationType;

        public Builder setId(String id) {
            mId = id;
            return this;
        }

        public Builder setSectionPosition(int sectionPosition) {
            mSectionPosition = sectionPosition;
            return this;
        }

        public Builder setPosition(int position) {
            mPosition = position;
            return this;
        }

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setPrint(boolean print) {
            mPrint = print;
            return this;
        }

        public Builder setValidation(QuestionValidation validation) {
            mValidation = validation;
            return this;
        }

        public Builder setCascadingSelectId(String cascadingSelectId) {
            mCascadingSelectId = cascadingSelectId;
            return this;
        }

        public Builder setHidden(boolean hidden) {
            mHidden = hidden;
            return this;
        }

        public Builder setJavaScript(String javaScript) {
            mJavaScript = javaScript;
            return this;
        }

        public Builder setOperationType(OperationType operationType) {
            mOperationType = operationType;
            return this;
        }

        /**
         * Each call returns a new instance, so two calls give equal-valued but distinct objects.
         */
        public QuestionMetadata build() {
            return new QuestionMetadata(this);
        }
    }
}
