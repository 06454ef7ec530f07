/*
 * Shows the progress of an app upgrade carried out by AppUpgradeIntentService and closes itself
 * once that upgrade reports completion. onCreate starts the service only when none is running and
 * the stored last version code is below the current one, and finishes at once when the app is
 * already on the current version. While the activity is resumed, a local broadcast receiver turns
 * each progress update into dialog text through ProgressMessageResolver. onResume also reads the
 * service's current progress directly, so it can show the dialog or finish even when no broadcast
 * arrives.
 */
package org.aldevan.taro.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.async.services.AppUpgradeIntentService;

public class AppUpgradeActivity extends TaroActivity {
    private static final String TAG = AppUpgradeActivity.class.getSimpleName();

    private AppUpgradeLocalBroadcastReceiver mBroadcastReceiver;
    /**
     * Version code recorded before this upgrade; compared with the current code in onCreate and
     * handed to the service as the "lastAppVersion" extra.
     */
    private int mLastAppVersionCode;
    private LocalBroadcastManager mLocalBroadcastManager;
    private ProgressMessageResolver mProgressMessageResolver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLastAppVersionCode = Taro.getInstance().getLastAppVersionCode();

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        mBroadcastReceiver = new AppUpgradeLocalBroadcastReceiver();
        mProgressMessageResolver = new ProgressMessageResolver();

        AppUpgradeIntentService service = AppUpgradeIntentService.getService();

        if (service == null) {
            // For example, a last code of 40600 against a current 40700 starts the service, while
            // equal codes finish the activity.
            if (mLastAppVersionCode < Taro.getInstance().getAppVersionCode()) {
                mLogger.logAction(TAG, "Service not running. Starting service.");

                startAppUpgradeService();
            } else {
                mLogger.logAction(TAG, "App already updated.");

                finish();
            }
        } else {
            // Nothing is started here; the dialog for the running upgrade is shown from onResume.
            mLogger.logAction(TAG, "Service already running.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter appUpgradeProgressIntentFilter = new IntentFilter();
        appUpgradeProgressIntentFilter.addAction("org.aldevan.taro.intent.action.APP_UPGRADE_PROGRESS");

        // The receiver is registered only between onResume and onPause, so progress sent while
        // paused is not received; the check below re-reads the current state to catch up.
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, appUpgradeProgressIntentFilter);

        // getCurrentProgress() can be null, which the resolver maps to the waiting-for-service
        // message.
        if (AppUpgradeIntentService.getCurrentProgress() != AppUpgradeIntentService.Progress.APP_UPGRADE_COMPLETED) {
            showProgressDialogOrChangeMessage(mProgressMessageResolver.resolveProgressMessage(this, AppUpgradeIntentService.getCurrentProgress()));
        } else {
            finalizeAppUpdate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    }

    private void startAppUpgradeService() {
        Intent intent = new Intent(this, AppUpgradeIntentService.class);
        intent.putExtra("lastAppVersion", mLastAppVersionCode);

        startService(intent);
    }

    private void showProgressDialogOrChangeMessage(String progressMessage) {
        CustomTaroDialogFragment currentDialog;

        // An existing current dialog is preferred, then a fragment tagged "progressDialog"; a new
        // progress dialog is built only when neither is found.
        if (getCurrentDialog() != null) {
            currentDialog = getCurrentDialog();
        } else {
            currentDialog = getTaroFragmentDialogByTag("progressDialog");
        }

        if (currentDialog != null) {
            currentDialog.getTextView().setText(progressMessage);
        } else {
            dismissNamedDialog("progressDialog");
            buildProgressDialogWithCustomMessage(progressMessage);
        }
    }

    private void finalizeAppUpdate() {
        finish();
    }

    private class AppUpgradeLocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast is expected to carry a Progress value under "progress", because the
            // log line below calls a method on it.
            AppUpgradeIntentService.Progress progress = (AppUpgradeIntentService.Progress) intent.getExtras().get("progress");

            mLogger.logAction(TAG, "Received progress broadcast: " + progress.getMessage());

            switch (progress) {
                case APP_UPGRADE_COMPLETED:
                    finalizeAppUpdate();
                    break;
                default:
                    showProgressDialogOrChangeMessage(mProgressMessageResolver.resolveProgressMessage(context, progress));
                    break;
            }
        }
    }

    /**
     * A null progress and any value not listed, APP_UPGRADE_COMPLETED included, resolve to the
     * waiting-for-service text.
     */
    private class ProgressMessageResolver {
        public String resolveProgressMessage(Context context, AppUpgradeIntentService.Progress progress) {
            String progressMessage;

            if (progress == null) {
                progressMessage = context.getString(R.string.waiting_for_service);
            } else {
                switch (progress) {
                    case ENCRYPT_FILES_STARTED:
                        progressMessage = context.getString(R.string.encrypting_files);
                        break;
                    case ENCRYPT_DATABASES_STARTED:
                        progressMessage = context.getString(R.string.encrypting_databases);
                        break;
                    case MOVE_DATA_STARTED:
                        progressMessage = context.getString(R.string.moving_app_data);
                        break;
                    case ENCRYPT_SHARED_PREFERENCES_STARTED:
                        progressMessage = context.getString(R.string.encrypting_preferences);
                        break;
                    case MOVE_ODK_DATABASES_STARTED:
                        progressMessage = context.getString(R.string.moving_odk_databases);
                        break;
                    default:
                        progressMessage = context.getString(R.string.waiting_for_service);
                        break;
                }
            }

            return progressMessage;
        }
    }
}
