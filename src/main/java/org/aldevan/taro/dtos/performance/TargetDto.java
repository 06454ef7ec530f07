/*
 * Gives targets value-based equality over five fields: rank position, rank list, target name, job
 * template id and time frame, each checked null-safely. hashCode combines the same five fields, so
 * equal targets hash alike. The getClass test keeps a TargetDto from ever equalling an
 * IndicatorDto or a plain PerformanceDto. The copy constructor converts any PerformanceDto by
 * passing on its protected fields.
 */
package org.aldevan.taro.dtos.performance;

import java.util.List;

public class TargetDto extends PerformanceDto {

    public TargetDto(PerformanceDto performanceDto) {
        this(performanceDto.mTargetName, performanceDto.mDueString, performanceDto.mTimeFrame, performanceDto.mRankPosition,
                performanceDto.mJobTemplateId, performanceDto.mRank);
    }

    public TargetDto(String targetName, String dueString, String timeFrame, int rankPosition, String jobTemplateId,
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
            // The checks run in this order, and the first one that reports a difference returns
            // false; the due text is not compared.
            if (checkRankPosition(that)) return false;
            if (checkRank(that)) return false;
            if (checkTargetName(that)) return false;
            if (checkJobTemplateId(that)) return false;
            if (checkTimeFrame(that)) return false;
            result = true;
        }
        return result;
    }

    private boolean checkTimeFrame(PerformanceDto that) {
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
            // Rank lists match when both are null or when List.equals holds, which pairs elements
            // in order using RankDto.equals.
            if (mRank.equals(that.mRank)) differs = false;
        } else if (that.mRank == null) {
            differs = false;
        }
        return differs;
    }

    private boolean checkRankPosition(PerformanceDto that) {
        return mRankPosition != that.mRankPosition;
    }

    private boolean checkJobTemplateId(PerformanceDto that) {
        // A null job template id matches only another null.
        boolean differs = true;
        if (mJobTemplateId != null) {
            if (mJobTemplateId.equals(that.mJobTemplateId)) differs = false;
        } else if (that.mJobTemplateId == null) {
            differs = false;
        }
        return differs;
    }

    @Override
    public int hashCode() {
        int defaultHash = 0;
        // With every reference field null and rank position 1: 0, then 0, then 31*0+1=1, then
        // 31*1+0=31, then 31*31+0=961.
        int result = mTargetName != null ? mTargetName.hashCode() : 0;
        result = 31 * result + (mTimeFrame != null ? mTimeFrame.hashCode() : 0);
        result = 31 * result + mRankPosition;
        result = 31 * result + (mRank != null ? mRank.hashCode() : 0);
        result = 31 * result + (mJobTemplateId != null ? mJobTemplateId.hashCode() : defaultHash);
        return result;
    }
}
