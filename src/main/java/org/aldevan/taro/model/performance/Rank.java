/*
 * Holds one contact's entry in a ranking: target value, actual value and rank number. Value-based
 * equals and hashCode let rank lists compare element by element inside the performance models.
 */
package org.aldevan.taro.model.performance;

import com.google.gson.annotations.SerializedName;

public class Rank {

    @SerializedName("contactName")
    private String mContactName;

    @SerializedName("targetValue")
    private double mTargetValue;

    @SerializedName("actualValue")
    private double mActualValue;

    @SerializedName("rankNumber")
    private int mRankNumber;

    public Rank(String contactName, double targetValue, double actualValue, int rankNumber) {
        this.mContactName = contactName;
        this.mTargetValue = targetValue;
        this.mActualValue = actualValue;
        this.mRankNumber = rankNumber;
    }

    public String getContactName() {
        return mContactName;
    }

    public double getTargetValue() {
        return mTargetValue;
    }

    public double getActualValue() {
        return mActualValue;
    }

    public int getRankNumber() {
        return mRankNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Rank rank = (Rank) o;

        // The doubles are compared with primitive !=, so a NaN value never equals itself.
        if (mActualValue != rank.mActualValue) return false;
        if (mRankNumber != rank.mRankNumber) return false;
        if (mTargetValue != rank.mTargetValue) return false;
        // Compares names with null handled on both sides: two null names are equal, and null
        // against a name is not.
        return !(mContactName != null ? !mContactName.equals(rank.mContactName) : rank.mContactName != null);

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = mContactName != null ? mContactName.hashCode() : 0;
        // Folds the 64-bit pattern of the double into an int by XOR-ing its high and low halves.
        temp = Double.doubleToLongBits(mTargetValue);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mActualValue);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        // The fields are mixed in a fixed order with multiplier 31, so swapping target and actual
        // values changes the hash.
        result = 31 * result + mRankNumber;
        return result;
    }
}
