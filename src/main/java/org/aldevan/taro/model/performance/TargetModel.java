/*
 * Holds a performance record whose equality covers all six fields, including the job template id.
 * equals compares rank position, rank list, target name, time frame, job template id and end date
 * in that order, and returns false at the first difference. Each private check helper returns true
 * when its field differs and treats two nulls as equal, so equals negates the final end-date
 * check. hashCode mixes the same six fields, so equal targets hash alike. Only objects of the same
 * runtime class compare equal.
 */
package org.aldevan.taro.model.performance;

import java.util.List;

public class TargetModel extends PerformanceModel{
    public TargetModel(String targetName,
                       String timePeriodEndDate,
                       String timeFrame,
                       int rankPosition,
                       String jobTemplateId,
                       List<Rank> rank) {

        super(targetName, timePeriodEndDate, timeFrame, rankPosition, jobTemplateId, rank);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass equality keeps a TargetModel from ever equalling an IndicatorModel with the
        // same values.
        if (o == null || getClass() != o.getClass()) return false;

        PerformanceModel that = (PerformanceModel) o;

        if (checkPosition(that)) return false;
        if (checkRank(that)) return false;
        if (checkTargetName(that)) return false;
        if (checkTimeFrame(that)) return false;
        // This template id check is what sets this equality apart from IndicatorModel's.
        if (checkJobTemplateId(that)) return false;

        return !checkPeriodEndDate(that);

    }


    /**
     * Returns true on a difference: "a" against "b" gives true, and null against null gives false.
     */
    private boolean checkPeriodEndDate(PerformanceModel that) {
        boolean returnValue = true;

        if (mTimePeriodEndDate != null) {
            if (mTimePeriodEndDate.equals(that.mTimePeriodEndDate)) {
                returnValue = false;
            }
        } else {
            if (that.mTimePeriodEndDate == null) {
                returnValue = false;
            }
        }
        return returnValue;
    }

    private boolean checkTimeFrame(PerformanceModel that) {
        boolean returnValue = true;

        if (mTimeFrame != null) {
            if (mTimeFrame.equals(that.mTimeFrame)) {
                returnValue = false;
            }
        } else {
            if (that.mTimeFrame == null) {
                returnValue = false;
            }
        }
        return returnValue;
    }

    private boolean checkTargetName(PerformanceModel that) {
        boolean returnValue = true;

        if (mTargetName != null) {
            if (mTargetName.equals(that.mTargetName)) {
                returnValue = false;
            }
        } else {
            if (that.mTargetName == null) {
                returnValue = false;
            }
        }
        return returnValue;
    }

    private boolean checkRank(PerformanceModel that) {
        boolean returnValue = true;

        // Compares the lists element by element and in order, through Rank.equals.
        if (mRank != null) {
            if (mRank.equals(that.mRank)) {
                returnValue = false;
            }
        } else {
            if (that.mRank == null) {
                returnValue = false;
            }
        }
        return returnValue;
    }

    /**
     * Reads the other object's protected field directly, which is allowed because both classes
     * share a package.
     */
    private boolean checkPosition(PerformanceModel that) {
        return mRankPosition != that.mRankPosition;
    }

    /**
     * Follows the same null rule as the other helpers: the field differs unless both values are
     * null or both are equal strings.
     */
    private boolean checkJobTemplateId(PerformanceModel that) {
        boolean returnValue = true;

        if (mJobTemplateId != null) {
            if (mJobTemplateId.equals(that.mJobTemplateId)) {
                returnValue = false;
            }
        } else {
            if (that.mJobTemplateId == null) {
                returnValue = false;
            }
        }
        return returnValue;
    }

    @Override
    public int hashCode() {
        int result = mTargetName != null ? mTargetName.hashCode() : 0;
        result = 31 * result + (mTimePeriodEndDate != null ? mTimePeriodEndDate.hashCode() : 0);
        result = 31 * result + (mTimeFrame != null ? mTimeFrame.hashCode() : 0);
        result = 31 * result + mRankPosition;
        // The template id is part of the hash here because equals compares it.
        result = 31 * result + (mJobTemplateId != null ? mJobTemplateId.hashCode() : 0);
        result = 31 * result + (mRank != null ? mRank.hashCode() : 0);
        return result;
    }
}
