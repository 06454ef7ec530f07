/*
 * Computes the app's working directory paths once from an Android context and keeps them in one
 * shared instance. init must run before getInstance, and later init calls are ignored. Paths under
 * the external files directory are built by appending separator-prefixed names to a Taro root. The
 * database, backup and shared-preferences paths come from the context's internal storage. The
 * nested Legacy class gives fixed paths under the shared external storage root.
 */
package org.aldevan.taro.application;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.exception.TaroIllegalStateException;

/**
   Singleton class holding the paths to all directories and files taro needs to work properly.
 */
public final class Directory {
	private static final String TAG = Directory.class.getSimpleName();
	
	/**
	 * Each name starts with the separator, so plain concatenation gives paths such as "<external
	 * files dir>/Taro/logs".
	 */
	private static final String TARO_DIR_PATH = File.separator + "Taro";
	private static final String DATABASES_DIR_PATH = File.separator + "databases";
	private static final String STACKTRACES_DIR_PATH = File.separator + "stacktraces";
	private static final String MEDIA_RESOURCES_DIR_PATH = File.separator + "media_resources";
	private static final String LOGS_DIR_PATH = File.separator + "logs";

	private final String mTaroExternalDirectoryPath;
	private final String mTaroRoot;
	private final String mDatabasesPath;
	private final String mStacktracesPath;
	private final String mMediaResourcesPath;
    private final String mLogsPath;
    private final String mInternalDatabasesPath;
    private final String mFormInstancesBackupPath;
    private final String mSharedPrefsPath;

	private static Directory sInstance;
	
	private Directory(Context context) {
        // Passing null asks for the root of the app-specific external files directory, not a typed
        // subdirectory.
        mTaroExternalDirectoryPath = context.getExternalFilesDir(null).toString();

		// Every external path below hangs off this root, so changing TARO_DIR_PATH moves all of
		// them.
		mTaroRoot = mTaroExternalDirectoryPath + TARO_DIR_PATH;
		mDatabasesPath = mTaroRoot + DATABASES_DIR_PATH;
		mStacktracesPath = mTaroRoot + STACKTRACES_DIR_PATH;
        mMediaResourcesPath = mTaroRoot + MEDIA_RESOURCES_DIR_PATH;
        mLogsPath = mTaroRoot + LOGS_DIR_PATH;
        // Every database file path has the database directory as its parent, so only that parent
        // is kept.
        mInternalDatabasesPath = context.getDatabasePath("foobar").getParent();
        mFormInstancesBackupPath = new File(context.getFilesDir(), "instances_backup").getAbsolutePath();
        // This runs last in the constructor, so every other field is already set if this call logs
        // a warning.
        mSharedPrefsPath = getSharedPrefsPath(context);
	}
	
	/**
	 * Only the first call builds the instance, and any context passed later is ignored.
	 */
	public static void init(Context context) {
		if (sInstance == null) {
			sInstance = new Directory(context);
		}
	}
	
	/**
	 * Throws TaroIllegalStateException until init has been called.
	 */
	public static Directory getInstance() {
		if (sInstance == null) {
			throw new TaroIllegalStateException(Directory.class.getCanonicalName() + ".init() method must be called first");
		}
		return sInstance;
	}
	
	public String getTaroExternalDirectoryPath() {
		return mTaroExternalDirectoryPath;
	}
	
	public String getMediaResourcesPath() {
		return mMediaResourcesPath;
	}
	
	public String getLogsPath() {
		return mLogsPath;
	}
	
	public String getStacktracesPath() {
		return mStacktracesPath;
	}
	
	public String getTaroRoot() {
	    return mTaroRoot;
	}
	
	public String getDatabasesPath() {
		return mDatabasesPath;
	}

    public String getInternalDatabasesPath() {
        return mInternalDatabasesPath;
    }

    public String getFormInstancesBackupPath() {
        return mFormInstancesBackupPath;
    }

    public String getSharedPrefsPath() {
        return mSharedPrefsPath;
    }

    /**
     * Uses reflection to find a public getSharedPrefsFile(String) method on the context's runtime
     * class. It takes the parent directory of the file that method returns. If the method is
     * missing, not accessible, or throws, a warning is logged and the files-directory fallback is
     * used.
     */
    private String getSharedPrefsPath(Context context) {
        String result;
        try {
            Method m = context.getClass().getMethod("getSharedPrefsFile", String.class);
            File f = (File)m.invoke(context, "taro");
            result = f.getParent();
        } catch (NoSuchMethodException e) {
            TaroLoggerManager.getLogger().warn(TAG, "Failed to call getSharedPrefsFile: " + e.getMessage()
                    + "\n\nFalling back to getSharedPrefsPathFallback method. It may not work on some firmwares.");
            result = getSharedPrefsPathFallback(context);
        } catch (IllegalAccessException e) {
            TaroLoggerManager.getLogger().warn(TAG, "Failed to call getSharedPrefsFile: " + e.getMessage()
                    + "\n\nFalling back to getSharedPrefsPathFallback method. It may not work on some firmwares.");
            result = getSharedPrefsPathFallback(context);
        } catch (InvocationTargetException e) {
            TaroLoggerManager.getLogger().warn(TAG, "Failed to call getSharedPrefsFile: " + e.getMessage()
                    + "\n\nFalling back to getSharedPrefsPathFallback method. It may not work on some firmwares.");
            result = getSharedPrefsPathFallback(context);
        }
        return result;
    }

    /**
     * Resolves to a shared_prefs directory beside the files directory. The ".." segment stays in
     * the returned string, because getAbsolutePath does not normalize it.
     */
    private String getSharedPrefsPathFallback(Context context) {
        return new File(context.getFilesDir(), "../shared_prefs").getAbsolutePath();
    }

    /**
     * Provides backwards compatability to the old Taro or ODK data locations.
     */
    public static class Legacy {
        /**
         * This is read from the shared external storage root when Legacy is first loaded, not when
         * Directory.init runs.
         */
        private static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getPath();

        // paths used by ODK
        private static final String ODK_DIR_PATH = File.separator + "odk";
        private static final String FORMS_DIR_PATH = File.separator + "forms";
        private static final String INSTANCES_DIR_PATH = File.separator + "instances";
        private static final String METADATA_DIR_PATH = File.separator + "metadata";

        // legacy roots and paths
        public static final String TARO_LEGACY_ROOT = EXTERNAL_STORAGE_PATH + TARO_DIR_PATH;
        public static final String ODK_LEGACY_ROOT = EXTERNAL_STORAGE_PATH + ODK_DIR_PATH;
        public static final String LOGS_LEGACY_PATH = TARO_LEGACY_ROOT + LOGS_DIR_PATH;
        public static final String FORMS_LEGACY_PATH = ODK_LEGACY_ROOT + FORMS_DIR_PATH;
        public static final String INSTANCES_LEGACY_PATH = ODK_LEGACY_ROOT + INSTANCES_DIR_PATH;
        public static final String METADATA_LEGACY_PATH = ODK_LEGACY_ROOT + METADATA_DIR_PATH;

        /**
         * On SDK levels above 10 this returns the value of Taro.getAbsoluteDatabasesPath(). On
         * level 10 and below it returns "<external storage>/Taro/databases".
         */
        public static String getDatabaseLegacyPath() {
            String taroDatabaseLegacyExternalPath = TARO_LEGACY_ROOT + DATABASES_DIR_PATH;
            String result;
            if(Build.VERSION.SDK_INT > 10){
                result = Taro.getAbsoluteDatabasesPath();
            }else{
                result = taroDatabaseLegacyExternalPath;
            }
            return result;
        }
    }
}
