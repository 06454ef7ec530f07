/*
 * Groups the metadata of each question under one form version id. The question list must be
 * non-null, because every check calls methods on it.
 */
package org.aldevan.taro.forms.model.domain;

import java.util.List;

/**
 * Represents a form
 * version metadata entity
 */
public class FormVersionMetadata {

    private final String mFormVersionId;
    private final List<QuestionMetadata> mQuestionsMetadata;

    public FormVersionMetadata(String formVersionId, List<QuestionMetadata> questionMetadata) {
        mFormVersionId = formVersionId;
        mQuestionsMetadata = questionMetadata;
    }

    public boolean hasAnyMetadata() {
        return !mQuestionsMetadata.isEmpty();
    }

    /**
     * Returns true at the first question whose print flag is set, and false for an empty list.
     */
    public boolean printAnyQuestion() {
        if (hasAnyMetadata()) {
            for (QuestionMetadata questionMetadata : mQuestionsMetadata) {
                if (questionMetadata.isPrint())
                    return true;
            }
        }
        return false;
    }

    public String getFormVersionId() {
        return mFormVersionId;
    }

    public List<QuestionMetadata> getQuestionsMetadata() {
        return mQuestionsMetadata;
    }
}
