/*
 * Gives performance data an equality based on values. Two indicators are equal when their rank
 * position, rank list, target name and time frame match, each compared null-safely. The due text
 * and job template id take no part. hashCode mixes the same four fields, so equal objects hash
 * alike. The copy constructor turns any PerformanceDto into an indicator by passing on its
 * protected fields.
 */
package org.aldevan.taro.dtos.performance;

import java.util.List;

public class IndicatorDto extends PerformanceDto {

    public IndicatorDto(PerformanceDto performanceDto) {
        this(performanceDto.mTargetName, performanceDto.mDueString, performanceDto.mTimeFrame, performanceDto.mRankPosition,
                performanceDto.mJobTemplateId, performanceDto.mRank);
    }

    public IndicatorDto(String targetName, String dueString, String timeFrame, int rankPosition, String jobTemplateId,
                        List<RankDto> rank) {
        super(targetName, dueString, timeFrame, rankPosition, jobTemplateId, rank);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else if (!(o == null || getClass() != o.getClass())) {
            PerformanceDto that = (PerformanceDto) o;
            // Each check returns true when its field differs, so the first mismatch ends the
            // method with false.
            if (checkRankPosition(that)) return false;
            if (checkRank(that)) return false;
            if (checkTargetName(that)) return false;
            if (checkTimeFrame(that)) return false;
            result = true;
        }
        return result;
    }

    private boolean checkTimeFrame(PerformanceDto that) {
        // Two null time frames count as equal; a null on one side only counts as a difference.
        boolean differs = true;
        if (mTimeFrame != null) {
            if (mTimeFrame.equals(that.mTimeFrame)) differs = false;
        } else if (that.mTimeFrame == null) {
            differs = false;
        }
        return differs;
    }

    private boolean checkTargetName(PerformanceDto that) {
        boolean differs = true;
        if (mTargetName != null) {
            if (mTargetName.equals(that.mTargetName)) differs = false;
        } else if (that.mTargetName == null) {
            differs = false;
        }
        return differs;
    }

    private boolean checkRank(PerformanceDto that) {
        boolean differs = true;
        if (mRank != null) {
            // List.equals compares element by element in order using RankDto.equals, so the same
            // ranks in another order differ.
            if (mRank.equals(that.mRank)) differs = false;
        } else if (that.mRank == null) {
            differs = false;
        }
        return differs;
    }

    private boolean checkRankPosition(PerformanceDto that) {
        return mRankPosition != that.mRankPosition;
    }

    @Override
    public int hashCode() {
        // With a null name, a null time frame, rank position 3 and a null rank list: 0, then
        // 31*0+0=0, then 31*0+3=3, then 31*3+0=93.
        int defaultHash = 0;
        int result = mTargetName != null ? mTargetName.hashCode() : 0;
        result = 31 * result + (mTimeFrame != null ? mTimeFrame.hashCode() : 0);
        result = 31 * result + mRankPosition;
        result = 31 * result + (mRank != null ? mRank.hashCode() : defaultHash);
        return result;
    }
}
