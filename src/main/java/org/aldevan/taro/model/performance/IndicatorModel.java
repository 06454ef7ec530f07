/*
 * Holds a performance record whose equality ignores the job template id. equals compares rank
 * position, rank list, target name, time frame and end date in that order, and stops at the first
 * field that differs. Each private check helper returns true when its field differs and treats two
 * nulls as equal, so equals negates the last one. hashCode mixes the same five fields. Only
 * objects of the same runtime class can be equal, so a TargetModel holding identical data never
 * equals an IndicatorModel.
 */
package org.aldevan.taro.model.performance;

import java.util.List;

public class IndicatorModel extends PerformanceModel {

    public IndicatorModel(String targetName,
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
        // Comparing getClass rather than using instanceof keeps equals symmetric between this
        // class and its sibling subclass.
        if (o == null || getClass() != o.getClass()) return false;

        PerformanceModel that = (PerformanceModel) o;

        // The int position is checked first because it is the cheapest comparison.
        if (checkPosition(that)) return false;
        if (checkRank(that)) return false;
        if (checkTargetName(that)) return false;
        if (checkTimeFrame(that)) return false;

        return !checkPeriodEndDate(that);

    }


    /**
     * Returns true when the end dates differ: null against "x" gives true, and null against null
     * gives false.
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

        // List.equals compares element by element with Rank.equals, so the same ranks in a
        // different order are not equal.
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

    private boolean checkPosition(PerformanceModel that) {
        return mRankPosition != that.mRankPosition;
    }

    @Override
    public int hashCode() {
        int result = (mTargetName != null ? mTargetName.hashCode() : 0);
        result = 31 * result + (mTimePeriodEndDate != null ? mTimePeriodEndDate.hashCode() : 0);
        result = 31 * result + (mTimeFrame != null ? mTimeFrame.hashCode() : 0);
        // The job template id is left out here, as in equals, so equal objects always hash alike.
        result = 31 * result + mRankPosition;

        result = 31 * result + (mRank != null ? mRank.hashCode() : 0);
        return result;
    }
}
