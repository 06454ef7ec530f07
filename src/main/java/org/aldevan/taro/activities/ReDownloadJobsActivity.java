/*
 * Lets the user re-download job data by running ReDownloadJobsDataService in the background and
 * reporting how it ended in dialogs. The Continue button starts the service and shows a progress
 * dialog with no buttons. Broadcasts from the service then arrive in handleBroadcast: three
 * message codes end the run by showing a result or error dialog and stopping the service, and any
 * other code is passed on as progress. Dialogs are shown and removed through the base class's
 * buildCustomDialog and dismiss, so each new dialog first dismisses the one on screen.
 */
package org.aldevan.taro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.async.services.ReDownloadJobsDataService;
import org.aldevan.taro.bundle.CustomDialogBundle;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

public class ReDownloadJobsActivity extends BackgroundServiceActivity<ReDownloadJobsDataService> {

    public ReDownloadJobsActivity() {
        // The service class given here is the one getServiceIntent targets when this activity
        // starts and stops the service.
        super(ReDownloadJobsDataService.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.re_download_jobs_view);

        // Find the TextView components
        TextView headerLabel = (TextView) findViewById(R.id.headerLabel);
        headerLabel.setText(getString(R.string.re_download_jobs_label));
        TextView reDownloadJobsText = (TextView) findViewById(R.id.re_download_jobs_text);
        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        Button continueButton = (Button) findViewById(R.id.continueButton);

        // Set custom Robotos font to views
        RobotoFontsUtil.setRobotoFont(cancelButton, RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(continueButton, RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(headerLabel, RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(reDownloadJobsText, RobotoFonts.ROBOTO_REGULAR);
    }

    @Override
    protected void handleBroadcast(Intent intent) {

        // A missing code reads as 0, which matches no case and so goes to the progress branch.
        int messageCode = intent.getIntExtra("broadcastMessageCode", 0);

        switch (messageCode) {
            case 4:
                // The bundle's error list goes straight to finalizeSync, which calls isEmpty on
                // it, so this path needs getSyncErrors to return a list, not null.
                ProcessResultBundle downloadBundle = (ProcessResultBundle) intent.getExtras().
                        getSerializable("threadResultKey");
                List<ResponseError> downloadErrors = downloadBundle.getSyncErrors();
                finalizeSync(downloadErrors);
                stopService(getServiceIntent());
                break;
            case 6:
                ResponseError singleError = (ResponseError) intent.getExtras().
                        getSerializable("singleErrorKey");
                // The single error is wrapped in a one-element list so that finalizeSync shows it
                // through the same error dialog.
                List<ResponseError> errorsList = new ArrayList<>();
                errorsList.add(singleError);
                finalizeSync(errorsList);
                stopService(getServiceIntent());
                break;
            case 7:
                // The progress dialog is closed first. If the result holds no errors nothing else
                // is shown, so unlike code 4 this path never shows the completion dialog.
                dismiss();
                checkIfHasAnyErrorToShow(intent.getExtras());
                stopService(getServiceIntent());
                break;
            default:
                // Only this branch leaves the service running.
                setCurrentSyncProgressInfo(messageCode);
        }
    }

    /**
     * Shows the error dialog only for a non-null, non-empty list; a null or empty list leaves the
     * screen with no dialog at all.
     */
    private void checkIfHasAnyErrorToShow(Bundle bundle) {

        ProcessResultBundle resultBundle = (ProcessResultBundle) bundle.getSerializable("threadResultKey");
        List<ResponseError> syncErrors = resultBundle.getSyncErrors();

        if (syncErrors != null && !syncErrors.isEmpty()) {
            finalizeSync(syncErrors);
        }
    }

    @Override
    protected void dismissDialogAfterGettingBackFromLastSyncResultActivity() {
        super.dismissDialogAfterGettingBackFromLastSyncResultActivity();
        // Once the base class has handled the return, this screen finishes as well; onBack ignores
        // its view, so null is fine.
        onBack(null);
    }

    /*----------------------------------------------------------------------------------------------
     *	THIS SECTION IS FOR CUSTOM DIALOGS HANDLING
	 ----------------------------------------------------------------------------------------------*/

    public void onContinueCallback(View v) {
        // The guard keeps a second tap from starting the service again while a run is still going.
        if (backgroundProcessIsNotRunning()) {
            startService(getServiceIntent());
            buildReDownloadingJobsDataDialog();
        }
    }

    public void buildReDownloadingJobsDataDialog() {
        // Any dialog left from an earlier run is removed before the progress dialog is shown.
        dismiss();
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder();
        // Both buttons are hidden, so this dialog offers no way out; it stays until a terminal
        // broadcast dismisses it.
        customDialogBuilder.setTitleText(getString(R.string.re_download_job_in_progress_dialog_title))
                .setMessageText(getString(R.string.re_download_job_in_progress_dialog_message))
                .setLeftButtonVisible(false)
                .setRightButtonVisible(false)
                .setRightButtonText(getString(R.string.button_ok))
                .setProgressBar(true);
        CustomDialogBundle bundle = customDialogBuilder.build();
        buildCustomDialog(bundle);
    }

    public void onBack(View v) {
        finish();
    }

    /**
     * An empty list gives the completion dialog, whose OK button runs FINISH. Otherwise the shared
     * error dialog is built with REDOWNLOAD_JOBS_TRY_AGAIN and DISMISS as its actions. errors must
     * not be null.
     */
    private void finalizeSync(List<ResponseError> errors) {
        dismiss();
        if (errors.isEmpty()) {
            CustomDialogBundle.Builder customDialogBuilder = new
                    CustomDialogBundle.Builder(25, "reDownloadJobsCompletedDialog");
            customDialogBuilder.setTitleText(getString(R.string.re_download_job_complete_dialog_title))
                    .setMessageText(getString(R.string.re_download_job_complete_dialog_message))
                    .setLeftButtonVisible(false)
                    .setRightButtonVisible(true)
                    .setRightButtonText(getString(R.string.button_ok))
                    .setRightButtonAction(CustomTaroDialogFragment.Action.FINISH);
            CustomDialogBundle bundle = customDialogBuilder.build();
            buildCustomDialog(bundle);
        } else {
            buildErrorHandlerTaroPlatformCustomDialog(errors, CustomTaroDialogFragment.Action.REDOWNLOAD_JOBS_TRY_AGAIN, CustomTaroDialogFragment.Action.DISMISS);
        }
    }
}
