package org.aldevan.taro.application;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

import org.aldevan.taro.R;
import org.aldevan.taro.application.analytics.TrackerManager;
import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.async.geolocation.GeoLocationTracker;
import org.aldevan.taro.dao.AuthDetailsDAO;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.utilities.DatabaseUtils;
import org.aldevan.taro.utilities.FileUtils;
import org.aldevan.taro.utilities.UrlUtils;
import org.syterio.taro.commons.application.SharedPrefsManager;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.resources.ResourcesGate;
import org.syterio.taro.commons.security.Hash;
import org.syterio.taro.commons.security.KeyProvider;
import org.syterio.taro.commons.security.Security;
import org.syterio.taro.commons.security.SharedPreferencesObfuscationWrapper;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.database.ODKDBOpenHelper;
import org.raltalor.collect.android.database.contracts.FormsContract;
import org.raltalor.collect.android.database.contracts.InstanceContract;

public class Taro extends Collect implements
        AuthDetailsDAO {
    /**
     * Assigned in onCreate or by initForTesting; getInstance returns null before either has run.
     */
    private static Taro singleton;
    /**
     * Read from the api_common_url string resource as the very first step of onCreate and never
     * changed afterwards.
     */
    private static String sApiCommonPart;

    public static final String APP_NAME = "Taro";

    /**
     * Stored as a boxed Long starting at 0; this class only holds it through the getter and setter
     * and applies no rule to it.
     */
    private Long mLastClickTimeStamp = 0L;
    private GeoLocationTracker mGeoLocationTracker;
    private TaroLogger mTaroLogger;
    /**
     * Zero until setLastSyncStartTime runs; updateLastSyncTime subtracts it from the current time,
     * so the start must be recorded first for the duration to be the length of the sync.
     */
    private long mLastSyncStartTimeInMillis;
    /**
     * Null until onCreate calls Security.init; every wrapped preferences getter dereferences it.
     */
    private Security mSecurity;
    private long mAppStartTime;

    /**
     * Shared static formatter; the hh field is a 1–12 hour with no AM/PM field in the pattern.
     */
    public static final DateFormat TARO_INTERNAL_DATE_FORMATTER = new SimpleDateFormat(
            "dd.MM.yyyy_hh.mm.ss.SSS", Locale.getDefault());

    private Directory mDirectory;

    public Long getLastClickTimeStamp() {
        return this.mLastClickTimeStamp;
    }

    public void setLastClickTimeStamp(Long lastClickTimeStamp) {
        this.mLastClickTimeStamp = lastClickTimeStamp;
    }

    public static Taro getInstance() {
        return singleton;
    }

    public static String getApiCommonPart() {
        return sApiCommonPart;
    }

    /**
     * Builds a new wrapper on each call around the private "taro" file, so callers must not rely
     * on holding one instance; values are read and written through the Security encryptor.
     */
    public SharedPreferences getTaroSharedPreferences() {
        return new SharedPreferencesObfuscationWrapper(getSharedPreferences("taro",
                Context.MODE_PRIVATE), mSecurity.getEncryptor());
    }

    /**
     * The "taro_persistent" file is separate from the one cleared by clearSharedPreferences, so
     * values here, such as lastAppVersion, survive a local data wipe.
     */
    public SharedPreferences getTaroPersistentSharedPreferences() {
        return new SharedPreferencesObfuscationWrapper(getSharedPreferences("taro_persistent",
                Context.MODE_PRIVATE), mSecurity.getEncryptor());
    }

    public SharedPreferences getTaroExceptionAnalyticsSharedPreferences() {
        return new SharedPreferencesObfuscationWrapper(getSharedPreferences("taro_analytics",
                Context.MODE_PRIVATE), mSecurity.getEncryptor());
    }

    /**
     * Each call stores the description under a fresh random UUID key, so reporting the same
     * description twice yields two separate entries rather than one overwritten value.
     */
    public void addExceptionToAnalytics(String exceptionDescription) {
        SharedPreferences.Editor editor = getTaroExceptionAnalyticsSharedPreferences().edit();
        editor.putString(UUID.randomUUID().toString(), exceptionDescription).apply();
    }

    public String getIMEI() {
        TelephonyManager tManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);

        return tManager.getDeviceId();
    }

    /**
     * Prefers the Settings.Secure ANDROID_ID and only queries the telephony device id when that
     * lookup returns null.
     */
    public String getDeviceId_2() {
        String deviceId = Settings.Secure.getString(
                this.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (deviceId == null) {
            // Fall back to the IMEI when no Android ID is available
            deviceId = getIMEI();
        }
        return deviceId;
    }

    @Override
    public String getUserName() {
        // Returns an empty string when no user name has been stored, for example right after
        // clearAllLocalData.
        return getTaroSharedPreferences().getString("username", "");
    }

    @Override
    public String getOrganizationName() {
        return getTaroSharedPreferences().getString("company_name", "");
    }

    @Override
    public String getUserId_2() {
        // The user id is not stored; it is parsed on each call from the identity URL saved under
        // the "id" key.
        return UrlUtils.getSalesForceUserIdFromURL(getIdentityUrl());
    }

    public void setCompanyName(String companyName) {
        setPreferenceString("company_name", companyName);
    }

    public String getServerURL() {
        // Alias of getCommunityURL; both read the same "communityUrlKey" entry.
        return getCommunityURL();
    }

    public String getCommunityURL() {
        return getTaroSharedPreferences().getString("communityUrlKey", "");
    }

    public String getServerURLPrompt() {
        return getTaroSharedPreferences().getString("urlPromptKey", "");
    }

    public String getSessionToken() {
        return getTaroSharedPreferences().getString("access_token", "");
    }

    public String getRefreshToken() {
        return getTaroSharedPreferences().getString("refresh_token", "");
    }

    public String getIndicatorsUpdateTime() {
        return getTaroSharedPreferences().getString("indicatorsUpdateDate", "");
    }

    public void setPreferenceString(String key, String value) {
        // Writes into the encrypted "taro" file; apply updates the in-memory values at once and
        // persists to disk in the background.
        SharedPreferences.Editor editor = getSharedPreferenceEditor();
        editor.putString(key, value).apply();
    }

    public String getPreferenceString(String key) {
        // Missing keys come back as an empty string, so callers cannot tell an absent entry from
        // one stored as "".
        return getTaroSharedPreferences().getString(key, "");
    }

	/**
	 * Remove a preference entry.
	 * 
	 * @param key
	 */
    public void removePreferenceEntry(String key) {
        SharedPreferences.Editor editor = getSharedPreferenceEditor();
        editor.remove(key).apply();
    }

    public void setCommunityUrl(String communityUrl) {
        setPreferenceString("communityUrlKey", communityUrl);
    }


    public void setUrlPrompt(String url) {
        setPreferenceString("urlPromptKey", url);
    }

    public void setSessionToken(String sessionToken) {
        // The new access token is written and "session-id" is removed in one edit, so both changes
        // are applied together.
        getTaroSharedPreferences().edit().putString("access_token", sessionToken)
                .remove("session-id").apply();
    }

    public void setRefreshToken(String refreshToken) {
        getTaroSharedPreferences().edit().putString("refresh_token", refreshToken)
                .apply();
    }

    public void setIdentityUrl(String identityUrl) {
        getTaroSharedPreferences().edit().putString("id", identityUrl).apply();
    }

    public String getIdentityUrl() {
        return getTaroSharedPreferences().getString("id", "");
    }


    /**
     * Need to persist Choose image flag for interrupts or process kills during
     * choose image activity process.
     *
     * @return Choose Image flag. -1 if image choice was not set
     */
    public int getChooseImageFlag() {
        // Stored in preferences rather than in memory so the choice survives the process being
        // killed while the image picker is open.
        return getTaroSharedPreferences().getInt("choose_image", -1);
    }

    public void setChooseImageFlag(int chooseEventId) {
        getTaroSharedPreferences().edit().putInt("choose_image", chooseEventId).apply();
    }

    /**
     * Displays a custom toast message.
     *
     * @param message
     */
    public void showCustomToast(int message, int duration) {
        // Resolves the string resource id and forwards to the String overload.
        String string = getString(message);
        showCustomToast(string, duration);
    }

    /**
     * Displays a custom toast message.
     *
     * @param message
     */
    public void showCustomToast(String message, int duration) {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the Toast owns the view; the layout must contain a
        // TextView with id message.
        final View toastLayout = inflater.inflate(R.layout.toast_view, null);

        final TextView tv = (TextView) toastLayout.findViewById(R.id.message);
        tv.setText(message);

        // Built from the application context with a custom view, shown centred with no offset.
        final Toast t = new Toast(this);
        t.setView(toastLayout);
        t.setDuration(duration);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    public String getAppVersionName() {
        // Looks up this app's own package info; on failure it logs through TaroLoggerManager and
        // returns an empty string.
        try {
            String packageName = getPackageName();
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TaroLoggerManager.getLogger().logAction(APP_NAME,
                    "Cannot find application version name. Exception message " + e.getMessage());
            return "";
        }
    }

    public int getAppBuildNumber() {
        // Parses the tw_build_number string resource, so a non-numeric value there throws
        // NumberFormatException.
        return Integer.parseInt(getString(R.string.tw_build_number));
    }

    public int getAppVersionCode() {
        // Same lookup as getAppVersionName, but returns 0 when the package cannot be found.
        try {
            String packageName = getPackageName();
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            TaroLoggerManager.getLogger().logAction(APP_NAME,
                    "Cannot find application version code. Exception message " + e.getMessage());
            return 0;
        }
    }

    public ActivityManager.MemoryInfo getMemoryInfo() {
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Fills a fresh MemoryInfo from the ActivityManager system service on each call, so the
        // figures reflect the moment of the call.
        final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    public void setLastSyncStartTime() {
        mLastSyncStartTimeInMillis = System.currentTimeMillis();
    }

    public void updateLastSuccessfulSyncTime() {
        // A successful sync records its end time under "lastSuccessfulSyncTimeInMillis"; both
        // outcomes also overwrite "lastSyncDurationInMillis".
        updateLastSyncTime("lastSuccessfulSyncTimeInMillis");
    }

    public void updateLastUnsuccessfulSyncTime() {
        // An unsuccessful sync writes the end time under "lastSyncTimeInMillis" instead, leaving
        // the last successful time unchanged.
        updateLastSyncTime("lastSyncTimeInMillis");
    }

    private void updateLastSyncTime(String key) {
        final String LAST_SYNC_DURATION_IN_MILLIS = "lastSyncDurationInMillis";
        final SharedPreferences sharedPreferences = getTaroSharedPreferences();
        final long currentTimeInMillis = System.currentTimeMillis();
        // Example: a start recorded at 1,000 ms and a current time of 91,000 ms give a duration of
        // 90,000 ms, which is logged and stored next to the end time.
        final long lastSyncDurationInMillis = currentTimeInMillis - mLastSyncStartTimeInMillis;

        logSyncDuration(lastSyncDurationInMillis);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, currentTimeInMillis)
                .putLong(LAST_SYNC_DURATION_IN_MILLIS, lastSyncDurationInMillis).apply();
    }

    public void markSyncAsSuccessful() {
        setLastSyncSuccessfulKey(Boolean.TRUE);
    }

    public void markSyncAsUnsuccessful() {
        setLastSyncSuccessfulKey(Boolean.FALSE);
    }

    public boolean isLastSyncSuccessful() {
        // Defaults to false, so on a fresh install with no sync yet isLastSyncUnsuccessful reports
        // true.
        return getInstance().getTaroSharedPreferences().
                getBoolean("wasLastSyncSuccessful", Boolean.FALSE);
    }

    public boolean isLastSyncUnsuccessful() {
        return !isLastSyncSuccessful();
    }

    private void setLastSyncSuccessfulKey(boolean success) {
        final SharedPreferences sharedPreferences = getTaroSharedPreferences();

        // Only this boolean is written; sync times and durations are kept separately by
        // updateLastSyncTime.
        sharedPreferences.edit().putBoolean("wasLastSyncSuccessful", success).apply();
    }

    /**
     * This is to determine if we need to force an automatic download on upgrade
     * install
     */
    public void markLastSyncAsRedownloaded() {
        setLastSyncRedownloaded(Boolean.TRUE);
    }

    private void setLastSyncRedownloaded(boolean success) {
        final SharedPreferences sharedPreferences = getTaroSharedPreferences();

        // Stores the flag under "wasLastSyncRedownloaded" in the clearable "taro" file, so a data
        // wipe removes it.
        sharedPreferences.edit().putBoolean("wasLastSyncRedownloaded", success).apply();
    }

    public int getLastAppVersionCode() {
        // Returns 0 when no version has been recorded yet.
        return getTaroPersistentSharedPreferences().getInt("lastAppVersion", 0);
    }

    public void setLastAppVersionCode(int lastAppVersionCode) {
        getTaroPersistentSharedPreferences().edit().putInt("lastAppVersion", lastAppVersionCode).apply();
    }

    public void setLastAppVersionCodeToCurrentOne() {
        // Uses getAppVersionCode, so a failed package lookup stores 0 here.
        int currentVersionCode = getAppVersionCode();

        getTaroPersistentSharedPreferences().edit().putInt("lastAppVersion", currentVersionCode).apply();
    }

    public boolean isRecordingLogsOnDevice() {
        return getTaroSharedPreferences().getBoolean("recordingLogsOnDevice", false);
    }

    public void setRecordingLogsOnDevice(boolean flag) {
        // The flag is logged both before and after the preference write.
        TaroLoggerManager.getLogger().info(APP_NAME, "setRecordingLogsOnDevice: {}", flag);
        getTaroSharedPreferences().edit().putBoolean("recordingLogsOnDevice", flag).apply();
        TaroLoggerManager.getLogger().info(APP_NAME, "setRecordingLogsOnDevice: {}", flag);
    }

    public long getAppStartTime() {
        return mAppStartTime;
    }

    @Override
    public void onCreate() {
        // Read before anything else so getApiCommonPart has a value as soon as the application
        // object exists.
        sApiCommonPart = getResources().getString(R.string.api_common_url);

        strictMode();
        // Loads the SQLCipher native libraries before super.onCreate and before any helper that
        // may open an encrypted database.
        SQLiteDatabase.loadLibs(this);
        super.onCreate();
        disableConnectionReuseIfNecessary();

        Taro.singleton = this;
        // Directory must be initialised before setOdkPaths and createTaroDirs, which both build
        // paths from it.
        Directory.init(this);
        mDirectory = Directory.getInstance();

        // Overwrite ODK paths
        setOdkPaths();

        TrackerManager.init(this, isDeveloperModeEnabled());

        // Derives per-name keys by hashing the name with two fixed suffixes through
        // Hash.sha256Hex; the no-argument form uses the package name, so the key is stable for a
        // given install.
        final KeyProvider keyProvider = new KeyProvider() {
            @Override
            public String getKey() {
                return getKey(Taro.this.getPackageName());
            }

            @Override
            public String getKey(String name) {
                return Hash.sha256Hex(
                        name + "sckajlscmRxqYR9fgwaso7721ssc",
                        name + "alslcnaKErGrxCja3&&52+");
            }
        };
        // Security has to be ready before TaroDBOpenHelper.init and before any wrapped preferences
        // are created below, since both rely on the encryptor.
        Security.init(this, keyProvider);
        mSecurity = Security.getInstance();

        TaroDBOpenHelper.init();


        createODKDirs();
        // Throws TaroException when external storage is not mounted, which aborts the rest of
        // onCreate.
        createTaroDirs();

        SharedPreferences settings = new SharedPreferencesObfuscationWrapper(
                PreferenceManager.getDefaultSharedPreferences(Taro.singleton),
                mSecurity.getEncryptor());
        // On every start the default preferences are forced to a font size of "16" and any stored
        // "password" entry is removed.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("font_size", "16");
        editor.remove("password").apply();

        // Setup the GeoLocationTracker
        mGeoLocationTracker = new GeoLocationTracker(this);

        // Create and setup the app's logger
        mTaroLogger = new TaroLogger();

        // Record the start time
        mAppStartTime = System.currentTimeMillis();

        loadExternalResources();

        // SharedPrefsManager and the logger manager are initialised last, after the logger object
        // and resources exist.
        SharedPrefsManager.init(Taro.this, mSecurity);

        TaroLoggerManager.init(mTaroLogger);
    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_RUNNING_LOW and every higher level, such as RUNNING_CRITICAL or BACKGROUND,
        // flush the buffered logs to the database before the base class trims memory.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            mTaroLogger.saveLogsToDatabase();
        }

        super.onTrimMemory(level);
    }

    private void loadExternalResources() {
        // Initialises the gate, then copies six localized strings into it under fixed keys so code
        // that uses ResourcesGate can read them.
        ResourcesGate.init();
        ResourcesGate.addStringValue("finding_location_title",
                getString(R.string.finding_location_title));
        ResourcesGate.addStringValue("finding_location_info",
                getString(R.string.finding_location_info));
        ResourcesGate.addStringValue("input_date_time",
                getString(R.string.input_date_time));
        ResourcesGate.addStringValue("input_date",
                getString(R.string.input_date));
        ResourcesGate.addStringValue("add_row",
                getString(R.string.add_row));
        ResourcesGate.addStringValue("remove_row",
                getString(R.string.remove_row));
    }

    public GeoLocationTracker getGeoLocationTracker() {
        return this.mGeoLocationTracker;
    }

    public void clearAllLocalData() {
        // Clears the whole "taro" preferences file, without keeping any entries, then removes the
        // user files.
        clearSharedPreferences();
        clearUserFiles();
    }

    public void clearLocalDataForNewUser() {
        // Keeps the entries listed in getPreferencesToSave across the wipe, so the server URL
        // prompt survives a user change.
        Map<String, String> savedPreferences = getPreferencesToSave();
        clearSharedPreferences(savedPreferences);
        clearUserFiles();

        // Recording logs should be set if the developer mode was already enabled
        if (isDeveloperModeEnabled()) {
            setRecordingLogsOnDevice(true);
        }
    }

    private void clearUserFiles() {
        // Database helpers are closed before their files are deleted; the forms and instance
        // tables are then emptied through their content URIs with null selection, which deletes
        // all rows.
        ODKDBOpenHelper.getInstance().closeDatabases();
        ODKDBOpenHelper.getInstance().getFormsSQLiteHelper().delete(FormsContract.FormsColumns.CONTENT_URI, null, null);
        ODKDBOpenHelper.getInstance().getInstanceSQLiteHelper().delete(InstanceContract.InstanceColumns.CONTENT_URI, null, null);

        TaroDBOpenHelper.getInstance().closeDatabases();

        // deleteDatabase removes each named database, with its journal files, from the context's
        // default database location.
        deleteDatabase("metadata.db");
        deleteDatabase("targetPerformance.db");
        deleteDatabase("indicatorPerformance.db");
        deleteDatabase("submission.db");
        deleteDatabase("job_templates.db");
        deleteDatabase("media_resources.db");
        deleteDatabase("scoring.db");
        deleteDatabase("forms_metadata.db");

        // The same names are also deleted under the Directory databases path; File.delete just
        // returns false when a file is absent.
        new File(mDirectory.getDatabasesPath() + File.separator + "metadata.db").delete();
        new File(mDirectory.getDatabasesPath() + File.separator + "targetPerformance.db").delete();
        new File(mDirectory.getDatabasesPath() + File.separator + "indicatorPerformance.db").delete();
        new File(mDirectory.getDatabasesPath() + File.separator + "submission.db").delete();
        new File(mDirectory.getDatabasesPath() + File.separator + "job_templates.db").delete();
        new File(mDirectory.getDatabasesPath() + File.separator + "media_resources.db").delete();

        // The Taro root, the redirected ODK root and the form instance backup folder are emptied,
        // with database files left in place.
        FileUtils.deleteAllFilesExceptDatabases(new File(mDirectory.getTaroRoot() + File.separator));
        FileUtils.deleteAllFilesExceptDatabases(new File(Collect.ODK_ROOT + File.separator));
        FileUtils.deleteAllFilesExceptDatabases(new File(Directory.getInstance().getFormInstancesBackupPath()));
    }

    public SharedPreferences.Editor getSharedPreferenceEditor() {
        SharedPreferences prefs = getTaroSharedPreferences();
        return prefs.edit();
    }

    private void clearSharedPreferences(Map<String, String> savedPreferences) {
        // Wipes the whole file first, then writes the saved pairs back in a second editor; both
        // apply calls run in order.
        clearSharedPreferences();

        SharedPreferences.Editor editor = getSharedPreferenceEditor();

        for (String key : savedPreferences.keySet()) {
            editor.putString(key, savedPreferences.get(key));
        }

        editor.apply();
    }

    private void clearSharedPreferences() {
        SharedPreferences.Editor editor = getSharedPreferenceEditor();
        editor.clear().apply();
    }

    private Map<String, String> getPreferencesToSave() {
        Map<String, String> savedPreferences = new HashMap<String, String>();

        List<String> prefsToSaveList = new ArrayList<String>();

        // Only the URL prompt is kept; a key that was never set is saved and later restored as an
        // empty string.
        prefsToSaveList.add("urlPromptKey");

        for (String preferenceKey : prefsToSaveList) {
            savedPreferences.put(preferenceKey, getTaroSharedPreferences().getString(
                    preferenceKey, ""));
        }

        return savedPreferences;
    }

    private void logSyncDuration(long duration) {
        // The duration is formatted as minutes and seconds only; for example 90,000 ms gives "01m
        // 30s", and whole hours do not appear in the text.
        final DateFormat formatter = new SimpleDateFormat("mm'm 'ss's'", Locale.getDefault());
        final String timeFormatted = formatter.format(duration);

        TaroLoggerManager.getLogger().logAction(APP_NAME, "Duration of sync: " + timeFormatted);
    }

    /**
     * Saves the stacktrace to the device file system.
     *
     * @param throwable the caught Throwable.
     */
    public void writeStackTraceToFile(Throwable throwable) {
        // Writes into the stacktraces folder from Directory; the overload below lets the caller
        // choose the folder and returns the file path.
        FileUtils.writeStackTraceToFile(throwable, mDirectory.getStacktracesPath());
    }

    /**
     * Saves the stack trace information of the specified throwable and saves it either as a
     * private internal file or to external storage.
     *
     * @param throwable  the caught Throwable.
     * @param localPath  the local path to write to.
     * @return the absolute path of the error file.
     */
    public String writeStackTraceToFile(Throwable throwable, String localPath) {
        return FileUtils.writeStackTraceToFile(throwable, localPath);
    }

    public boolean isRunningGingerbreadVersion() {
        // Compares the platform API level string with 10, the Gingerbread level.
        return Integer.parseInt(Build.VERSION.SDK) == 10;
    }

    private void disableConnectionReuseIfNecessary() {
        if (isRunningGingerbreadVersion()) {
            // Turns off HTTP keep-alive for HttpURLConnection only on that API level; other
            // versions keep connection reuse.
            System.setProperty("http.keepAlive", "false");
        }
    }

    public boolean isDeveloperModeEnabled() {
        // Read from the dev_mode boolean resource, so it is fixed per build rather than switchable
        // at runtime.
        return getResources().getBoolean(R.bool.dev_mode);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void strictMode() {
        if (isDeveloperModeEnabled()) {
            // Only in developer builds: flags disk reads, disk writes and network use on the main
            // thread, and leaked SQLite objects, and records each violation in DropBox.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads().detectDiskWrites().detectNetwork()
                    .penaltyDropBox().build());

            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects().penaltyDropBox().build());
        }
    }

    private void setOdkPaths() {
        // Overwrite ODK paths
        ODK_ROOT = mDirectory.getTaroExternalDirectoryPath() + File.separator + "odk";
        FORMS_PATH = ODK_ROOT + File.separator + "forms";
        CASCADING_SELECTS_PATH = FORMS_PATH + File.separator + "cascadingSelects";
        INSTANCES_PATH = ODK_ROOT + File.separator + "instances";
        CACHE_PATH = ODK_ROOT + File.separator + ".cache";
        METADATA_PATH = ODK_ROOT + File.separator + "metadata";
        DATABASE_PATH = DatabaseUtils.getTaroDatabasePath(this);

        TMPFILE_PATH = CACHE_PATH + File.separator + "tmp.jpg";
        TMPDRAWFILE_PATH = CACHE_PATH + File.separator + "tmpDraw.jpg"; // For drawing
        TMPXML_PATH = CACHE_PATH + File.separator + "tmp.xml";
        // LOG_PATH is only the separator plus "log", not built from ODK_ROOT like the other paths.
        LOG_PATH = File.separator + "log";
    }

    // TODO: how much of this is used? Should we still support this hierarchy?
    public static void createTaroDirs() {
        String state = Environment.getExternalStorageState();

        // Directory creation needs mounted external storage; any other state throws TaroException.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // the SDCard should be mounted
            throw new TaroException("Taro: illegal SDCard state: " + state);
        }

        List<File> dirs = new LinkedList<File>();

        dirs.add(new File(Directory.getInstance().getTaroRoot()));
        dirs.add(new File(Directory.getInstance().getStacktracesPath()));
        dirs.add(new File(Directory.getInstance().getDatabasesPath()));
        dirs.add(new File(Directory.getInstance().getLogsPath()));
        dirs.add(new File(Directory.getInstance().getMediaResourcesPath()));

        // mkdir creates only the last path segment, so each parent must already exist; where one
        // listed entry is the parent of another, it has to come first in the list.
        for (File dir : dirs) {
            if (!dir.exists()) {
                if (!dir.mkdir()) {
                    throw new TaroException("Taro: cannot create directory: " + dir.getPath());
                }
            } else if (!dir.isDirectory()) {
                // An existing file with a directory's name is not replaced; startup fails with
                // TaroException instead.
                throw new TaroException("Taro: " + dir.getPath() + " is not a directory.");
            }
        }
    }

    public static String getAbsoluteDatabasesPath() {
        // Returns the value that setOdkPaths assigned to DATABASE_PATH during onCreate.
        return DATABASE_PATH;
    }

    public SharedPreferences getDemoSharedPreferences() {
        // Demo credentials live in their own encrypted file, so clearSharedPreferences and the
        // data-wipe methods leave them in place.
        return new SharedPreferencesObfuscationWrapper(getSharedPreferences("taroworks_demo",
                Context.MODE_PRIVATE), mSecurity.getEncryptor());
    }
    public void saveDemoUser(String demoUser) {
        getDemoSharedPreferences().edit().putString("demo_username", demoUser).apply();
    }
    public void saveDemoPass(String demoPass) {
        getDemoSharedPreferences().edit().putString("demo_userpass", demoPass).apply();
    }
    public String getDemoUser() {
        // Returns "unknown" when no demo user has been saved; getDemoPass uses the same default.
        return getDemoSharedPreferences().getString("demo_username", "unknown");
    }
    public String getDemoPass() {
        return getDemoSharedPreferences().getString("demo_userpass", "unknown");
    }

    public static void initForTesting(Taro singleton) {
        // Lets tests supply the instance returned by getInstance.
        Taro.singleton = singleton;
    }
}
