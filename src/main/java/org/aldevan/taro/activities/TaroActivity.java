/*
 * Base activity that gives every subclass lifecycle logging, a set of ready-made dialog builders,
 * and helpers for the keyboard and notifications. Each build...Dialog method fills a
 * CustomDialogBundle (or CustomErrorDialogBundle) builder with strings, buttons and actions, then
 * hands the bundle to buildCustomDialog. buildCustomDialog shows it through createAndShow as a
 * CustomTaroDialogFragment on the fragment manager obtained in onCreate. The most recently shown
 * fragment is kept in mCurrentDialog, which onConfigurationChanged, dismiss and getCurrentDialog
 * read, and which onDestroy clears. onCreate must run before any dialog is shown, because
 * createAndShow uses mFragmentManager.
 */
package org.aldevan.taro.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.appupgrade.SyncMessageHandler;
import org.aldevan.taro.bundle.CustomDialogBundle;
import org.aldevan.taro.bundle.CustomErrorDialogBundle;
import org.aldevan.taro.dtos.TaroListViewItemDto;
import org.aldevan.taro.exceptions.DialogAlreadyExistException;
import org.aldevan.taro.logic.AppVersion;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.utilities.ImageUtils;
import org.syterio.taro.commons.activieties.TaroActionBarActivity;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * Class provides implementation for common functions
 * which are applied to all activities.
 */
public class TaroActivity extends TaroActionBarActivity {

    /**
     * Support fragment manager used to show dialogs; it is null until onCreate assigns it, so
     * createAndShow depends on onCreate having run.
     */
    protected FragmentManager mFragmentManager;

    /**
     * Logger taken once per instance from TaroLoggerManager; every lifecycle method and the dialog
     * and keyboard error paths log through it under mTag.
     */
    protected final Logger mLogger = TaroLoggerManager.getLogger();

    /**
     * Log tag fixed at construction from the runtime class, so each subclass logs under its own
     * simple name rather than "TaroActivity".
     */
    protected final String mTag;

    /**
     * Last dialog fragment shown through createAndShow or set through setCurrentDialog; null when
     * none has been shown, after dismiss, or after onDestroy.
     */
    private CustomTaroDialogFragment mCurrentDialog;

    public TaroActivity() {
        // getClass() gives the concrete subclass, so a subclass FooActivity gets the tag
        // "FooActivity".
        mTag = this.getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is stored after super.onCreate, so any fragment state the framework restores
        // in super.onCreate is already attached to it.
        mFragmentManager = getSupportFragmentManager();
        mLogger.logAction(mTag, "onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the reference keeps the destroyed activity from holding on to a dialog fragment
        // that is no longer shown.
        mCurrentDialog = null;
        // The root content view (android.R.id.content) of the window is passed to
        // ImageUtils.unbindDrawablesFromView once the activity is being destroyed.
        ImageUtils.unbindDrawablesFromView(getWindow().getDecorView()
                .findViewById(android.R.id.content));
        mLogger.logAction(mTag, "onDestroy");
    }

    /**
     * Passes configuration changes (e.g. screen rotation) on to the current dialog.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Android calls this only for configuration changes the activity declares it handles
        // itself; for other changes the activity is recreated instead and this method is not
        // reached.
        super.onConfigurationChanged(newConfig);

        // Forwarding happens only when the fragment has a live Dialog, so a fragment that was
        // created but not yet shown, or already dismissed, is skipped.
        if (isDialogAvailable()) {
            mCurrentDialog.onConfigurationChanged(newConfig);
        }
        mLogger.logAction(mTag, "onConfigurationChanged");
    }

    @Override
    protected void onPause() {
        // Logged before super.onPause, whereas onResume logs after super.onResume, so the log line
        // sits inside the period in which the activity is active.
        mLogger.logAction(mTag, "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLogger.logAction(mTag, "onResume");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mLogger.logAction(mTag, "onSaveInstanceState");
    }


    /**
     * True only when a fragment is recorded and its Dialog object exists. DialogFragment.show
     * commits a fragment transaction that runs later, so right after createAndShow this can still
     * return false until the fragment has built its dialog.
     */
    protected boolean isDialogAvailable(){
        return mCurrentDialog != null && mCurrentDialog.getDialog() != null;
    }

    /**
     * Show Log out dialog
     */
    protected void buildLogoutDialog() {
        // Logout confirmation: the right button only dismisses, the left runs the logout task. No
        // cancelable flag or back-key action is set, so those stay at the builder's defaults.
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(2, "logoutDialog");
        customDialogBuilder.setTitleText(getString(R.string.setting_logout_header))
                .setMessageText(getString(R.string.setting_logout_dialog))
                .setRightButtonText(getString(R.string.button_cancel))
                .setRightButtonAction(CustomTaroDialogFragment.Action.DISMISS)
                .setRightButtonVisible(true)
                .setLeftButtonText(getString(R.string.setting_logout_continue_button))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.RUN_LOGOUT_TASK)
                .setLeftButtonVisible(true);

        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }

    /**
     * Show Sync dialog
     */
    protected void buildSyncDialog() {
        // Sync progress dialog made non-cancelable, so it can be left only through the cancel
        // button or the back key, and both trigger STOP_SYNC.
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(3, "loginSyncDialog");
        customDialogBuilder.setTitleText(getString(R.string.sync_in_progress_dialog_label))
                .setMessageText(getString(R.string.sync_in_progress_info_label))
                .setProgressBar(true)
                .setCancelable(false)
                .setLeftButtonText(getString(R.string.button_cancel))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.STOP_SYNC)
                .setLeftButtonVisible(true)
                .setOnBackKeyAction(CustomTaroDialogFragment.Action.STOP_SYNC);
        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }


    /**
     * Sync-complete notice; OK and the back key both just dismiss it, and it may also be cancelled
     * by touch.
     */
    protected void buildSyncSuccessDialog() {
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(26, "syncCompletedDialog");
        customDialogBuilder.setTitleText(getString(R.string.sync_complete_dialog_label))
                .setMessageText(getString(R.string.sync_complete_info_label))
                .setCancelable(true)
                .setLeftButtonText(getString(R.string.button_ok))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.DISMISS)
                .setLeftButtonVisible(true)
                .setOnBackKeyAction(CustomTaroDialogFragment.Action.DISMISS);

        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }


    protected void buildPromptToSyncDialog() {
        // Asks whether to sync now: Continue triggers SYNC_NOW_FROM_DASHBOARD, while Cancel and
        // the back key only dismiss.
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(28, "promptToSyncDialog");
        customDialogBuilder.setTitleText(getString(R.string.prompt_to_sync_title))
                .setMessageText(getString(R.string.prompt_to_sync_message))
                .setCancelable(true)
                .setLeftButtonText(getString(R.string.button_continue))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.SYNC_NOW_FROM_DASHBOARD)
                .setLeftButtonVisible(true)
                .setRightButtonText(getString(R.string.button_cancel))
                .setRightButtonAction(CustomTaroDialogFragment.Action.DISMISS)
                .setRightButtonVisible(true)
                .setOnBackKeyAction(CustomTaroDialogFragment.Action.DISMISS);

        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }

    /**
     * Builds the forced-update dialog for the given download URL.
     */
    protected void buildApplicationUpdateRequiredDialog(String downloadUrl) {
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(20, "appUpdateRequiredDialog");
        // The target version name is derived from the URL itself, then set against the installed
        // version name from the Taro application instance to compose the message.
        String appVersionName = AppVersion.getAppVersionNameFromURL(downloadUrl);
        String message = new SyncMessageHandler().prepareSyncUpgradeRequiredMessage(this,
                Taro.getInstance().getAppVersionName(),
                appVersionName);

        // setUrl attaches the download URL to the bundle so the DOWNLOAD_APPLICATION_UPDATE action
        // of the left button has it available; the back key only dismisses.
        customDialogBuilder.setTitleText(getString(R.string.sync_update_available_and_required_dialog_title))
                .setMessageText(message)
                .setOnBackKeyAction(CustomTaroDialogFragment.Action.DISMISS)
                .setLeftButtonAction(CustomTaroDialogFragment.Action.DOWNLOAD_APPLICATION_UPDATE)
                .setLeftButtonText(getString(R.string.button_ok))
                .setLeftButtonVisible(true)
                .setUrl(downloadUrl);
        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }

    /**
     * Builds the downgrade-required dialog for the given download URL.
     */
    protected void buildApplicationDowngradeRequiredDialog(String downloadUrl) {
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(21, "appDowngradeRequiredDialog");
        String appVersionName = AppVersion.getAppVersionNameFromURL(downloadUrl);
        // Unlike the update case, the URL is passed into the message text itself, and the bundle
        // gets no setUrl; OK and back both only dismiss.
        String message = new SyncMessageHandler().prepareSyncDowngradeRequiredMessage(this,
                Taro.getInstance().getAppVersionName(),
                appVersionName,
                downloadUrl);

        customDialogBuilder.setTitleText(getString(R.string.sync_update_available_and_required_dialog_title))
                .setMessageText(message, true)
                .setOnBackKeyAction(CustomTaroDialogFragment.Action.DISMISS)
                .setLeftButtonAction(CustomTaroDialogFragment.Action.DISMISS)
                .setLeftButtonText(getString(R.string.button_ok))
                .setLeftButtonVisible(true);
        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }

    /**
     * Show GeoLocation dialog.
     */
    protected void buildGeoLocationDialog() {
        // Location-providers prompt: Yes opens the location settings action, No discards
        // geo-location tracking; no back-key action is set.
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(4, "geoLocationDialog");
        customDialogBuilder.setTitleText(getString(R.string.location_providers_not_enabled_label))
                .setMessageText(getString(R.string.location_providers_not_enabled_info))
                .setCancelable(true)
                .setLeftButtonText(getString(R.string.yes))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.GO_TO_LOCATION_PROVIDERS_SETTINGS)
                .setLeftButtonVisible(true)
                .setRightButtonText(getString(R.string.no))
                .setRightButtonAction(CustomTaroDialogFragment.Action.DISCARD_GEO_LOCATION_TRACKING)
                .setRightButtonVisible(true);
        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }

    /**
     * Show Incomplete Tasks dialog, when Job Tasks are not finished.
     *
     * @param jobName        - name put into the dialog's edit text
     * @param leftBtnAction  - action performed, when left button is clicked
     * @param rightBtnAction - action performed, when right button is clicked
     */
    protected void buildQuitIncompleteTaskDialog(String jobName, CustomTaroDialogFragment.Action leftBtnAction, CustomTaroDialogFragment.Action rightBtnAction) {
        // Shares the id 7 and the tag "quitTaskDialog" with buildQuitCompleteTaskDialog, so a
        // lookup by that tag finds whichever of the two is showing; only the title and body
        // strings differ.
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(7, "quitTaskDialog");
        // The job name is placed in the dialog's edit text; the save and discard buttons run
        // whatever actions the caller passes, so the caller decides what each choice does.
        customDialogBuilder.setTitleText(getString(R.string.leave_incomplete_job_title))
                .setMessageText(getString(R.string.leave_incomplete_job_body))
                .setCancelable(true)
                .setEditTextMessage(jobName)
                .setLeftButtonText(getString(R.string.save))
                .setLeftButtonAction(leftBtnAction)
                .setLeftButtonVisible(true)
                .setRightButtonText(getString(R.string.discard))
                .setRightButtonAction(rightBtnAction)
                .setRightButtonVisible(true);

        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }

    /**
     * Show Complete Tasks dialog, when ALL Job ActionTasks are finished.
     *
     * @param jobName        - name put into the dialog's edit text
     * @param leftBtnAction  - action performed, when left button is clicked
     * @param rightBtnAction - action performed, when right button is clicked
     */
    protected void buildQuitCompleteTaskDialog(String jobName, CustomTaroDialogFragment.Action leftBtnAction, CustomTaroDialogFragment.Action rightBtnAction) {
        // Same id, tag, buttons and edit text as buildQuitIncompleteTaskDialog, with the
        // complete-job title and body.
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(7, "quitTaskDialog");
        customDialogBuilder.setTitleText(getString(R.string.leave_complete_job_title))
                .setMessageText(getString(R.string.leave_complete_job_body))
                .setCancelable(true)
                .setEditTextMessage(jobName)
                .setLeftButtonText(getString(R.string.save))
                .setLeftButtonAction(leftBtnAction)
                .setLeftButtonVisible(true)
                .setRightButtonText(getString(R.string.discard))
                .setRightButtonAction(rightBtnAction)
                .setRightButtonVisible(true);

        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }

    /**
     * Builds the job-completed dialog offering sync now or sync later.
     */
    protected void buildSaveSyncDialog(String jobName, String templateName) {
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(8, "saveSyncDialog");

        // Non-cancelable, so the user must choose SYNC_NOW or SYNC_LATER. jobName fills the format
        // placeholder of job_completed_body, and templateName goes into the edit text through the
        // no-keyboard setter.
        customDialogBuilder.setTitleText(getString(R.string.job_completed_header))
                .setMessageText(String.format(getString(R.string.job_completed_body), jobName))
                .setCancelable(false)
                .setEditTextMessageNoKeyboard(templateName)
                .setLeftButtonText(getString(R.string.sync_now_label))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.SYNC_NOW)
                .setLeftButtonVisible(true)
                .setRightButtonText(getString(R.string.sync_later_label))
                .setRightButtonAction(CustomTaroDialogFragment.Action.SYNC_LATER)
                .setRightButtonVisible(true);

        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }

    /**
     * Show dialog, when the User wants to quit Collections TaskActivity from
     * DrillDowdActivity, and there are no required collection records for this TaskTemplate yet.
     */
    protected void buildCannotContinueJobDialog() {
        // Single-button, non-cancelable dialog whose only exit is the quit button, which runs
        // DISCARD_FROM_DRILL_DOWN_MISSING_REQUIRED_RECORD.
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(9, "cannotContinueJobDialog");

        customDialogBuilder.setTitleText(getString(R.string.job_cant_be_completed))
                .setMessageText(getString(R.string.no_required_record))
                .setCancelable(false)
                .setLeftButtonText(getString(R.string.quit_job))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.DISCARD_FROM_DRILL_DOWN_MISSING_REQUIRED_RECORD)
                .setLeftButtonVisible(true);

        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }

    /**
     * Show dialog, when the User wants to start collection job, but none ODK collection form is linked to TaskTemplete.
     */
    protected void buildCollectionFormIsMissingDialog() {
        // Message-only dialog with no title; its single non-cancelable OK button runs
        // GO_TO_DASHBOARD.
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(10, "collectionFormIsMissingDialog");

        customDialogBuilder.setMessageText(getString(R.string.get_odk_form_uri_failed))
                .setCancelable(false)
                .setLeftButtonText(getString(R.string.button_ok))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.GO_TO_DASHBOARD)
                .setLeftButtonVisible(true);

        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }


    /**
     * Show Task Instructions dialog.
     *
     * @param instructions instructions text, or null to show the default message
     */
    protected void buildInstructionsDialog(String instructions) {
        String message;
        // Only null falls back to the default text; an empty string is shown as given.
        if (instructions != null) {
            message = instructions;
        } else {
            message = getString(R.string.no_instructions);
        }

        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(12, "instructionDialog");
        customDialogBuilder.setTitleText(getString(R.string.job_instructions_label))
                .setMessageText(message)
                .setCancelable(true)
                .setLeftButtonText(getString(R.string.button_ok))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.DISMISS)
                .setLeftButtonVisible(true)
                .setOnBackKeyAction(CustomTaroDialogFragment.Action.DISMISS);
        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }


    /**
     * Shows the ListView dialog lists items:
     * <p/>
     * - New Job Action
     * - Saved Jobs Actions
     */
    protected void buildJobActionsDialog() {
        // Two rows are added, "new job" first and "open saved jobs" second, and they appear in the
        // list in that order; tapping a row runs OPEN_JOB.
        ArrayList<TaroListViewItemDto> listItems = new ArrayList<TaroListViewItemDto>();

        TaroListViewItemDto listItem = new TaroListViewItemDto(getString(R.string.new_job_action), TaroListViewItemDto.Item.ARROW_FLAG);
        listItems.add(listItem);

        listItem = new TaroListViewItemDto(getString(R.string.open_saved_jobs_action), TaroListViewItemDto.Item.ARROW_FLAG);
        listItems.add(listItem);

        // Non-cancelable and without buttons, so it closes only through a list tap or the back
        // key, which dismisses.
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(11, "jobActionsDialog");
        customDialogBuilder
                .setTitleText(getString(R.string.job_actions_dialog_title))
                .setListContent(listItems)
                .setListAction(CustomTaroDialogFragment.Action.OPEN_JOB)
                .setOnBackKeyAction(CustomTaroDialogFragment.Action.DISMISS)
                .setCancelable(false);

        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);

    }

    /**
     * Shows confirmation that the logs were cleared.
     *
     * @param logSizeDisplay size of the cleared logs, put into the message
     */
    protected void buildClearLogsConfirmationDialog(String logSizeDisplay) {
        // OK runs FINISH while the back key only runs DISMISS, so the two exits lead to different
        // outcomes; logSizeDisplay fills the placeholder in logs_cleared_info.
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(17, "clearLogConfirmationDialog");
        customDialogBuilder.setTitleText(getString(R.string.logs_cleared_label))
                .setMessageText(String.format(getString(R.string.logs_cleared_info), logSizeDisplay))
                .setCancelable(true)
                .setLeftButtonText(getString(R.string.button_ok))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.FINISH)
                .setLeftButtonVisible(true)
                .setOnBackKeyAction(CustomTaroDialogFragment.Action.DISMISS);
        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }

    /**
     * Canceling Sync dialog.
     */
    protected void buildCancelingSyncDialog() {
        // Progress-only dialog with no buttons, cancelable flag or back-key action set, so its
        // closing is left to the builder's defaults and to code that dismisses it.
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(18, "cancelingSyncDialog");
        customDialogBuilder.setTitleText(getString(R.string.sync_in_progress_dialog_label))
                .setMessageText(getString(R.string.sync_cancelled))
                .setProgressBar(true);
        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }

    /**
     * Progress dialog.
     */
    protected void buildProgressDialogWithCustomMessage(String message) {
        // Message-and-spinner dialog with no title or buttons, using the tag "progressDialog", by
        // which dismissNamedDialog can close it.
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(22, "progressDialog");
        customDialogBuilder.setMessageText(message)
                .setProgressBar(true);
        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }

    /**
     * Pop up error message about connection to the server failing.
     */
    protected void buildServerConnectionFailedCustomDialog(String serverUrl) {
        // Builds the server-connection-failed dialog around the given server URL.
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(13, "serverConnectionFailedDialog");

        // The message is plain concatenation: part one, then serverUrl, then part two; a null
        // serverUrl is therefore rendered as the text "null".
        customDialogBuilder.setTitleText(getString(R.string.connection_server_failed_title))
                .setMessageText(getString(R.string.connection_server_failed_message_part_one) + serverUrl + getString(R.string.connection_server_failed_message_part_two))
                .setLeftButtonText(getString(R.string.button_ok))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.DISMISS)
                .setLeftButtonVisible(true)
                .setRightButtonVisible(false)
                .setOnBackKeyAction(CustomTaroDialogFragment.Action.DISMISS)
                .setCancelable(true);

        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }

    protected void buildLogoutProgressCustomDialog() {
        // Logout sync progress: non-cancelable, with the cancel button and the back key both
        // running CANCEL_LOGOUT_SYNC.
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(5, "logoutSyncDialog");
        customDialogBuilder.setTitleText(getString(R.string.sync_in_progress_dialog_label))
                .setMessageText(getString(R.string.sync_in_progress_info_label))
                .setProgressBar(true)
                .setRightButtonText(getString(R.string.cancel_sync_button))
                .setRightButtonAction(CustomTaroDialogFragment.Action.CANCEL_LOGOUT_SYNC)
                .setRightButtonVisible(true)
                .setOnBackKeyAction(CustomTaroDialogFragment.Action.CANCEL_LOGOUT_SYNC)
                .setCancelable(false);
        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }

    public void buildLogoutSyncCompletedDialog() {
        // Both the OK button and the back key run LOGOUT_SYNC_COMPLETED, and touch-cancel is off,
        // so every way out of this dialog completes the logout.
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(6, "logoutSyncCompletedDialog");
        customDialogBuilder.setTitleText(getString(R.string.sync_complete_dialog_label))
                .setMessageText(getString(R.string.sync_complete_info_label))
                .setLeftButtonText(getString(R.string.button_ok))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.LOGOUT_SYNC_COMPLETED)
                .setLeftButtonVisible(true)
                .setOnBackKeyAction(CustomTaroDialogFragment.Action.LOGOUT_SYNC_COMPLETED)
                .setCancelable(false);
        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }

    /**
     * Dialog informs user about missing DCT events records in database.
     *
     * @param recordKey Keyword, which specify a type of missing record (i.e. action plan or task template
     */
    protected void buildMissingRecordsErrorDialog(String recordKey) {

        String dialogMessage;
        dialogMessage = String.format(getString(R.string.missing_records_error_dialog), recordKey);

        // Built with the no-argument builder, so unlike most dialogs here it gets no numeric id or
        // tag passed in.
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder();
        // Only the right button is shown; it and the back key both run FINISH, and touch-cancel is
        // off.
        customDialogBuilder.setTitleText(getString(R.string.error_title_bar))
                .setMessageText(dialogMessage)
                .setLeftButtonVisible(false)
                .setRightButtonVisible(true)
                .setRightButtonText(getString(R.string.button_ok))
                .setOnBackKeyAction(CustomTaroDialogFragment.Action.FINISH)
                .setRightButtonAction(CustomTaroDialogFragment.Action.FINISH)
                .setCancelable(false)
        ;


        CustomDialogBundle errorDialogBundle = customDialogBuilder.build();
        buildCustomDialog(errorDialogBundle);
    }

    /**
     * Dialog to confirm SaveJob deletion
     */
    protected void buildDeleteJobDialog() {
        // Cancel is on the left and Delete on the right; only the right button runs DELETE_JOB,
        // while the left button and the back key dismiss.
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder(19, "deleteJobDialog");
        customDialogBuilder.setTitleText(getString(R.string.delete_job_label))
                .setMessageText(getString(R.string.delete_job_message))
                .setLeftButtonText(getString(R.string.button_cancel))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.DISMISS)
                .setLeftButtonVisible(true)
                .setRightButtonText(getString(R.string.button_delete))
                .setRightButtonAction(CustomTaroDialogFragment.Action.DELETE_JOB)
                .setRightButtonVisible(true)
                .setOnBackKeyAction(CustomTaroDialogFragment.Action.DISMISS)
                .setCancelable(false);

        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }

    /**
     * Dialog informs user that something went wrong in application.
     */
    protected void buildSomethingWentWrongDialog() {
        // No-argument builder as in buildMissingRecordsErrorDialog; OK runs FINISH but the back
        // key and touch-cancel only close the dialog.
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder();
        customDialogBuilder.setTitleText(getString(R.string.something_went_wrong_dialog_title))
                .setMessageText(getString(R.string.something_went_wrong_dialog_text))
                .setCancelable(true)
                .setLeftButtonText(getString(R.string.ok))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.FINISH)
                .setLeftButtonVisible(true)
                .setOnBackKeyAction(CustomTaroDialogFragment.Action.DISMISS);

        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }

    /**
     * Dialog informs user about server errors
     */
    protected void buildShowErrorWithCustomActionDialog(List<ResponseError> errors, CustomTaroDialogFragment.Action buttonAction, CustomTaroDialogFragment.Action backAction) {
        // Error dialog built from the server's ResponseError list; the caller chooses what OK and
        // the back key do.
        CustomErrorDialogBundle.ErrorBuilder customErrorDialogBuilder = new CustomErrorDialogBundle.ErrorBuilder(23, "showErrorWithCustomActionDialog");
        // Shares id 23 and the tag "showErrorWithCustomActionDialog" with
        // buildErrorHandlerTaroPlatformCustomDialog.
        customErrorDialogBuilder.setResponseErrors(errors)
                .setTitleText(getString(R.string.error_title_bar))
                .setLeftButtonText(getString(R.string.button_ok))
                .setLeftButtonAction(buttonAction)
                .setLeftButtonVisible(true)
                .setOnBackKeyAction(backAction);
        CustomErrorDialogBundle customErrorDialog = customErrorDialogBuilder.build();
        buildCustomDialog(customErrorDialog);
    }

    /**
     * Common interface for building a custom dialog on each derived Activity class.
     *
     * @param customDialogBundle The content of the dialog
     */
    public void buildCustomDialog(CustomDialogBundle customDialogBundle) {
        // A null bundle is silently ignored: nothing is shown and mCurrentDialog is left as it
        // was.
        if (customDialogBundle != null) {
            createAndShow(customDialogBundle);
        }
    }

    /**
     * create dialog fragment and show it
     */
    private void createAndShow(CustomDialogBundle customDialogBundle) {
        try {
            CustomTaroDialogFragment customTaroDialogFragment = CustomTaroDialogFragment.newInstance(customDialogBundle);
            // The fragment is added under the bundle's dialog tag, which
            // getTaroFragmentDialogByTag and dismissNamedDialog later use to find it.
            customTaroDialogFragment.show(mFragmentManager, customDialogBundle.getDialogTag());
            // Assigned only after show returns, so if DialogAlreadyExistException is thrown
            // mCurrentDialog keeps pointing at the previous dialog.
            mCurrentDialog = customTaroDialogFragment;
        } catch (DialogAlreadyExistException ex) {

            // the dialog already exists, so only log it
            mLogger.logAction(mTag, ex.getMessage());
        }

    }


    /**
     * Shows the connection failed error dialog with "try again" and "ok" buttons
     *
     * @param errors errors list
     * @param buttonAction action of the "try again" button
     * @param backAction action of the back key
     */
    protected void buildErrorHandlerTaroPlatformCustomDialog(List<ResponseError> errors, CustomTaroDialogFragment.Action buttonAction, CustomTaroDialogFragment.Action backAction) {
        // Same id and tag as buildShowErrorWithCustomActionDialog but with two buttons: "try
        // again" runs the caller's action and OK only dismisses.
        CustomErrorDialogBundle.ErrorBuilder customErrorDialogBuilder = new CustomErrorDialogBundle.ErrorBuilder(23, "showErrorWithCustomActionDialog");
        customErrorDialogBuilder.setResponseErrors(errors)
                .setTitleText(getString(R.string.connection_failed_title))
                .setLeftButtonText(getString(R.string.try_again))
                .setLeftButtonAction(buttonAction)
                .setLeftButtonVisible(true)
                .setRightButtonAction(CustomTaroDialogFragment.Action.DISMISS)
                .setRightButtonText(getString(R.string.button_ok))
                .setRightButtonVisible(true)
                .setOnBackKeyAction(backAction);
        CustomErrorDialogBundle customErrorDialog = customErrorDialogBuilder.build();
        buildCustomDialog(customErrorDialog);
    }

    /**
     * Dismisses the current dialog, if it has one showing, and forgets it.
     */
    public void dismiss() {
        if (isDialogAvailable()) {
            // dismissAllowingStateLoss does not throw when called after the activity has saved its
            // state; the reference is cleared only when a live dialog was actually dismissed.
            mCurrentDialog.dismissAllowingStateLoss();
            mCurrentDialog = null;
        }
    }

    /**
     * Looks up a fragment by tag in the support fragment manager.
     */
    protected CustomTaroDialogFragment getTaroFragmentDialogByTag(String dialogTag) {
        // Fetched again here rather than read from mFragmentManager.
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag(dialogTag);
        CustomTaroDialogFragment toReturn = null;
        // instanceof is false for null, so the method returns null both when no fragment has the
        // tag and when a fragment of another type does.
        if (f instanceof CustomTaroDialogFragment) {
            toReturn = (CustomTaroDialogFragment) f;
        }

        return toReturn;

    }

    /**
     * Dismisses dialog by tag
     *
     * @param dialogTag Unique dialog's name
     */
    protected void dismissNamedDialog(String dialogTag) {
        // Closes the tagged dialog without touching mCurrentDialog, so if that dialog was the
        // current one, getCurrentDialog still returns it afterwards.
        DialogFragment namedDialog = getTaroFragmentDialogByTag(dialogTag);
        if (namedDialog != null) {
            namedDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Returns the recorded dialog, which can be null and can be a fragment whose dialog is already
     * gone; isDialogAvailable is the check for a live one.
     */
    protected synchronized CustomTaroDialogFragment getCurrentDialog() {
        return this.mCurrentDialog;
    }

    /**
     * Replaces the recorded dialog with the given fragment; null is accepted and makes
     * isDialogAvailable false.
     */
    public void setCurrentDialog(CustomTaroDialogFragment newDialog) {
        this.mCurrentDialog = newDialog;
    }

    /**
     * Handler for hiding SoftKeyboard
     */
    public void hideSoftKeyboard() {
        // Without a focused view there is no window token to use, so nothing is done.
        if (getCurrentFocus() != null) {
            try {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Flag 0 hides the keyboard with no extra conditions; any RuntimeException from
                // the service lookup or the call is logged and not rethrown.
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                        .getApplicationWindowToken(), 0);
            } catch (RuntimeException ex) {
                mLogger.logException(mTag, ex);
            }
        }
    }

    /**
     * Removes a shown notification of this app.
     */
    public void clearNotification(int notificationNum) {
        NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationManager.cancel(int) removes the notification posted with this id and no tag;
        // an id with no such notification is a no-op.
        notificationMgr.cancel(notificationNum);
    }
}
