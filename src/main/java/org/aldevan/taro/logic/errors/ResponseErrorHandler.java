/*
 * Chooses the buttons of the sync error dialog from the error codes. If any error carries one of
 * the connection codes, the left button retries and a right OK button dismisses; otherwise a
 * single OK button dismisses. The back key always dismisses. onRetryButtonClick casts its
 * argument, so it must be given a DashboardActivity.
 */
package org.aldevan.taro.logic.errors;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.DashboardActivity;
import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.bundle.CustomErrorDialogBundle;
import org.aldevan.taro.model.errors.ResponseError;

/**
 * Builds the dialog that shows the errors of a sync, with a "try again" button when a connection
 * error may have caused them.
 */
public final class ResponseErrorHandler {

    /**
     * No internet connection, unknown host while syncing, connection failure.
     */
    private static final List<Integer> RETRY_ERROR_CODES = Arrays.asList(80002, 80004, 80008);

    private ResponseErrorHandler() {}

    /**
     * The list must not be null, since every error of every response is read; the list itself goes
     * to the dialog unchanged.
     */
    public static CustomErrorDialogBundle generateErrorDialogBundle(Context context, List<ResponseError> errors) {
        CustomErrorDialogBundle.ErrorBuilder builder = new CustomErrorDialogBundle.ErrorBuilder(23, "showErrorWithCustomActionDialog");
        builder.setResponseErrors(errors)
                .setTitleText(context.getString(R.string.error_title_bar))
                .setLeftButtonVisible(true)
                .setOnBackKeyAction(CustomTaroDialogFragment.Action.DISMISS);
        // For example, errors with codes 80013 and 80004 offer a retry because 80004 is listed,
        // while 80013 alone does not.
        if (isRetryOffered(errors)) {
            builder.setLeftButtonText(context.getString(R.string.try_again))
                    .setLeftButtonAction(CustomTaroDialogFragment.Action.ERROR_RETRY)
                    .setRightButtonText(context.getString(R.string.button_ok))
                    .setRightButtonAction(CustomTaroDialogFragment.Action.DISMISS)
                    .setRightButtonVisible(true);
        } else {
            // Here the left button carries OK, so the dialog has one visible button.
            builder.setLeftButtonText(context.getString(R.string.button_ok))
                    .setLeftButtonAction(CustomTaroDialogFragment.Action.DISMISS);
        }
        return builder.build();
    }

    /**
     * The retry runs the sync again.
     */
    public static void onRetryButtonClick(Activity activity) {
        ((DashboardActivity) activity).onSyncCallback(null);
    }

    /**
     * Uses |= so one match is enough, though every error is still visited.
     */
    private static boolean isRetryOffered(List<ResponseError> errors) {
        boolean retryOffered = false;
        for (ResponseError responseError : errors) {
            // Fully qualified because an unqualified Error here would mean java.lang.Error.
            for (org.aldevan.taro.model.errors.Error error : responseError.getErrors()) {
                // getErrorCodeAsInteger never returns null, so contains compares boxed integers by
                // value. A code given as a name is first resolved to its number.
                retryOffered |= RETRY_ERROR_CODES.contains(error.getErrorCodeAsInteger());
            }
        }
        return retryOffered;
    }
}
