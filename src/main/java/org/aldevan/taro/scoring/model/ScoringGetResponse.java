/*
 * Wraps the scoring response: Gson maps its "scoring" array onto a list of FormVersion entries.
 */
package org.aldevan.taro.scoring.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ScoringGetResponse {

    @SerializedName("scoring")
    private List<FormVersion> mFormVersions;

    public List<FormVersion> getFormVersions() {
        return mFormVersions;
    }
}
