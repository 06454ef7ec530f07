/*
 * Holds one form version as parsed by Gson: its ID, whether printing is enabled, and its scoring
 * groups, the type that ScoringLogic scores against.
 */
package org.aldevan.taro.scoring.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FormVersion {

    @SerializedName("surveyVersionId")
    private String mFormVersionID;

    @SerializedName("isPrintingEnabled")
    private boolean mPrintingEnabled;

    @SerializedName("scoringGroups")
    private List<ScoringGroup> mScoringGroupList;

    /**
     * Builds a version with no scoring groups, so getScoringGroups returns null for it.
     */
    public static FormVersion forSave(String formVersionID, boolean printingEnabled) {
        return new FormVersion(formVersionID, printingEnabled, null);
    }

    public FormVersion(String formVersionID, boolean printingEnabled, List<ScoringGroup> scoringGroupList) {
        this.mFormVersionID = formVersionID;
        this.mPrintingEnabled = printingEnabled;
        this.mScoringGroupList = scoringGroupList;
    }

    public String getFormVersionID() {
        return mFormVersionID;
    }

    public List<ScoringGroup> getScoringGroups() {
        return mScoringGroupList;
    }

    public boolean isPrintingEnabled() {
        return mPrintingEnabled;
    }

    /**
     * Integer form of the printing flag: 1 when enabled, 0 otherwise.
     */
    public int getPrintingEnabled() {
        return isPrintingEnabled() ? 1 : 0;
    }
}
