/*
 * Holds the points awarded for one option within a scoring group. Gson fills id, value and the
 * nested option, while the group ID and option ID fields have no serialized names.
 */
package org.aldevan.taro.scoring.model;

import com.google.gson.annotations.SerializedName;

public class ScoreValue {

    @SerializedName("id")
    private String mScoringValueID;

    /**
     * Added to the group's score once per matching chosen answer; ScoringLogic reads it without
     * any range check.
     */
    @SerializedName("value")
    private int mValue;

    private String mScoringGroupID;

    private String mOptionID;

    @SerializedName("option")
    private Option mOption;

    public String getOptionID() {
        return mOptionID;
    }

    public void setOptionID(String optionID) {
        this.mOptionID = optionID;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        this.mValue = value;
    }

    public String getScoringValueID() {
        return mScoringValueID;
    }

    public void setScoringValueID(String scoringValueID) {
        this.mScoringValueID = scoringValueID;
    }

    public String getScoringGroupID() {
        return mScoringGroupID;
    }

    public void setScoringGroupID(String scoringGroupID) {
        this.mScoringGroupID = scoringGroupID;
    }

    public Option getOption() {
        return mOption;
    }

    public void setOption(Option option) {
        this.mOption = option;
    }
}
