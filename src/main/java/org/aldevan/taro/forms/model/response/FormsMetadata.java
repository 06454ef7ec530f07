/*
 * Gson target that reads the "surveyVersions" JSON array into FormVersion objects; the list is
 * null when the key is absent.
 */
package org.aldevan.taro.forms.model.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Form versions meta data
 */
public class FormsMetadata {

    @SerializedName("surveyVersions")
    private List<FormVersion> mFormVersions;

    public List<FormVersion> getFormVersions() {
        return mFormVersions;
    }
}
