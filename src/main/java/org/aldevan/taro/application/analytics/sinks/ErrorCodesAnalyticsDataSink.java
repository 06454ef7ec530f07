/*
 * Turns error responses into Google Analytics events, one per error code. The constructor fixes
 * the Sync category and the error-code action, and flush gathers every code from every response
 * before sending. Each event reuses one builder, whose dimension, metric and label are overwritten
 * per code.
 */
package org.aldevan.taro.application.analytics.sinks;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.application.analytics.TrackerManager;
import org.aldevan.taro.model.errors.ResponseError;

/**
 * Sink for error codes for Google Analytics.
 *
 * Prepares the data passed in for sending as occurrence of an error and an error codes as a dimension.
 *
 */
public class ErrorCodesAnalyticsDataSink extends EventAnalyticsDataSink<List<ResponseError>> {
    private final List<String> mErrorCodes;

    protected ErrorCodesAnalyticsDataSink(final List<ResponseError> errorCodes) {
        super(errorCodes);

        mHitBuilder.setAction(ERROR_CODE_ACTION);
        mHitBuilder.setCategory(SYNC_CATEGORY);

        mErrorCodes = new ArrayList<>();
    }

    @Override
    public void flush() {
        // Duplicates are kept, so responses holding errors A, B and then A give three events.
        prepareData();

        if (!mErrorCodes.isEmpty()) {
            for (String errorCode : mErrorCodes) {
                mHitBuilder.setCustomDimension(TrackerManager.CustomDimension.ERROR_CODE.getIndex(), errorCode);
                // Each hit counts a single occurrence of its code.
                mHitBuilder.setCustomMetric(TrackerManager.CustomMetric.ERROR_OCCURRENCE.getIndex(), 1);
                mHitBuilder.setLabel(errorCode);
                flushWithTracker();
            }
        }
    }

    private void prepareData() {
        for (ResponseError responseError : mData) {
            for (org.aldevan.taro.model.errors.Error error : responseError.getErrors()) {
                mErrorCodes.add(error.getErrorCode());
            }
        }
    }
}
