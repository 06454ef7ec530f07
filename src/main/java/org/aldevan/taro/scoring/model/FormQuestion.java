/*
 * Holds one form question as read from the form: its name, its chosen answers, and an Index of
 * one-based positions that ScoringLogic compares with a Question's sectionPosition and position.
 */
package org.aldevan.taro.scoring.model;

import java.util.List;

import org.javarosa.core.model.FormIndex;

public class FormQuestion {

    public static class Index {
        private int mQuestionIndex;
        private int mSectionIndex;

        /**
         * Adds one to each zero-based local index so that the values line up with one-based
         * positions; local index 0 becomes 1.
         */
        public Index(int questionIndex, int sectionIndex) {
            this.mQuestionIndex = questionIndex + 1;
            this.mSectionIndex = sectionIndex + 1;
        }

        public int getQuestionIndex() {
            return mQuestionIndex;
        }

        public int getSectionIndex() {
            return mSectionIndex;
        }
    }

    public static class Answer {
        private String mOptionName;
        private String mOptionID;

        public Answer(String optionName, String optionID) {
            this.mOptionName = optionName;
            this.mOptionID = optionID;
        }

        public String getOptionName() {
            return mOptionName;
        }

        public String getOptionID() {
            return mOptionID;
        }
    }

    private final Index mIndex;
    private final String mQuestionName;
    private final List<Answer> mAnswers;

    /**
     * Section comes from the outermost level of the FormIndex and question from the innermost,
     * found by following getNextLevel to its end. Example: outer local index 2 and inner 4 give
     * section 3, question 5.
     */
    public FormQuestion(String questionName, FormIndex index, List<Answer> answers) {
        FormIndex formIndexIterator = index;
        while(formIndexIterator.getNextLevel() != null) {
            formIndexIterator = formIndexIterator.getNextLevel();
        }
        this.mIndex = new Index(formIndexIterator.getLocalIndex(), index.getLocalIndex());
        this.mQuestionName = questionName;
        this.mAnswers = answers;
    }

    public String getQuestionName() {
        return mQuestionName;
    }

    public Index getIndex() {
        return mIndex;
    }

    public List<Answer> getAnswers() {
        return mAnswers;
    }

    /**
     * A null list marks an unanswered question; an empty list counts the same.
     */
    public boolean hasAnswers() {
        return mAnswers != null && !mAnswers.isEmpty();
    }

    public boolean hasMultiAnswers() {
        return mAnswers.size() > 1;
    }
}
