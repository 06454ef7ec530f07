/*
 * Holds a named set of score values parsed by Gson. ScoringLogic sums the matching values into a
 * score and copies the caption, PPI flag and creation date into the group's ScoringResult.
 */
package org.aldevan.taro.scoring.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ScoringGroup {

    @SerializedName("id")
    private String mScoringGroupID;

    @SerializedName("caption")
    private String mCaption;

    @SerializedName("isPPI")
    private boolean mIsPPI;

    /**
     * Kept as a string; ScoringResult parses it with Joda's DateTime to order groups that share a
     * PPI flag, oldest first.
     */
    @SerializedName("createdDate")
    private String mCreatedDate;

    private String mFormVersionID;

    @SerializedName("scoreValues")
    private List<ScoreValue> mScoreValues;

    public String getScoringGroupID() {
        return mScoringGroupID;
    }

    public void setScoringGroupID(String scoringGroupID) {
        this.mScoringGroupID = scoringGroupID;
    }

    public String getCaption() {
        return mCaption;
    }

    public void setCaption(String caption) {
        this.mCaption = caption;
    }

    public boolean isPPI() {
        return mIsPPI;
    }

    public int getIsPPI() {
        return isPPI() ? 1 : 0;
    }

    /**
     * Only 1 sets the flag; any other integer, such as 2, clears it, and getIsPPI turns it back
     * into 1 or 0.
     */
    public void setIsPPI(int isPPI) {
        this.mIsPPI = isPPI == 1;
    }

    public String getCreatedDate() {
        return mCreatedDate;
    }

    public void setCreatedDate(String createdDate) {
        this.mCreatedDate = createdDate;
    }

    public String getFormVersionID() {
        return mFormVersionID;
    }

    public void setFormVersionID(String formVersionID) {
        this.mFormVersionID = formVersionID;
    }

    public List<ScoreValue> getScoreValues() {
        return mScoreValues;
    }

    public void setScoreValues(List<ScoreValue> scoreValues) {
        this.mScoreValues = scoreValues;
    }
}
