/*
 * Base data holder for one ranked performance entry. Gson fills it through the SerializedName
 * keys, or the subclass constructors set it. The fields are protected so that subclass equals
 * methods can read another instance's values directly.
 */
package org.aldevan.taro.model.performance;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PerformanceModel {

    @SerializedName("targetName")
    protected String mTargetName;

    @SerializedName("timePeriodEndDate")
    protected String mTimePeriodEndDate;

    /**
     * The JSON key is all lowercase, "timeframe", unlike the field name.
     */
    @SerializedName("timeframe")
    protected String mTimeFrame;

    @SerializedName("rankPosition")
    protected int mRankPosition;

    @SerializedName("jobTemplateId")
    protected String mJobTemplateId;

    @SerializedName("rank")
    protected List<Rank> mRank;

    /**
     * Package-private, so only classes in this package can call it. It stores the rank list
     * reference as given.
     */
    PerformanceModel(String targetName,
                     String timePeriodEndDate, String timeFrame,
                     int rankPosition, String jobTemplateId, List<Rank> rank) {
        this.mTargetName = targetName;
        this.mTimePeriodEndDate = timePeriodEndDate;
        this.mTimeFrame = timeFrame;
        this.mRankPosition = rankPosition;
        this.mJobTemplateId = jobTemplateId;
        this.mRank = rank;
    }

    public String getTargetName() {
        return mTargetName;
    }

    public String getTimePeriodEndDate() {
        return mTimePeriodEndDate;
    }

    public String getTimeFrame() {
        // Unlike the other getters, this one returns a "---" placeholder for null, while equals
        // and hashCode still see the raw null.
        return mTimeFrame == null ? "---" : mTimeFrame;
    }

    public int getRankPosition() {
        return mRankPosition;
    }

    public String getJobTemplateId() {
        return mJobTemplateId;
    }

    public List<Rank> getRank() {
        return mRank;
    }

    @Override
    public String toString() {
        // Returns only the target name, which may be null.
        return mTargetName;
    }
}
