package org.aldevan.taro.application.analytics.sinks;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Map;

/**
 * Sink for exception descriptions that will be sent to Google Analytics as fatal exceptions.
 *
 */
public class ExceptionAnalyticsDataSink extends AnalyticsDataSink<String> {
    /**
     * Exception hits need their own builder type, so this class copies the shared data itself
     * rather than inheriting the event sink's copy.
     */
    protected final HitBuilders.ExceptionBuilder mHitBuilder = new HitBuilders.ExceptionBuilder();

    protected ExceptionAnalyticsDataSink(final String exceptionDescription) {
        super(exceptionDescription);

        addSharedData();
    }

    /**
     * Creates a sink to send Exceptions from the client/app to Google Analytics.
     *
     * @param exceptionDescription description of the exception that has occurred during the app's execution.
     */
    public static AnalyticsDataSink<String> getExceptionSink(final String exceptionDescription) {
        return new ExceptionAnalyticsDataSink(exceptionDescription);
    }

    @Override
    public void flush() {
        // Every exception sent through this sink is marked fatal, with the description string as
        // the message.
        mTracker.send(mHitBuilder.setDescription(mData).setFatal(true).build());
    }

    private void addSharedData() {
        for (int i = 0; i < mSharedCustomDimensions.size(); i++) {
            mHitBuilder.setCustomDimension(mSharedCustomDimensions.keyAt(i), mSharedCustomDimensions.valueAt(i));
        }

        for (Map.Entry<String, String> sharedParam : mSharedParams.entrySet()) {
            mHitBuilder.set(sharedParam.getKey(), sharedParam.getValue());
        }
    }
}
