/*
 * Runs logout through LogoutService using the BackgroundServiceActivity base. Work starts from a
 * "startSyncTask" intent extra, while earlier results can also arrive as intent extras. Progress
 * and outcomes come back as broadcasts with a numeric message code and become a progress update, a
 * completion dialog, or an error dialog that offers a retry. On resume the activity closes itself
 * once the user is no longer logged in.
 */
package org.aldevan.taro.activities;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.async.services.LogoutService;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.netServices.authorization.AuthorizationManager;

public class LogoutActivity extends BackgroundServiceActivity<LogoutService> {

    public LogoutActivity() {
        super(LogoutService.class);
    }

    @Override
    protected void onResume() {

        super.onResume();

        AuthorizationManager authManager = new AuthorizationManager();

        //close when the user is no longer logged in
        if (!authManager.isUserLoggedIn()) {

            // finish() does not return early here, so the intent extras below are still processed
            // in the same onResume.
            finish();
        }

        processIntentExtrasIfAny();
    }

    private void processIntentExtrasIfAny() {

        Bundle extras = getIntent().getExtras();

        // mProcessNewIntent from the base class gates processing; processIntentExtras clears it,
        // so the same extras are handled once rather than on every resume.
        if(extras != null && mProcessNewIntent) {
            processIntentExtras(extras);
        }
    }

    private void processIntentExtras(Bundle extras) {

        // Keys are checked in order, so a thread result wins over a single error, and both win
        // over the start request.
        if(extras.containsKey("threadResultKey")){

            //Handle thread result
            ProcessResultBundle processResultBundle = (ProcessResultBundle)extras.getSerializable("threadResultKey");

            // Errors are checked first, then an available update, then a required downgrade. If
            // none apply, nothing is shown.
            List<ResponseError> errors = processResultBundle.getSyncErrors();

            if(errors != null && !errors.isEmpty()) {

                buildErrorHandlerTaroPlatformCustomDialog(errors, CustomTaroDialogFragment.Action.LOGOUT_TRY_AGAIN,
                        CustomTaroDialogFragment.Action.DISMISS);

            } else if (processResultBundle.isAppUpdateAvailable()) {

                setAppUpdateAvailableDialog(processResultBundle.getAppUpdateDownloadUrl());

            } else if (processResultBundle.isAppDowngradeRequired()) {

                setAppDowngradeRequiredDialog(processResultBundle.getAppUpdateDownloadUrl());
            }

        } else if(extras.containsKey("singleErrorKey")) {

            ResponseError error = (ResponseError)extras.getSerializable("singleErrorKey");

            List<ResponseError> errors = new ArrayList<ResponseError>();
            errors.add(error);

            buildErrorHandlerTaroPlatformCustomDialog(errors, CustomTaroDialogFragment.Action.LOGOUT_TRY_AGAIN,
                    CustomTaroDialogFragment.Action.DISMISS);

        } else if(extras.containsKey("startSyncTask")) {

            runLogoutTask();
        }

        // Cleared whichever branch ran, including when no known key was present.
        mProcessNewIntent = false;
    }

    @Override
    protected void handleBroadcast(Intent intent) {

        // A missing code defaults to 0, which falls through to the default branch and is treated
        // as progress information.
        int messageCode = intent.getIntExtra("broadcastMessageCode", 0);

        // The bundle is read for every code but used only by codes 4 and 7, which dereference it,
        // so it must be present for those two.
        ProcessResultBundle resultBundle = (ProcessResultBundle) intent.getExtras().getSerializable("threadResultKey");

        switch (messageCode) {

            case 4: //logout finished

                // finalizeLogout calls isEmpty() on this list, so code 4 relies on a non-null
                // errors list, unlike the null check in processIntentExtras.
                List<ResponseError> logoutErrors = resultBundle.getSyncErrors();
                finalizeLogout(logoutErrors);

                stopService(getServiceIntent());
                break;

            case 5: //stopping

                // While the service stops, the progress dialog's right button is relabelled with
                // the cancelling text.
                updateDialogButtonText();
                break;

            case 6: //single error

                // The progress dialog is dismissed, then the single error is wrapped in a one-item
                // list so it reuses the finalizeLogout error path.
                dismiss();
                ResponseError error = (ResponseError)intent.getExtras().getSerializable("singleErrorKey");

                List<ResponseError> errors = new ArrayList<ResponseError>();
                errors.add(error);
                finalizeLogout(errors);

                stopService(getServiceIntent());
                break;

            case 7: //interrupted

                handleThreadInterrupted(resultBundle);
                break;

            default:

                setCurrentSyncProgressInfo(messageCode);

                break;
        }
    }

    private void handleThreadInterrupted(ProcessResultBundle resultBundle) {

        dismiss();

        // With no errors, an interruption ends with the dialog dismissed and nothing new shown.
        checkIfHasAnyErrorToShow(resultBundle);

        stopService(getServiceIntent());
    }

    private void finalizeLogout(List<ResponseError> errors) {

        dismiss();

        // An empty list means a clean logout and shows the completion dialog; otherwise the error
        // dialog offers LOGOUT_TRY_AGAIN and DISMISS actions.
        if(errors.isEmpty()){
            setCompleteLogoutDialog();
        } else {
            buildErrorHandlerTaroPlatformCustomDialog(errors, CustomTaroDialogFragment.Action.LOGOUT_TRY_AGAIN,
                    CustomTaroDialogFragment.Action.DISMISS);
        }
    }

    private void setCompleteLogoutDialog() {
        buildLogoutSyncCompletedDialog();
    }

    public void dismissLogoutDialogAndGoToDashboard() {

        dismiss();
        finish();
    }

    private void updateDialogButtonText() {

        //set text for button
        if(isDialogAvailable()){
            getCurrentDialog().getRightButton().setText(getString(R.string.cancelling_sync_button));
        }
    }

    private void checkIfHasAnyErrorToShow(ProcessResultBundle resultBundle) {

        List<ResponseError> errors = resultBundle.getSyncErrors();

        if(errors != null && !errors.isEmpty()) {
            finalizeLogout(errors);
        }
    }

    /**
     * Any current dialog is dismissed before the progress dialog appears, then the service starts;
     * its results return through handleBroadcast.
     */
    public void runLogoutTask() {

        dismiss();

        buildLogoutProgressCustomDialog();

        startService(getServiceIntent());
    }
}
