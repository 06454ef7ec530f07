/*
 * Migrates app data during an upgrade: it encrypts legacy files, shared preferences and SQLite
 * databases, moves the legacy directory trees into the package directory, and rewrites stored file
 * paths in the forms and instances tables and in one preference. The static prepare methods gather
 * the targets and the instance methods act on them, so callers pass each prepared list to the
 * matching encrypt method. The only state is the logger; the class itself enforces no order
 * between these steps.
 */
package org.aldevan.taro.logic.upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.aldevan.taro.application.Directory;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.utilities.FileUtils;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.security.Encryptor;
import org.syterio.taro.commons.security.Security;
import org.syterio.taro.commons.security.SharedPreferencesObfuscationWrapper;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.database.ODKDBOpenHelper;
import org.raltalor.collect.android.database.contracts.FormsContract;
import org.raltalor.collect.android.database.contracts.InstanceContract;

/**
 * Application version upgrade manager.
 *
 */
public class AppUpgradeManager {

    private static final String TAG = AppUpgradeManager.class.getSimpleName();
    /**
     * Suffix for the temporary encrypted copy, which is written beside the original and then
     * renamed over it.
     */
    private static final String ENCRYPTED_FILE_SUFFIX = "_encrypted";
    private Logger mTaroLogger = TaroLoggerManager.getLogger();

    /**
     * Encrypts files specified by parameter.
     * @param listOfFilesToEncrypt list of files to encrypt
     */
    public void encryptFiles(List<File> listOfFilesToEncrypt) {
        // Entries that are not regular files, such as directories or paths that no longer exist,
        // are skipped silently.
        for(File file : listOfFilesToEncrypt) {
            if(file.isFile()) {
                File encryptedFile = null;
                try {
                    mTaroLogger.logAction(TAG, "Encrypting file: " + file.getPath());
                    // For example, "app.log" is encrypted into "app.log_encrypted" in the same
                    // folder, and that name later takes the original's place.
                    encryptedFile = new File(file.getParentFile(), file.getName() + ENCRYPTED_FILE_SUFFIX);
                    // The destination file comes first and the plain source second.
                    Security.getInstance().getEncryptor().encryptFile(encryptedFile, file, false);
                    // The original is removed before the rename because the encrypted copy takes
                    // over the original file name.
                    file.delete();
                    encryptedFile.renameTo(file);
                    mTaroLogger.logAction(TAG, "Encryption completed");
                } catch (IOException e) {
                    // On failure the partial temporary file is removed and the error is rethrown
                    // unchecked, which ends the loop and leaves any remaining files unencrypted.
                    if(encryptedFile != null) {
                        encryptedFile.delete();
                    }
                    mTaroLogger.logAction(TAG, "Cannot encrypt file " + file.getPath());
                    throw new TaroUnexpectedException(e);
                }
            }
        }
    }

    /**
     * Encrypts files in shared preferences specified by parameter.
     * @param listOfPreferencesToEncrypt list of shared preferences to encrypt
     */
    public void encryptSharedPreferencesFiles(List<SharedPreferences> listOfPreferencesToEncrypt, Encryptor encryptor) {
        for(SharedPreferences sharedPreference : listOfPreferencesToEncrypt) {
            Map<String, ?> values = sharedPreference.getAll();
            // Keys are collected during the first pass and removed only after the wrapper's writes
            // have been applied.
            List<String> notEncryptedKeysToDelete = new ArrayList<>(values.size());
            SharedPreferencesObfuscationWrapper preferenceWrapper = new SharedPreferencesObfuscationWrapper(sharedPreference, encryptor);
            SharedPreferencesObfuscationWrapper.Editor editorWrapper = preferenceWrapper.edit();
            for (Map.Entry<String, ?> entry : values.entrySet()) {
                // A key the wrapper already holds is not overwritten, but its plain copy is still
                // scheduled for removal.
                if(!preferenceWrapper.contains(entry.getKey())) {
                    editorWrapper.put(entry.getKey(), entry.getValue());
                }
                notEncryptedKeysToDelete.add(entry.getKey());
            }
            editorWrapper.apply();
            // The raw editor is used for removal so the original, unwrapped key names are the ones
            // deleted.
            SharedPreferences.Editor preferencesEditor = sharedPreference.edit();
            for(String keyToDelete : notEncryptedKeysToDelete) {
                preferencesEditor.remove(keyToDelete);
            }
            preferencesEditor.apply();
        }
    }

    /**
     * Prepares list of files to encrypt.
     * @return list of files to encrypt
     */
    public static List<File> prepareFilesToEncrypt() {
        // Candidates are gathered into one list first and filtered by modification time at the
        // end.
        final List<File> filesToEncrypt = new LinkedList<>();
        final List<File> allFilesToEncrypt = new LinkedList<>();
        // add log files
        allFilesToEncrypt.addAll(Arrays.asList(FileUtils.getFilesFromDirectory(Directory.Legacy.LOGS_LEGACY_PATH)));

        // add files from forms directory
        allFilesToEncrypt.addAll(Arrays.asList(FileUtils.getFilesFromDirectory(Directory.Legacy.FORMS_LEGACY_PATH)));

        // add files from instances subfolders
        for(File instanceDir : FileUtils.getFilesFromDirectory(Directory.Legacy.INSTANCES_LEGACY_PATH)) {
            // listFiles returns null when instanceDir is not a readable directory, so such
            // entries are skipped.
            File[] instanceFiles = instanceDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Filter out a folder with metadata
                    File file = new File(dir, filename);
                    // Directories are rejected even if their names end in ".xml".
                    return file.isFile() && filename.endsWith(".xml");
                }
            });
            if(instanceFiles != null) {
                allFilesToEncrypt.addAll(Arrays.asList(instanceFiles));
            }
        }

        // Only files last modified before the app start time are encrypted.
        long appStartTime = Taro.getInstance().getAppStartTime();
        for(File file : allFilesToEncrypt) {
            // The comparison is strict, so a file modified exactly at the start time is left out.
            if(appStartTime > file.lastModified()) {
                filesToEncrypt.add(file);
            }
        }
        return filesToEncrypt;
    }

    /**
     * Prepares list of preferences files to encrypt.
     * @return list of shared preferences files to encrypt
     */
    public static List<SharedPreferences> prepareListOfSharedPreferencesToEncrypt(Context context) {
        final List<SharedPreferences> sharedPreferencesToEncrypt = new ArrayList<>();
        // Three fixed preference files are returned: the two named files and the default
        // preferences.
        sharedPreferencesToEncrypt.add(context.getSharedPreferences("taro", Context.MODE_PRIVATE));
        sharedPreferencesToEncrypt.add(context.getSharedPreferences("taro_persistent", Context.MODE_PRIVATE));
        sharedPreferencesToEncrypt.add(PreferenceManager.getDefaultSharedPreferences(context));
        return sharedPreferencesToEncrypt;
    }

    /**
     * Encrypts database files listed by {@param listOfDatabasesToEncrypt}.
     *
     * @param listOfDatabasesToEncrypt list of databases to encrypt
     */
    public void encryptDatabases(List<File> listOfDatabasesToEncrypt) {
        // Unlike encryptFiles, a failed database is only logged and the loop goes on to the next
        // one.
        for (File db : listOfDatabasesToEncrypt)
        {
            mTaroLogger.logAction(TAG, "Encrypting database: " + db.getPath());
            if(Security.getInstance().getEncryptor().encryptDatabase(db.getPath())) {
                mTaroLogger.logAction(TAG, "Encryption completed");
            } else {
                mTaroLogger.logAction(TAG, "Cannot encrypt database " + db.getPath());
            }
        }
    }

    /**
     * Fills a list with SQLite databases that need to be encrypted
     * @return list of databases to encrypt
     */
    public static List<File> prepareDatabasesToEncrypt() {
        final List<File> allFilesToEncrypt = new LinkedList<>();
        // add known databases from legacy database directory
        allFilesToEncrypt.addAll(Arrays.asList(FileUtils.getFilesFromDirectory(Directory.Legacy.getDatabaseLegacyPath(), new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Only these seven file names are taken from the legacy database directory; any
                // other database there is ignored.
                return Arrays.asList("indicatorPerformance.db", "job_templates.db", "media_resources.db", "metadata.db", "submission.db", "targetPerformance.db","taro_logs.db").contains(filename);
            }
        })));
        // add files from legacy metadata directory
        allFilesToEncrypt.addAll(Arrays.asList(FileUtils.getFilesFromDirectory(Directory.Legacy.METADATA_LEGACY_PATH)));
        final List<File> filesToEncrypt = new LinkedList<>();
        for(File file : allFilesToEncrypt) {
            // The extension check applies to both sources, so non-database files from the metadata
            // directory are dropped.
            if(FileUtils.checkIfHasDbExtension(file.getName())) {
                filesToEncrypt.add(file);
            }
        }
        return filesToEncrypt;
    }

    /**
     * Moves application files and directories from legacy paths to new locations (package directory).
     */
    public void moveAppFilesToPackageDir() {
        final File legacyTaroDir = new File(Directory.Legacy.TARO_LEGACY_ROOT);
        final File legacyOdkDir = new File(Directory.Legacy.ODK_LEGACY_ROOT);
        final File newTaroDirectory = new File(Directory.getInstance().getTaroExternalDirectoryPath());
        // Nothing is moved unless the legacy Taro root exists; in that case the legacy ODK
        // directory is also left alone even if it is present.
        if(legacyTaroDir.exists()) {
            // Move all files from legacy paths to proper paths
            if(newTaroDirectory.exists()) {
                // Delete existing directories
                FileUtils.deleteRecursive(newTaroDirectory.listFiles());
            }
            File newDir = new File(Directory.getInstance().getTaroRoot());
            // A failed rename is only logged, with no copy fallback, so the legacy files then stay
            // where they were.
            if(!legacyTaroDir.renameTo(newDir)) {
                mTaroLogger.logAction(TAG, "Cannot move directory " + legacyTaroDir.getPath() + " to " + newDir.getPath());
            }
            // move ODK directory to new path
            newDir = new File(Collect.ODK_ROOT);
            if(legacyOdkDir.exists() && !legacyOdkDir.renameTo(newDir)) {
                mTaroLogger.logAction(TAG, "Cannot move directory " + legacyOdkDir.getPath() + " to " + newDir.getPath());
            }
            // rebuild directory structure in new location
            Taro.createTaroDirs();
            Taro.createODKDirs();
        } else {
            mTaroLogger.logAction(TAG, "No files to be moved.");
        }
    }

    /**
     * Update paths in forms table of the forms database. All paths should point to files in new location (package directory).
     * Update paths in instances table of submission database. All paths should point to files in new location (package directory).
     */
    public void updatePathsInDatabases() {
        // The updates below read these columns by index, so this order must match indices 0, 1 and
        // 2.
        final String[] columnsFromTable = new String[]{"formMediaPath", "formFilePath", "jrcacheFilePath"};
        Cursor cursor = null;
        // formMediaPath, formFilePath and jrcacheFilePath
        cursor = ODKDBOpenHelper.getInstance().getFormsSQLiteHelper().query(FormsContract.FormsColumns.CONTENT_URI, columnsFromTable, null, null, null);
        if(cursor != null) {
            try {
                String[] pathSegments;
                String oldPath, newPath;
                // For each form row only the last segment of each stored path is kept and
                // re-based: for example "/sdcard/taro/forms/survey.xml" becomes Collect.FORMS_PATH
                // + "/survey.xml", and the cache path is re-based under Collect.CACHE_PATH.
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    oldPath = cursor.getString(0);
                    pathSegments = oldPath.split(File.separator);
                    newPath = Collect.FORMS_PATH + File.separator + pathSegments[pathSegments.length - 1];
                    values.put("formMediaPath", newPath);
                    final String oldFilePath = cursor.getString(1);
                    pathSegments = oldFilePath.split(File.separator);
                    newPath = Collect.FORMS_PATH + File.separator + pathSegments[pathSegments.length - 1];
                    values.put("formFilePath", newPath);
                    oldPath = cursor.getString(2);
                    pathSegments = oldPath.split(File.separator);
                    newPath = Collect.CACHE_PATH + File.separator + pathSegments[pathSegments.length - 1];
                    values.put("jrcacheFilePath", newPath);
                    // Rows are matched on the original formFilePath, so every row sharing that
                    // path receives the same new values.
                    final String where = "formFilePath=?";
                    final String[] whereArgs = {oldFilePath};
                    ODKDBOpenHelper.getInstance().getFormsSQLiteHelper().update(FormsContract.FormsColumns.CONTENT_URI, values, where, whereArgs);
                }
            } finally {
                // The cursor is closed even if an update throws part way through.
                cursor.close();
            }
        }

        // instanceFilePath
        cursor = ODKDBOpenHelper.getInstance().getInstanceSQLiteHelper().query(InstanceContract.InstanceColumns.CONTENT_URI, new String[]{"instanceFilePath"}, null, null, null);
        if(cursor != null) {
            try {
                while(cursor.moveToNext()) {
                    // File path in instances directory has following format: /taro/instances/formName/instanceXML.xml
                    String oldPath = cursor.getString(0);
                    String pathSegments[] = oldPath.split(File.separator);
                    ContentValues values = new ContentValues();
                    // The last two segments are kept: "/taro/instances/formA/inst.xml" becomes
                    // Collect.INSTANCES_PATH + "/formA/inst.xml", so the stored path needs at
                    // least two segments.
                    String newPath = Collect.INSTANCES_PATH + File.separator + pathSegments[pathSegments.length - 2] + File.separator + pathSegments[pathSegments.length - 1];
                    values.put("instanceFilePath", newPath);
                    final String where = "instanceFilePath=?";
                    final String[] whereArgs = {oldPath};
                    ODKDBOpenHelper.getInstance().getInstanceSQLiteHelper().update(InstanceContract.InstanceColumns.CONTENT_URI, values, where, whereArgs);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Updates preferences values.
     */
    public void updatePathsInPreferences() {
        // "lastTaroWorksFilesZipArchiveFilePath"
        String oldPath = Taro.getInstance().getPreferenceString("lastTaroWorksFilesZipArchiveFilePath");
        // An empty string means no archive path was saved, so nothing is rewritten.
        if(!oldPath.isEmpty()) {
            // only the file name is kept and moved under the new Taro root
            String pathSegments[] = oldPath.split(File.separator);
            // For example "/old/root/archive.zip" becomes getTaroRoot() + "/archive.zip".
            String newPath = Directory.getInstance().getTaroRoot() + File.separator + pathSegments[pathSegments.length - 1];
            Taro.getInstance().setPreferenceString("lastTaroWorksFilesZipArchiveFilePath", newPath);
        }
    }

    /**
     * Move existing ODK databases to internal storage.
     */
    public void moveODKDatabasesToInternalStorage() {
        final File oldMetadataDirectoryPath = new File(Taro.METADATA_PATH);
        try {
            mTaroLogger.logAction(TAG, "Moving ODK databases to internal storage");
            // Apache Commons IO copies the directory's contents into the destination; the source
            // is deleted only after the copy completes.
            org.apache.commons.io.FileUtils.copyDirectory(oldMetadataDirectoryPath, new File(Directory.Legacy.getDatabaseLegacyPath()));
            org.apache.commons.io.FileUtils.deleteDirectory(oldMetadataDirectoryPath);
            mTaroLogger.logAction(TAG, "Moving ODK databases completed");
        } catch (IOException e) {
            // If copying throws, the delete step never runs, so the original metadata directory is
            // kept; the error is logged and not rethrown.
            mTaroLogger.logAction(TAG, "Something went wrong during moving ODK databases: " + e.getMessage());
        }
    }
}
