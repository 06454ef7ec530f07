/*
 * Base for activities that drive one TaroService subclass, chosen by the Class given to the
 * constructor: sync, logout or re-download of jobs data. The service is bound in onStart and
 * unbound in onStop, and mService is filled when the connection arrives. Local broadcast receivers
 * are registered in onCreate for the action that matches the service class and removed in
 * onDestroy. Message codes 7, 9 and 10 are handled here, covering authentication failure, a
 * required update and a required downgrade. Every other code is passed to the subclass through
 * handleBroadcast.
 */
package org.aldevan.taro.activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.application.Directory;
import org.aldevan.taro.appupgrade.NewAppVersionDownloadHandler;
import org.aldevan.taro.async.LocalBinder;
import org.aldevan.taro.async.services.LogoutService;
import org.aldevan.taro.async.services.ReDownloadJobsDataService;
import org.aldevan.taro.async.services.SyncService;
import org.aldevan.taro.async.services.TaroService;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.logic.AppVersion;
import org.aldevan.taro.logic.SyncBroadcastToMessageResolver;
import org.aldevan.taro.model.errors.ResponseError;

public abstract class BackgroundServiceActivity<T extends TaroService> extends TaroActivity {
    /**
     * Decides which broadcast action onCreate listens for, which notifications are cancelled, and
     * which service getServiceIntent targets.
     */
    protected Class<T> mServiceClass;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     */
    protected boolean mBound;
    /**
     * Null until the first onServiceConnected and not cleared on unbind, so methods that call it
     * rely on a connection having been made at least once.
     */
    protected TaroService mService;

    /**
     * Kept across recreation through onSaveInstanceState and onCreate, and set back to true by
     * onNewIntent.
     */
    protected boolean mProcessNewIntent = true;

    public BackgroundServiceActivity(Class<T> serviceClass) {
        mServiceClass = serviceClass;
    }

    public void performLoginProcess() {
        mLogger.logAction(mTag, "Authorization exception occurred. Performing login process.");

        Intent intent = new Intent();
        intent.setClass(this, DashboardActivity.class);
        // With CLEAR_TOP, an existing DashboardActivity in the task is brought forward and the
        // activities above it are finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void cancelSync() {
        // Calls mService directly, so it needs a service connection made earlier.
        mService.cancel();

        dismiss();
        buildCancelingSyncDialog();
    }

    protected ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName componentName) {
            mBound = false;
        }
    };

    private BroadcastReceiver mSyncMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logReceivedBroadcast(intent);

            // A missing code reads as 0 and falls to the default branch.
            int messageCode = intent.getIntExtra("broadcastMessageCode", 0);
            ProcessResultBundle syncResultBundle = (ProcessResultBundle) intent.getExtras().getSerializable("threadResultKey");

            switch (messageCode) {

                case 7:
                    // An authentication failure replaces the current dialog with a
                    // refresh-token-expired error, passing PERFORM_LOGIN_PROCESS for both action
                    // arguments; other results with code 7 go to the subclass.
                    if (syncResultBundle.isAuthenticationError()) {
                        dismiss();

                        List<ResponseError> errors = Arrays.asList(ResponseError.createStaticResponseError(org.aldevan.taro.model.errors.Error.createOAuth2RefreshTokenExpiredError()));

                        buildShowErrorWithCustomActionDialog(errors, CustomTaroDialogFragment.Action.PERFORM_LOGIN_PROCESS, CustomTaroDialogFragment.Action.PERFORM_LOGIN_PROCESS);
                    } else {
                        handleBroadcast(intent);
                    }

                    break;
                case 9:
                    // Codes 9 and 10 stop the service and return without calling handleBroadcast,
                    // so subclasses never see them.
                    setAppUpdateAvailableDialog(syncResultBundle.getAppUpdateDownloadUrl());

                    stopService(getServiceIntent());
                    return;
                case 10:
                    setAppDowngradeRequiredDialog(syncResultBundle.getAppUpdateDownloadUrl());

                    stopService(getServiceIntent());
                    return;
                default:
                    handleBroadcast(intent);
                    break;
            }
        }
    };

    /**
     * Dismisses the current dialog once the last sync result screen has finished,
     * unless a background process is still running.
     */
    private BroadcastReceiver mLastSyncResultClosedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissDialogAfterGettingBackFromLastSyncResultActivity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter;

        // Each supported service class maps to its own broadcast action.
        if (SyncService.class.equals(mServiceClass)) {
            intentFilter = new IntentFilter("org.aldevan.taro.intent.action.SYNC_BROADCAST");
        } else if (LogoutService.class.equals(mServiceClass)) {
            intentFilter = new IntentFilter("org.aldevan.taro.intent.action.LOGOUT_BROADCAST");
        } else if (ReDownloadJobsDataService.class.equals(mServiceClass)) {
            intentFilter = new IntentFilter("org.aldevan.taro.intent.action.RE_DOWNLOAD_JOBS_DATA_BROADCAST");
        } else {
            // Any other service class fails here, so subclasses must use one of the three classes
            // above.
            throw new TaroException("Unknown TaroService implementation class !");
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(mSyncMessageReceiver, intentFilter);

        LocalBroadcastManager.getInstance(this).registerReceiver(mLastSyncResultClosedReceiver, new IntentFilter("org.aldevan.taro.intent.action.LAST_SYNC_RESULT_ACTIVITY_FINISHED_BROADCAST"));

        // Restores the flag written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mProcessNewIntent = savedInstanceState.getBoolean("processNewIntent");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        /* Drop a leftover non-cancelable dialog when no service instance exists. */
        if (!(TaroService.isInstanceCreated()) && getCurrentDialog() != null && !getCurrentDialog().isCancelable()) {
            getCurrentDialog().dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("processNewIntent", mProcessNewIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // BIND_AUTO_CREATE creates the service if it does not exist yet.
        bindService(getServiceIntent(), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        mLogger.logAction(mTag, "onNewIntent");

        // After this check the flag is true whatever its earlier value.
        if (!mProcessNewIntent) {
            mProcessNewIntent = true;
        }

        // Makes getIntent() return the newest intent instead of the one that first launched the
        // activity.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Receivers stay registered from onCreate to onDestroy, longer than the binding, so
        // broadcasts can arrive while the service is unbound.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSyncMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLastSyncResultClosedReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mBound) {
            unbindService(mConnection);

            mBound = false;
        }
    }

    protected abstract void handleBroadcast(Intent broadcastMessageIntent);

    protected Intent getServiceIntent() {
        return new Intent(this, mServiceClass);
    }

    protected void cancelOngoingSyncNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Each service clears its own notification ids; the re-download service clears none.
        if (LogoutService.class.equals(mServiceClass)) {
            notificationManager.cancel(80013);
            notificationManager.cancel(80014);
        } else if (SyncService.class.equals(mServiceClass)) {
            notificationManager.cancel(80016);
        }
    }

    /**
     * Launches the package installer only when the saved APK exists, can be parsed, and has a
     * versionName equal to the name taken from the download URL. For example, if both give
     * "4.8.0", the installer opens and the method returns. A missing, unparseable or mismatched
     * file is logged and leads to the update-required dialog instead.
     */
    private void checkAlreadyDownloadedApkVersion(String appDownloadUrl) {
        String apkFilePath = Directory.getInstance().getTaroRoot() + File.separator + "TaroWorksNewVersion.apk";
        File apkFile = new File(apkFilePath);

        if (apkFile.exists()) {
            PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(apkFilePath, 0);

            mLogger.logAction(mTag, "Apk update file already exists.");

            if (packageInfo != null) {
                String currentApkVersionName = packageInfo.versionName;
                String newAppVersionName = AppVersion.getAppVersionNameFromURL(appDownloadUrl);

                if (newAppVersionName.equals(currentApkVersionName)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse("file://" + apkFilePath), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    return;
                } else {
                    mLogger.logAction(mTag, "Invalid apk update file version.");
                }
            } else {
                mLogger.logAction(mTag, "Apk update file corrupted.");
            }
        } else {
            mLogger.logAction(mTag, "Apk update file not exists.");
        }

        buildApplicationUpdateRequiredDialog(appDownloadUrl);
    }

    public synchronized void startDownloadAppTask(String appDownloadUrl) {
        new NewAppVersionDownloadHandler().download(this, appDownloadUrl);
    }

    protected void setCurrentSyncProgressInfo(int messageCode) {
        SyncBroadcastToMessageResolver syncBroadcastToMessageResolver = new SyncBroadcastToMessageResolver(this);
        String textMessage = syncBroadcastToMessageResolver.resolveTextMessage(messageCode);

        // Sets the text only when a dialog with a text view is showing.
        if (isDialogAvailable() && getCurrentDialog().getTextView() != null) {
            getCurrentDialog().getTextView().setText(textMessage);
        }
    }

    protected void dismissDialogAfterGettingBackFromLastSyncResultActivity() {
        // Relies on mService from a connection made earlier, because this can arrive while
        // unbound.
        if (!mService.isBackgroundProcessRunning()) {
            dismiss();
        }
    }

    protected boolean backgroundServiceUnboundedAndProcessNotRunning() {
        // Reads mService only when unbound, so it also relies on an earlier connection.
        return !mBound && !mService.isBackgroundProcessRunning();
    }

    protected boolean backgroundProcessIsNotRunning() {
        // Returns false only when bound and the service reports a running process; unbound or a
        // null service counts as not running.
        return (mBound && !mService.isBackgroundProcessRunning()) || !mBound || mService == null;
    }

    protected void setAppUpdateAvailableDialog(String appDownloadUrl) {
        // Clears the current dialog before the update check shows the installer or a new dialog.
        dismiss();
        checkAlreadyDownloadedApkVersion(appDownloadUrl);
    }

    protected void setAppDowngradeRequiredDialog(String appDownloadUrl) {
        dismiss();
        buildApplicationDowngradeRequiredDialog(appDownloadUrl);
    }

    private void logReceivedBroadcast(Intent intent) {
        int messageCode = intent.getIntExtra("broadcastMessageCode", 0);
        String broadcastAction = intent.getAction();
        // A null action is logged as "unknown action".
        String action = broadcastAction != null ? broadcastAction : "unknown action";

        mLogger.logAction(mTag, "Received broadcast with action " + action + " and message code " + messageCode + ".");
    }
}
