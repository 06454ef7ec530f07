package org.aldevan.taro.application.analytics.sinks;

import android.util.Pair;

import org.aldevan.taro.application.analytics.TrackerManager;

/**
 * Sink for custom metric data that will be sent to Google Analytics.
 *
 */
public class CustomMetricAnalyticsDataSink extends EventAnalyticsDataSink<Pair<TrackerManager.CustomMetric, Long>> {
    public CustomMetricAnalyticsDataSink(final Pair<TrackerManager.CustomMetric, Long> customMetric) {
        super(customMetric);
    }

    @Override
    public void flush() {
        // mData.first selects the metric slot and mData.second is the amount, for example
        // JOBS_SENT with 5 records five jobs in a single hit.
        mHitBuilder.setCustomMetric(mData.first.getIndex(), mData.second);
        flushWithTracker();
    }
}
