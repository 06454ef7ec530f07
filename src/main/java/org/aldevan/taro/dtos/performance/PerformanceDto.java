/*
 * Carries one performance entry: a target name, due text, time frame, rank position, job template
 * id and a list of rank rows, all set once in the constructor. Subclasses read the protected
 * fields directly to copy and compare them.
 */
package org.aldevan.taro.dtos.performance;

import java.io.Serializable;
import java.util.List;

public class PerformanceDto implements Serializable {

    protected final String mTargetName;
    protected final String mDueString;
    protected final String mTimeFrame;
    protected final int mRankPosition;
    protected final String mJobTemplateId;
    protected final List<RankDto> mRank;

    public PerformanceDto(String targetName, String dueString, String timeFrame, int rankPosition, String jobTemplateId,
                          List<RankDto> rank) {
        this.mTargetName = targetName;
        this.mDueString = dueString;
        this.mTimeFrame = timeFrame;
        this.mRankPosition = rankPosition;
        this.mJobTemplateId = jobTemplateId;
        // The list is kept as passed, and getRank returns that same reference, so later changes
        // the caller makes to it show through.
        this.mRank = rank;
    }

    public String getTargetName() {
        return mTargetName;
    }

    public String getDueString() {
        return mDueString;
    }

    public String getTimeFrame() {
        return mTimeFrame;
    }

    public int getRankPosition() {
        return mRankPosition;
    }

    public String getJobTemplateId() {
        return mJobTemplateId;
    }

    public List<RankDto> getRank() {
        return mRank;
    }

    @Override
    public String toString() {
        // Returns only the target name, which is null when the name was null.
        return mTargetName;
    }
}
