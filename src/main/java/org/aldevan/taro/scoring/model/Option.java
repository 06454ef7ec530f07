/*
 * Holds one answer option parsed by Gson from id, name and a nested question. ScoringLogic takes
 * the question name and positions from that nested question and matches chosen answers by
 * getOptionID.
 */
package org.aldevan.taro.scoring.model;

import com.google.gson.annotations.SerializedName;

public class Option {

    @SerializedName("id")
    private String mOptionID;

    @SerializedName("name")
    private String mName;

    private String mQuestionID;

    @SerializedName("question")
    private Question mQuestion;

    public String getOptionID() {
        return mOptionID;
    }

    public void setOptionID(String optionID) {
        this.mOptionID = optionID;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getQuestionID() {
        return mQuestionID;
    }

    public void setQuestionID(String questionID) {
        this.mQuestionID = questionID;
    }

    public Question getQuestion() {
        return mQuestion;
    }

    public void setQuestion(Question question) {
        this.mQuestion = question;
    }
}
