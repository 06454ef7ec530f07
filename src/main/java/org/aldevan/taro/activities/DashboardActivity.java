/*
 * Serves as the main screen after login and drives the sync service through the generic base class
 * bound to SyncService. onCreate installs the crash handler, finishes a duplicate launcher
 * instance, flushes stored exception reports and loads the layout. Each onResume chooses one of
 * three paths: the upgrade screen, the login screen, or filling in the dashboard and processing
 * the current intent's extras, which happens once per new intent through the mProcessNewIntent
 * flag. Sync progress and results arrive in handleBroadcast as integer stage codes, and the final
 * stages stop the service and show either an error dialog or a success dialog.
 */
package org.aldevan.taro.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.authentication.OAuthLoginActivity;
import org.aldevan.taro.activities.fragments.TaroAlertDialogFragment;
import org.aldevan.taro.application.Directory;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.analytics.sinks.ExceptionAnalyticsDataSink;
import org.aldevan.taro.async.geolocation.GeoLocationTracker;
import org.aldevan.taro.async.services.SyncService;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.exceptions.TaroExceptionHandler;
import org.aldevan.taro.logic.LastSyncDateDisplayLogic;
import org.aldevan.taro.logic.errors.ResponseErrorHandler;
import org.aldevan.taro.logs.EnableLogsDialogHandler;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.netServices.authorization.AuthorizationManager;
import org.aldevan.taro.network.WebUtils;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;
import org.raltalor.collect.android.customization.utils.ImageUtils;

/**
 * The activity seen by the {@link org.aldevan.taro.model.User} upon login.
 */
public class DashboardActivity extends BackgroundServiceActivity<SyncService> {

    /**
     * Request code for the location settings screen; onActivityResult matches it to recheck the
     * location providers after the user returns.
     */
    private static final int LOCATION_PROVIDERS_SETTINGS = 10;
    /**
     * Static, so it survives the activity being recreated within the same process. Each onResume
     * passes it to EnableLogsDialogHandler and stores the result. It goes back to false in
     * goToLogsActivity and when a result with code 2 comes back for request 19 or 20, so the
     * dialog check can run again.
     */
    private static boolean sLogsRecordingAlreadyChecked = false;

    private AuthorizationManager mAuthManager;
    /**
     * Set in onUserLeaveHint and cleared at the end of every onResume, so location providers are
     * rechecked only when the user comes back after leaving the app.
     */
    private boolean mUserLeftTaro;
    /**
     * Keyed by drawable resource id; filled in initDrawableResources and recycled in
     * cleanUpDrawableResources.
     */
    private SparseArray<Bitmap> mBitmapCache;

    public DashboardActivity() {
        super(SyncService.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate so that a crash during the rest of creation is also
        // handled, with traces written under the stacktraces path.
        Thread.setDefaultUncaughtExceptionHandler(new TaroExceptionHandler(Directory.getInstance().getStacktracesPath()));

        super.onCreate(savedInstanceState);

        // When launched from the launcher while not being the root of the task,
        // finish instead of starting a second instance.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String intentAction = intent.getAction();
            // Only a launcher start (ACTION_MAIN with CATEGORY_LAUNCHER) is stopped here; other
            // intents still create this activity when it is not the task root. The null check on
            // the action comes before equals.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                mLogger.logAction(mTag,
                        "Instatiation detected: Main Activity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                // Returning skips the layout and field setup, so mAuthManager and the bitmap cache
                // stay unset for this instance.
                return;
            }
        }

        // Runs on every creation so that reports stored by earlier runs are sent before the
        // dashboard is used.
        dispatchExceptionsToAnalytics();

        mAuthManager = new AuthorizationManager();
        WebUtils.clearCookiesAndWebViewDatabaseIfUsingOAuth2(getApplicationContext());
        setContentView(R.layout.dashboard_view);

        // Setting the fonts of the TextViews in the dashboard.
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.taroText), RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.worksText), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.buttonsLayout), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.lastSyncLabel), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.lastSyncDate), RobotoFonts.ROBOTO_BOLD);

        // A stored code of 0 means none was saved yet, so the current one is stored. This keeps
        // isAppUpgradeNeeded false on first install: with a stored 0 it writes, say, 12, and only
        // a later build with code 13 sees 12 < 13 and asks for the upgrade.
        if (Taro.getInstance().getLastAppVersionCode() == 0) {
            Taro.getInstance().setLastAppVersionCodeToCurrentOne();
        }
    }

    /**
     * Initializes bitmaps for the views like buttons etc.
     * <p/>
     * The bitmaps are released in {@link #cleanUpDrawableResources()}.
     */
    private void initDrawableResources() {
        // A fresh cache is made on each onResume, so every lookup in createImageBitmap misses and
        // every icon is decoded again.
        mBitmapCache = new SparseArray<>();
        ImageView jobButtonView = (ImageView) findViewById(R.id.jobButton);
        ImageView syncButtonView = (ImageView) findViewById(R.id.syncButton);
        ImageView settingsButtonView = (ImageView) findViewById(R.id.settingButton);
        ImageView performanceButtonView = (ImageView) findViewById(R.id.performanceButton);

        // Each icon is decoded at its ImageView's layout size, so the bitmap is no larger than the
        // view needs.
        createImageBitmap(R.drawable.ico_job, jobButtonView.getLayoutParams());
        createImageBitmap(R.drawable.ico_sync, syncButtonView.getLayoutParams());
        createImageBitmap(R.drawable.ico_setting, settingsButtonView.getLayoutParams());
        createImageBitmap(R.drawable.ico_performance, performanceButtonView.getLayoutParams());

        jobButtonView.setImageBitmap(mBitmapCache.get(R.drawable.ico_job));
        syncButtonView.setImageBitmap(mBitmapCache.get(R.drawable.ico_sync));
        settingsButtonView.setImageBitmap(mBitmapCache.get(R.drawable.ico_setting));
        performanceButtonView.setImageBitmap(mBitmapCache.get(R.drawable.ico_performance));
    }

    /**
     * Sets the user name label of the dashboard to the name of the logged in user.
     */
    private void setUserNameLabel() {
        TextView userLabel = (TextView) findViewById(R.id.usernameLabel);
        userLabel.setText(Taro.getInstance().getUserName());
    }

    /**
     * Sets the last successful sync date and time to the dashboard footer view.
     */
    private void setLastSyncDate() {
        TextView lastSyncDateTextView = (TextView) findViewById(R.id.lastSyncDate);

        String lastSyncDate = LastSyncDateDisplayLogic.getLastSuccessfulSyncDateTimeForDisplay();
        lastSyncDateTextView.setText(lastSyncDate);
    }

    /**
     * Creates a smaller resolution image body decoded from a Resource with provided dimensions and a key.
     * This method creates an image body and adds it to the image cache represented as SparseArray object.
     *
     * @param resKey the key of a Bitmap.
     * @param lp     the dimension for drawable resource.
     */
    private void createImageBitmap(Integer resKey, ViewGroup.LayoutParams lp) {
        // Decodes only when no bitmap is cached under this key; a key that is already present
        // keeps its existing bitmap.
        if (mBitmapCache.get(resKey) == null) {
            mBitmapCache.put(resKey,
                    ImageUtils.decodeBitmapFromResource(getResources(),
                            resKey,
                            lp.width,
                            lp.height));
        }
    }

    /**
     * Recycles all bitmaps held in the image cache.
     */
    private void cleanUpDrawableResources() {
        // The cache is null when onCreate finished the activity early, because the activity is
        // then destroyed without any onResume.
        if (mBitmapCache != null) {
            for (int i = 0; i < mBitmapCache.size(); i++) {
                Bitmap bitmap = mBitmapCache.valueAt(i);
                // recycle frees the pixel memory, so a bitmap must never be drawn after this call;
                // that is why it runs only from onDestroy.
                bitmap.recycle();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        initDrawableResources();
        // The order matters: a pending upgrade comes before the login check, and the dashboard is
        // filled in only for a logged-in user on the current version.
        if (isAppUpgradeNeeded()) {
            moveToAppUpgradeActivity();
            // Also prompts for a sync when completed jobs are stored locally, alongside starting
            // the upgrade screen.
            checkForJobsToSyncAfterUpdate();
        } else if (!mAuthManager.isUserLoggedIn()) {
            moveToLoginActivity();
        } else {
            setUserNameLabel();
            setLastSyncDate();

            if (mUserLeftTaro) {
                checkLocationProviders();
            }
            // The handler gets the current flag and returns the new one; while it stays true,
            // later resumes in this process pass true back in.
            sLogsRecordingAlreadyChecked = new EnableLogsDialogHandler().handleEnableLogsDialog(sLogsRecordingAlreadyChecked, this);
            processIntentExtrasIfAny();
        }

        // Cleared on every path, so a leave hint counts only for the next resume.
        mUserLeftTaro = false;
        cancelOngoingSyncNotifications();
    }

    private void processIntentExtrasIfAny() {
        // the intent extras are checked on resume and processed only once per new intent
        Bundle extras = null;
        if (getIntent() != null) {
            extras = getIntent().getExtras();
        }

        // mProcessNewIntent is set in onActivityResult for requests 19 and 20 and cleared after
        // processing, so the same extras never show their dialogs twice across resumes.
        if (extras != null && mProcessNewIntent) {
            processIntentExtras(extras);
        }
    }

    private void processIntentExtras(Bundle extras) {
        // getBoolean gives false when the key is missing, so a sync starts only when asked for
        // explicitly.
        if (extras.getBoolean("startSyncTask")) {
            startSyncTask();
        }

        // Shows at most one dialog, in this priority: sync errors, then an available update, then
        // a required downgrade. The single-error key is read only when no result bundle is
        // present.
        if (extras.containsKey("threadResultKey")) {
            // Let's see if anything went wrong during last sync and show errors if any
            ProcessResultBundle resultBundle = (ProcessResultBundle) extras.getSerializable("threadResultKey");
            List<ResponseError> syncErrors = resultBundle.getSyncErrors();

            if (syncErrors != null && !syncErrors.isEmpty()) {
                buildCustomDialog(ResponseErrorHandler.generateErrorDialogBundle(this, syncErrors));
            } else if (resultBundle.isAppUpdateAvailable()) {
                setAppUpdateAvailableDialog(resultBundle.getAppUpdateDownloadUrl());
            } else if (resultBundle.isAppDowngradeRequired()) {
                setAppDowngradeRequiredDialog(resultBundle.getAppUpdateDownloadUrl());
            }
        } else if (extras.containsKey("singleErrorKey")) {
            // Show the single error passed with the intent
            ResponseError syncError = (ResponseError) extras.getSerializable("singleErrorKey");

            List<ResponseError> syncErrors = new ArrayList<>();
            syncErrors.add(syncError);
            buildCustomDialog(ResponseErrorHandler.generateErrorDialogBundle(this, syncErrors));
        }
        // Cleared even when neither key was present, so the intent is not checked again until a
        // new one arrives.
        mProcessNewIntent = false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Recorded before calling super; onResume reads it to decide whether to recheck location
        // providers.
        mUserLeftTaro = true;
        super.onUserLeaveHint();
    }

    private void checkLocationProviders() {
        GeoLocationTracker geoTracker = Taro.getInstance().getGeoLocationTracker();
        geoTracker.checkForLocationProviders();
        // The dialog appears only when no provider is enabled and the user has not already turned
        // tracking off through discardGeoLocationTracking.
        if (!geoTracker.isLocationProviderEnabled() && !geoTracker.isDontTrack()) {
            buildGeoLocationDialog();
        }
    }


    /**
     * Method to handle Allow Record Logs dialog positive button click
     */
    public void goToLogsActivity() {
        // in order to show the dialog again in case of positive button click
        sLogsRecordingAlreadyChecked = false;

        // Dismisses the enable-logs dialog by the tag it was shown with, if it is still attached,
        // before moving on to LogsActivity.
        TaroAlertDialogFragment dialogFragment = (TaroAlertDialogFragment) getSupportFragmentManager().findFragmentByTag("enableLogsDialog");
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }

        startActivity(new Intent(this, LogsActivity.class));
    }

    public void goToLocationProvidersSettings() {
        // Closes the current dialog first; the result returns to onActivityResult under
        // LOCATION_PROVIDERS_SETTINGS.
        dismiss();
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_PROVIDERS_SETTINGS);
    }

    public void discardGeoLocationTracking() {
        GeoLocationTracker geoTracker = Taro.getInstance().getGeoLocationTracker();

        Taro.getInstance().showCustomToast(R.string.location_providers_not_enabled_warning, 10);
        // Setting don't-track stops checkLocationProviders from showing the geolocation dialog
        // again.
        geoTracker.setDontTrack(true);
    }

    private boolean isAppUpgradeNeeded() {
        int previousVersionCode = Taro.getInstance().getLastAppVersionCode();
        // True only for a stored nonzero code below the running one; for example, a stored 12 with
        // a running 13 gives true, while a stored 0 or 13 gives false.
        return previousVersionCode > 0 && previousVersionCode < Taro.getInstance().getAppVersionCode();
    }

    private void moveToAppUpgradeActivity() {
        Intent intent = new Intent(this, AppUpgradeActivity.class);
        startActivity(intent);
    }

    private void moveToLoginActivity() {
        Intent intent = new Intent();
        intent.setClass(this, OAuthLoginActivity.class);
        // Request code 20 is handled in onActivityResult, where the returned intent replaces this
        // one so its extras are processed on the next resume.
        int requestCode = 20;
        mLogger.logAction(mTag, "User is not authorized for DashboardActivity. Moving to OAuthLoginActivity.");
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleanUpDrawableResources();
    }

    @Override
    protected void handleBroadcast(Intent intent) {
        ProcessResultBundle resultBundle;
        // A missing code reads as 0 and falls through to the default progress branch.
        int stage = intent.getIntExtra("broadcastMessageCode", 0);

        switch (stage) {
            // Stage 4 carries the full result bundle, and finalizeSync shows either its errors or
            // the success dialog before the service is stopped.
            case 4:
                List<ResponseError> syncErrors;
                resultBundle = (ProcessResultBundle) intent.getExtras().getSerializable("threadResultKey");
                syncErrors = resultBundle.getSyncErrors();

                finalizeSync(syncErrors);

                stopService(getServiceIntent());

                break;

            // Stage 7 always closes the progress dialog but shows a dialog only when the bundle
            // holds errors, so no success dialog appears.
            case 7:
                dismiss();
                checkIfHasAnyErrorToShow(intent.getExtras());
                stopService(getServiceIntent());

                break;

            // Stage 6 carries one error, which is wrapped in a list so it can reuse the
            // error-dialog path.
            case 6:
                ResponseError responseError = (ResponseError) intent.getExtras().getSerializable("singleErrorKey");

                List<ResponseError> errors = new ArrayList<>();
                errors.add(responseError);
                finalizeSync(errors);
                stopService(getServiceIntent());

                break;

            default:
                // Every other code, including the 0 default, is treated as a progress step.
                setCurrentSyncProgressInfo(stage);
                break;
        }
    }

    private void checkIfHasAnyErrorToShow(Bundle extras) {
        ProcessResultBundle resultBundle = (ProcessResultBundle) extras.getSerializable("threadResultKey");
        List<ResponseError> syncErrors = resultBundle.getSyncErrors();
        if (syncErrors != null && !syncErrors.isEmpty()) {
            finalizeSync(syncErrors);
        }
    }

    // Finishes the sync by showing either the errors or the success dialog
    private void finalizeSync(List<ResponseError> errors) {
        setUserNameLabel();

        // Both paths close the current dialog (the success path through setCompleteSyncDialog).
        // Only a clean sync refreshes the last sync date.
        if (errors != null && !errors.isEmpty()) {
            dismiss();
            buildCustomDialog(ResponseErrorHandler.generateErrorDialogBundle(this, errors));
        } else {
            setLastSyncDate();
            setCompleteSyncDialog();
        }
    }

    public void setCompleteSyncDialog() {
        dismiss();
        buildSyncSuccessDialog();
    }

    /**
     * "Go Jobs" button callback
     *
     * @param v-layout representation
     */
    public void onJobCallback(View v) {
        Intent intent = new Intent(this, JobListActivity.class);
        startActivity(intent);
    }

    /**
     * Performance button callback.
     *
     * @param v - behavior on click button.
     */
    public void onPerformanceCallback(View v) {
        Intent intent = new Intent(this, PerformanceActivity.class);
        startActivity(intent);
    }

    /**
     * Sync job button callback.
     *
     * @param v callback view.
     */
    public void onSyncCallback(View v) {
        startSyncTask();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultDataIntent) {
        super.onActivityResult(requestCode, resultCode, resultDataIntent);
        switch (requestCode) {
            case LOCATION_PROVIDERS_SETTINGS:
                GeoLocationTracker geoLocationTracker = Taro.getInstance().getGeoLocationTracker();
                geoLocationTracker.checkForLocationProviders();

                if (!geoLocationTracker.isLocationProviderEnabled()) {
                    Taro.getInstance().showCustomToast(R.string.location_providers_not_enabled_warning, 10);
                    geoLocationTracker.setDontTrack(true);
                }
                break;
            case 19:
            case 20:
                // The result intent becomes the activity's intent, and the flag makes the next
                // onResume process its extras. A result code of 2 also resets the logs flag so the
                // enable-logs check runs again.
                setIntent(resultDataIntent);
                mProcessNewIntent = true;
                if (resultCode == 2) {
                    sLogsRecordingAlreadyChecked = false;
                }
                break;

            default:
                break;
        }
    }

    private void startSyncTask() {
        // Stops a second sync from starting while one is running; the dialog already showing is
        // replaced by the sync dialog.
        if (backgroundProcessIsNotRunning()) {
            startService(getServiceIntent());
            dismiss();
            buildSyncDialog();
        }
    }

    public void onSettingsCallback(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen rather than finishing the dashboard, which stays
        // in its task.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_HOME);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(mainIntent);
    }

    private void dispatchExceptionsToAnalytics() {
        // we have to flush any Exceptions wasn't reported yet
        Map<String, ?> exceptions = Taro.getInstance().getTaroExceptionAnalyticsSharedPreferences().getAll();
        // Each stored value is the string passed to getExceptionSink; the preferences are then
        // cleared and committed synchronously, so no entry is flushed again on a later creation.
        for (Map.Entry<String, ?> exception : exceptions.entrySet()) {
            ExceptionAnalyticsDataSink.getExceptionSink((String) exception.getValue()).flush();
        }
        Taro.getInstance().getTaroExceptionAnalyticsSharedPreferences().edit().clear().commit();
    }

    private void checkForJobsToSyncAfterUpdate() {
        JobAndTaskActivitiesDao dao = new JobAndTaskActivitiesDao();
        // Prompts only when at least one completed job is stored.
        if (dao.getAllCompletedJobsOrderedByEndDateAsc().size() > 0) {
            buildPromptToSyncDialog();
        }
    }
}
