/*
 * Gson maps "surveyVersionId" to the id and "questions" to a list of Question. Keys missing from
 * the JSON leave the fields null.
 */
package org.aldevan.taro.forms.model.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Represent a form version
 */
public class FormVersion {

    @SerializedName("surveyVersionId")
    private String mFormVersionID;

    @SerializedName("questions")
    private List<Question> mQuestions;

    public String getFormVersionID() {
        return mFormVersionID;
    }

    public List<Question> getQuestions() {
        return mQuestions;
    }
}
