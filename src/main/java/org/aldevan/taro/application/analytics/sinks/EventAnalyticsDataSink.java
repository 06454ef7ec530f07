package org.aldevan.taro.application.analytics.sinks;

import android.util.Pair;

import com.google.android.gms.analytics.HitBuilders;

import java.util.List;
import java.util.Map;

import org.aldevan.taro.application.analytics.TrackerManager;
import org.aldevan.taro.model.errors.ResponseError;

/**
 * Sink for event data that will be sent to Google Analytics.
 *
 */
public class EventAnalyticsDataSink<T> extends AnalyticsDataSink<T> {
    public static final String SYNC_CATEGORY = "Sync";
    public static final String SYNC_SUCCESSFUL_ACTION = "Sync Successful";
    public static final String SYNC_WITH_ERRORS_ACTION = "Sync with Errors";
    public static final String SYNC_CANCELLED_ACTION = "Sync Cancelled";
    public static final String JOBS_SENT_ACTION = "Jobs Sent";
    public static final String FORMS_SENT_ACTION = "Surveys Sent";
    public static final String JOBS_CATEGORY = "Jobs";
    public static final String JOB_COMPLETED_ACTION = "Job Completed";
    public static final String FORM_COMPLETED_ACTION = "Survey Completed";
    public static final String JOB_EDITED_ACTION = "Job Edited";
    public static final String JOB_DISCARDED_ACTION = "Job Discarded";
    public static final String ERROR_CODE_ACTION = "Error Code";

    /**
     * Built once per sink and reused by every flush, so values set on it persist between sends.
     */
    protected final HitBuilders.EventBuilder mHitBuilder = new HitBuilders.EventBuilder();

    protected EventAnalyticsDataSink(final T data) {
        super(data);

        // Copies the shared dimension and parameters that the base constructor filled, so every
        // hit built here carries them.
        addSharedData();
    }

    protected EventAnalyticsDataSink() {
        // Sinks built this way have no data and send only the category and action set by their
        // factory.
        this(null);
    }

    /**
     * Creates a sink that sends every error code contained in the given responses to Google Analytics
     * as a separate error event.
     * @return AnalyticsDataSink
     */
    public static AnalyticsDataSink<List<ResponseError>> getErrorCodesSink(final List<ResponseError> errorCodes) {
        return new ErrorCodesAnalyticsDataSink(errorCodes);
    }

    /**
     * Creates a sink that will generate an event that will be sent to google analytics with info
     * of the number of jobs successfully sent.
     *
     * @param numberOfJobsSent The number of jobs sent.
     */
    public static EventAnalyticsDataSink getJobsSentSink(final long numberOfJobsSent) {
        // The count is sent twice, as the JOBS_SENT custom metric and as the event value; a count
        // of zero still sends a hit.
        final Pair<TrackerManager.CustomMetric, Long> jobsSentMetric = new Pair<>(TrackerManager.CustomMetric.JOBS_SENT, numberOfJobsSent);
        EventAnalyticsDataSink analyticsDataSink = new CustomMetricAnalyticsDataSink(jobsSentMetric);

        analyticsDataSink.mHitBuilder.setCategory(EventAnalyticsDataSink.SYNC_CATEGORY);
        analyticsDataSink.mHitBuilder.setAction(EventAnalyticsDataSink.JOBS_SENT_ACTION);
        analyticsDataSink.mHitBuilder.setValue(numberOfJobsSent);

        return analyticsDataSink;
    }

    /**
     * Creates a sink that will generate an event that will be sent to google analytics with info
     * of the number of forms successfully sent.
     *
     * @param numberOfFormsSent The number of forms sent.
     */
    public static EventAnalyticsDataSink getFormsSentSink(final long numberOfFormsSent) {
        // Same as the jobs count, using the FORMS_SENT metric and action.
        final Pair<TrackerManager.CustomMetric, Long> formsSentMetric = new Pair<>(TrackerManager.CustomMetric.FORMS_SENT, numberOfFormsSent);
        EventAnalyticsDataSink analyticsDataSink = new CustomMetricAnalyticsDataSink(formsSentMetric);

        analyticsDataSink.mHitBuilder.setCategory(EventAnalyticsDataSink.SYNC_CATEGORY);
        analyticsDataSink.mHitBuilder.setAction(EventAnalyticsDataSink.FORMS_SENT_ACTION);
        analyticsDataSink.mHitBuilder.setValue(numberOfFormsSent);

        return analyticsDataSink;
    }

    /**
     * Creates a sink for passing an event about a successful Sync operation to Google Analytics.
     *
     * @return Data sink for the successful sync event.
     */
    public static EventAnalyticsDataSink getSuccessfulSyncSink() {
        final EventAnalyticsDataSink analyticsDataSink = new EventAnalyticsDataSink();

        analyticsDataSink.mHitBuilder.setCategory(EventAnalyticsDataSink.SYNC_CATEGORY);
        analyticsDataSink.mHitBuilder.setAction(EventAnalyticsDataSink.SYNC_SUCCESSFUL_ACTION);

        return analyticsDataSink;
    }

    /**
     * Creates a sink for passing an event about a Sync operation that ended with errors to Google Analytics.
     *
     * @return Data sink for the sync with errors event.
     */
    public static EventAnalyticsDataSink getSyncWithErrorsSink() {
        final EventAnalyticsDataSink analyticsDataSink = new EventAnalyticsDataSink();

        analyticsDataSink.mHitBuilder.setCategory(EventAnalyticsDataSink.SYNC_CATEGORY);
        analyticsDataSink.mHitBuilder.setAction(EventAnalyticsDataSink.SYNC_WITH_ERRORS_ACTION);

        return analyticsDataSink;
    }

    /**
     * Creates a sink for passing an event about a cancelled Sync operation to Google Analytics.
     *
     * @return Data sink for the sync cancelled event.
     */
    public static EventAnalyticsDataSink getSyncCancelledSink() {
        final EventAnalyticsDataSink analyticsDataSink = new EventAnalyticsDataSink();

        analyticsDataSink.mHitBuilder.setCategory(EventAnalyticsDataSink.SYNC_CATEGORY);
        analyticsDataSink.mHitBuilder.setAction(EventAnalyticsDataSink.SYNC_CANCELLED_ACTION);

        return analyticsDataSink;
    }

    /**
     * Each completed job is counted as one, with the metric value fixed at 1.
     */
    public static AnalyticsDataSink getCompletedJobsSink() {
        final Pair<TrackerManager.CustomMetric, Long> completedJobsMetric = new Pair<>(TrackerManager.CustomMetric.JOBS_COMPLETED, 1L);
        EventAnalyticsDataSink analyticsDataSink = new CustomMetricAnalyticsDataSink(completedJobsMetric);

        analyticsDataSink.mHitBuilder.setCategory(EventAnalyticsDataSink.JOBS_CATEGORY);
        analyticsDataSink.mHitBuilder.setAction(EventAnalyticsDataSink.JOB_COMPLETED_ACTION);

        return analyticsDataSink;
    }

    /**
     * Each completed form is counted as one, under the Jobs category.
     */
    public static AnalyticsDataSink getCompletedFormsSink() {
        final Pair<TrackerManager.CustomMetric, Long> completedFormsMetric = new Pair<>(TrackerManager.CustomMetric.FORMS_COMPLETED, 1L);
        EventAnalyticsDataSink analyticsDataSink = new CustomMetricAnalyticsDataSink(completedFormsMetric);

        analyticsDataSink.mHitBuilder.setCategory(EventAnalyticsDataSink.JOBS_CATEGORY);
        analyticsDataSink.mHitBuilder.setAction(EventAnalyticsDataSink.FORM_COMPLETED_ACTION);

        return analyticsDataSink;
    }

    /**
     * Each edited job is counted as one.
     */
    public static AnalyticsDataSink getEditedJobsSink() {
        final Pair<TrackerManager.CustomMetric, Long> editedJobsMetric = new Pair<>(TrackerManager.CustomMetric.JOBS_EDITED, 1L);
        EventAnalyticsDataSink analyticsDataSink = new CustomMetricAnalyticsDataSink(editedJobsMetric);

        analyticsDataSink.mHitBuilder.setCategory(EventAnalyticsDataSink.JOBS_CATEGORY);
        analyticsDataSink.mHitBuilder.setAction(EventAnalyticsDataSink.JOB_EDITED_ACTION);

        return analyticsDataSink;
    }

    /**
     * Each discarded job is counted as one.
     */
    public static AnalyticsDataSink getDiscardedJobsSink() {
        final Pair<TrackerManager.CustomMetric, Long> discardedJobsMetric = new Pair<>(TrackerManager.CustomMetric.JOBS_DISCARDED, 1L);
        EventAnalyticsDataSink analyticsDataSink = new CustomMetricAnalyticsDataSink(discardedJobsMetric);

        analyticsDataSink.mHitBuilder.setCategory(EventAnalyticsDataSink.JOBS_CATEGORY);
        analyticsDataSink.mHitBuilder.setAction(EventAnalyticsDataSink.JOB_DISCARDED_ACTION);

        return analyticsDataSink;
    }

    @Override
    public void flush() {
        flushWithTracker();
    }

    /**
     * Builds a hit from the builder's current state, so subclasses set their fields first and then
     * call this once per hit.
     */
    protected void flushWithTracker() {
        mTracker.send(mHitBuilder.build());
    }

    private void addSharedData() {
        // SparseArray is walked by position, pairing keyAt and valueAt at the same index.
        for (int i = 0; i < mSharedCustomDimensions.size(); i++) {
            mHitBuilder.setCustomDimension(mSharedCustomDimensions.keyAt(i), mSharedCustomDimensions.valueAt(i));
        }

        for (Map.Entry<String, String> sharedParam : mSharedParams.entrySet()) {
            mHitBuilder.set(sharedParam.getKey(), sharedParam.getValue());
        }
    }
}
