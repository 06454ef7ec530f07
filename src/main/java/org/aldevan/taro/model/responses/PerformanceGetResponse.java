/*
 * Performance download result: indicator models, target models and the time the indicators were
 * last updated.
 */
package org.aldevan.taro.model.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.aldevan.taro.model.performance.IndicatorModel;
import org.aldevan.taro.model.performance.TargetModel;

public class PerformanceGetResponse {

    @SerializedName("indicators")
    private List<IndicatorModel> mIndicators;

    @SerializedName("targets")
    private List<TargetModel> mTargets;

    /**
     * The JSON key is "indicatorsUpdateTime", not "updateTime".
     */
    @SerializedName("indicatorsUpdateTime")
    private String mUpdateTime;

    public List<IndicatorModel> getIndicators() {
        return mIndicators;
    }

    public List<TargetModel> getTargets() {
        return mTargets;
    }

    public String getUpdateTime() {
        return mUpdateTime;
    }
}
