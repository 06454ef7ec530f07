/*
 * Runs the app's data upgrade steps on the IntentService worker thread, choosing which steps to
 * run by comparing the stored last app version code against each target version. Each step stores
 * its own target code once its work is done, so the stored code follows the upgrade as it goes.
 * Every stage is sent as a local broadcast and also kept in a static field. The running instance
 * is exposed statically too, so other components can poll the current stage and whether the
 * service exists. The run ends by storing the current version code and broadcasting completion.
 */
package org.aldevan.taro.async.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.logic.upgrade.AppUpgradeManager;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.security.Encryptor;
import org.syterio.taro.commons.security.Security;

/**
 * Class for encrypting databases, shared preferences, files, moving data
 *
 */
public class AppUpgradeIntentService extends IntentService {

    private static final String TAG = AppUpgradeIntentService.class.getSimpleName();

    /**
     * These strings are the messages carried by the Progress constants below.
     */
    private static final String APP_UPGRADE_COMPLETED = "appUpgradeCompleted";
    private static final String ENCRYPT_FILES_STARTED = "encryptFilesStarted";
    private static final String ENCRYPT_SHARED_PREFERENCES_STARTED = "encryptSharedPreferencesStarted";
    private static final String ENCRYPT_DATABASES_STARTED = "encryptDatabasesStarted";
    private static final String MOVE_DATA_STARTED = "movingDirectoriesStarted";

    private LocalBroadcastManager mLocalBroadcastManager;
    private AppUpgradeManager mAppUpgradeManager;
    private Logger mLogger;
    private Encryptor mEncryptor;

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while a service instance
     * exists.
     */
    private static AppUpgradeIntentService sService;
    /**
     * Holds the last broadcast stage and is not cleared in onDestroy, so after a full run it keeps
     * APP_UPGRADE_COMPLETED; it is null until the first broadcast.
     */
    private static Progress sCurrentProgress;

    public static AppUpgradeIntentService getService() {
        return sService;
    }

    public static Progress getCurrentProgress() {
        return sCurrentProgress;
    }

    /**
     * Sent as the progress extra of the broadcast intent; enums are Serializable, so the constant
     * itself travels in the intent.
     */
    public enum Progress {
        ENCRYPT_FILES_STARTED(AppUpgradeIntentService.ENCRYPT_FILES_STARTED),
        ENCRYPT_SHARED_PREFERENCES_STARTED(AppUpgradeIntentService.ENCRYPT_SHARED_PREFERENCES_STARTED),
        ENCRYPT_DATABASES_STARTED(AppUpgradeIntentService.ENCRYPT_DATABASES_STARTED),
        MOVE_DATA_STARTED(AppUpgradeIntentService.MOVE_DATA_STARTED),
        /**
         * Shares the moving-data message, so getMessage returns the same text as
         * MOVE_DATA_STARTED; receivers must compare the constant to tell the two apart.
         */
        MOVE_ODK_DATABASES_STARTED(AppUpgradeIntentService.MOVE_DATA_STARTED),
        APP_UPGRADE_COMPLETED(AppUpgradeIntentService.APP_UPGRADE_COMPLETED);

        private String mMessage;

        Progress(String message) {
            mMessage = message;
        }

        public String getMessage() {
            return mMessage;
        }
    }

    public AppUpgradeIntentService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mAppUpgradeManager = new AppUpgradeManager();
        mLogger = TaroLoggerManager.getLogger();
        mEncryptor = Security.getInstance().getEncryptor();
        sService = this;
        mLogger.logAction(TAG, "Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sService = null;
        mLogger.logAction(TAG, "Service destroyed");
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Steps run in ascending order and each runs only if the stored code is below its target;
        // for example, a stored 25000 skips toVersion22800 and runs toVersion30000 and then
        // toVersion40400.
        int lastAppVersionCode = Taro.getInstance().getLastAppVersionCode();
        if (lastAppVersionCode < 22800) {
            toVersion22800();
        }
        if (lastAppVersionCode < 30000) {
            toVersion30000();
        }
        if (lastAppVersionCode < 40400) {
            toVersion40400();
        }
        // The stored code moves to the current version only after all needed steps have returned.
        Taro.getInstance().setLastAppVersionCodeToCurrentOne();
        broadcastProgress(Progress.APP_UPGRADE_COMPLETED);
    }

    /**
     * Encrypts files, then databases, then shared preferences, and stores 22800 only after all
     * three.
     */
    private void toVersion22800() {
        mLogger.logAction(TAG, "App upgrade to version 2.28 started");
        encryptFiles();
        encryptDatabases();
        encryptSharedPreferences();
        Taro.getInstance().setLastAppVersionCode(22800);
        mLogger.logAction(TAG, "App upgrade to version 2.28 completed");
    }

    private void toVersion30000() {
        mLogger.logAction(TAG, "App upgrade to version 3.00 started");
        moveDataToPackageDirectory();
        setCommunityURLPreferenceIfNeeded();
        Taro.getInstance().setLastAppVersionCode(30000);
        mLogger.logAction(TAG, "App upgrade to version 3.00 completed");
    }

    private void toVersion40400() {
        mLogger.logAction(TAG, "App upgrade to version 4.40 started");
        // Broadcast before the move, so listeners see this stage while the move runs.
        broadcastProgress(Progress.MOVE_ODK_DATABASES_STARTED);
        mAppUpgradeManager.moveODKDatabasesToInternalStorage();
        Taro.getInstance().setLastAppVersionCode(40400);
        mLogger.logAction(TAG, "App upgrade to version 4.40 completed");
    }

    /**
     * Method encrypting files
     */
    private void encryptFiles() {
        List<File> filesToUpgrade = AppUpgradeManager.prepareFilesToEncrypt();
        // The list is prepared first, but the stage is announced before the encryption work
        // starts.
        broadcastProgress(Progress.ENCRYPT_FILES_STARTED);
        mLogger.logAction(TAG, "Encrypting " + filesToUpgrade.size() + " files started");
        mAppUpgradeManager.encryptFiles(filesToUpgrade);
        mLogger.logAction(TAG, "Encrypting files completed");
    }

    /**
     * Method encrypting databases<br>
     */
    private void encryptDatabases() {
        List<File> databasesToUpgrade = AppUpgradeManager.prepareDatabasesToEncrypt();
        broadcastProgress(Progress.ENCRYPT_DATABASES_STARTED);
        mLogger.logAction(TAG, "Encrypting " + databasesToUpgrade.size() + " databases started");
        mAppUpgradeManager.encryptDatabases(databasesToUpgrade);
        mLogger.logAction(TAG, "Encrypting databases completed");
    }

    /**
     * Method encrypting shared preferences
     */
    private void encryptSharedPreferences() {
        mLogger.logAction(TAG, "Preparing list of shared preferences.");
        // The service itself is passed as the Context used to find the preference files.
        List<SharedPreferences> listOfSharedPreferencesFiles = AppUpgradeManager.prepareListOfSharedPreferencesToEncrypt(this);
        mLogger.logAction(TAG, "Finished preparing list of shared preferences.\n");
        mLogger.logAction(TAG, "Start encryption of existing key-value pairs in shared preferences.");
        broadcastProgress(Progress.ENCRYPT_SHARED_PREFERENCES_STARTED);
        // Uses the encryptor obtained in onCreate.
        mAppUpgradeManager.encryptSharedPreferencesFiles(listOfSharedPreferencesFiles, mEncryptor);
        mLogger.logAction(TAG, "Encrypting completed");
    }

    /**
     * Method moving old application data to a new directory structure
     */
    private void moveDataToPackageDirectory() {
        broadcastProgress(Progress.MOVE_DATA_STARTED);
        mLogger.logAction(TAG, "Moving application files to Android/data/org.aldevan.taro");
        // Files are moved first and the stored paths are updated afterwards, databases before
        // preferences.
        mAppUpgradeManager.moveAppFilesToPackageDir();
        mLogger.logAction(TAG, "Moving files completed");
        mLogger.logAction(TAG, "Updating paths in databases and preferences");
        mAppUpgradeManager.updatePathsInDatabases();
        mAppUpgradeManager.updatePathsInPreferences();
        mLogger.logAction(TAG, "Updating paths completed");
    }

    /**
     * Method setting community url and prompt preferences to values from legacy preferences.
     */
    private void setCommunityURLPreferenceIfNeeded() {
        Taro app = Taro.getInstance();
        String communityIdentityUrl = app.getIdentityUrl();
        // With no identity url, whether null or empty, nothing is changed.
        if (communityIdentityUrl == null || communityIdentityUrl.isEmpty()) {
            return;
        }

        // The legacy url preference becomes both the community url and the url prompt.
        String defaultUrl = app.getPreferenceString("url");
        app.setCommunityUrl(defaultUrl);
        app.setUrlPrompt(defaultUrl);
    }

    /**
     * method sending progress via {@link LocalBroadcastManager}
     *
     * @param progress {@link AppUpgradeIntentService.Progress}
     */
    private void broadcastProgress(Progress progress) {
        mLogger.logAction(TAG, "Sending local broadcast progress: " + progress.getMessage());
        Intent intent = new Intent("org.aldevan.taro.intent.action.APP_UPGRADE_PROGRESS");
        intent.putExtra("progress", progress);
        // Recorded before sending, so a receiver that calls getCurrentProgress sees this stage.
        sCurrentProgress = progress;
        mLocalBroadcastManager.sendBroadcast(intent);
    }

}
