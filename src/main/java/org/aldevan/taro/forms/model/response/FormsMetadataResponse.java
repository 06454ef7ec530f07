/*
 * Top-level Gson response, whose "metaData" object is read into FormsMetadata.
 */
package org.aldevan.taro.forms.model.response;

import com.google.gson.annotations.SerializedName;

public class FormsMetadataResponse {

    @SerializedName("metaData")
    private FormsMetadata mFormsMetadata;

    public FormsMetadata getFormsMetadata() {
        return mFormsMetadata;
    }
}
