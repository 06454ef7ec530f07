/*
 * Holds a scored question as parsed by Gson; ScoringLogic matches it to a form question first by
 * name, then by sectionPosition and position.
 */
package org.aldevan.taro.scoring.model;

import com.google.gson.annotations.SerializedName;

public class Question {

    @SerializedName("id")
    private String mQuestionID;

    @SerializedName("name")
    private String mQuestionName;

    /**
     * Compared directly with FormQuestion.Index values, which are local indexes plus one, so both
     * positions are one-based: the first section's second question is section 1, position 2.
     */
    @SerializedName("sectionPosition")
    private int mSectionPosition;

    @SerializedName("position")
    private int mPosition;

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }

    public String getQuestionID() {
        return mQuestionID;
    }

    public void setQuestionID(String questionID) {
        this.mQuestionID = questionID;
    }

    public int getSectionPosition() {
        return mSectionPosition;
    }

    public void setSectionPosition(int sectionPosition) {
        this.mSectionPosition = sectionPosition;
    }

    public String getQuestionName() {
        return mQuestionName;
    }

    public void setQuestionName(String questionName) {
        this.mQuestionName = questionName;
    }
}
