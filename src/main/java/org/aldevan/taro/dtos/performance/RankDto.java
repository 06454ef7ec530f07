/*
 * Holds one row of a ranking: a contact name with a target value, an actual value and a rank
 * number, all fixed at construction. Equality and hashing use all four fields.
 */
package org.aldevan.taro.dtos.performance;

import java.io.Serializable;

public class RankDto implements Serializable {
    private final String mContactName;
    private final int mTargetValue;
    private final int mActualValue;
    private final int mRankNumber;

    public RankDto(String contactName, int targetValue, int actualValue, int rankNumber) {
        this.mContactName = contactName;
        this.mTargetValue = targetValue;
        this.mActualValue = actualValue;
        this.mRankNumber = rankNumber;
    }

    public String getContactName() {
        return mContactName;
    }

    public int getTargetValue() {
        return mTargetValue;
    }

    public int getActualValue() {
        return mActualValue;
    }

    public int getRankNumber() {
        return mRankNumber;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else if (!(o == null || getClass() != o.getClass())) {
            RankDto rankDto = (RankDto) o;
            // The three int fields are compared first; the name comes last and is compared
            // null-safely, so two null names match.
            if (mActualValue != rankDto.mActualValue) return false;
            if (mRankNumber != rankDto.mRankNumber) return false;
            if (mTargetValue != rankDto.mTargetValue) return false;
            if (mContactName != null ? mContactName.equals(rankDto.mContactName) : rankDto.mContactName == null)
                result = true;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // With a null name, target 10, actual 7 and rank 2: 0, then 31*0+10=10, then 31*10+7=317,
        // then 31*317+2=9829.
        int result = mContactName != null ? mContactName.hashCode() : 0;
        result = 31 * result + mTargetValue;
        result = 31 * result + mActualValue;
        result = 31 * result + mRankNumber;
        return result;
    }
}
