package org.syterio.taro.commons.backup;

import android.content.Context;

import java.io.File;

import org.joda.time.Days;
import org.syterio.taro.commons.application.CommonConstants;
import org.syterio.taro.commons.application.SharedPrefsManager;
import org.syterio.taro.commons.exception.BackupException;

/**
 * Reads and clears the backup of form instances kept in the "instances_backup" folder of the
 * application's files directory, and keeps the time of the last clearing in the Taro preferences.
 */
public class Backupper {

    private static final String FORM_INSTANCES_BACKUP_DIR_NAME = "instances_backup";

    private final File mFormInstancesBackupDir;

    public Backupper(Context context) {
        mFormInstancesBackupDir = new File(context.getFilesDir(), FORM_INSTANCES_BACKUP_DIR_NAME);
    }

    /** Time of the last clearing in epoch milliseconds, or 0 if the backup was never cleared. */
    public long getLastClearingOperation() {
        return SharedPrefsManager.getInstance().getTaroSharedPreferences()
                .getLong(CommonConstants.TaroSharedPreferencesKeys.LAST_BACKUP_CLEARING_OPERATION_KEY, 0);
    }

    /** Stores the current time as the time of the last clearing. */
    public void setLastClearingOperation() {
        SharedPrefsManager.getInstance().getTaroSharedPreferences().edit()
                .putLong(CommonConstants.TaroSharedPreferencesKeys.LAST_BACKUP_CLEARING_OPERATION_KEY,
                        System.currentTimeMillis())
                .apply();
    }

    /** Total size of the files in the backup; 0 when there is no backup folder. */
    public long getFormInstancesBackupSizeInBytes() throws BackupException {
        return mFormInstancesBackupDir.exists() ? sizeOf(mFormInstancesBackupDir) : 0;
    }

    /**
     * Deletes the backup files last modified more than the given days ago, and the folders this
     * leaves empty.
     */
    public void deleteFormInstancesBackupOlderThan(Days days) throws BackupException {
        if (mFormInstancesBackupDir.exists()) {
            long limit = System.currentTimeMillis() - days.toStandardDuration().getMillis();
            deleteOlderThan(mFormInstancesBackupDir, limit);
        }
    }

    private static long sizeOf(File dir) throws BackupException {
        long size = 0;
        for (File file : listFiles(dir)) {
            size += file.isDirectory() ? sizeOf(file) : file.length();
        }
        return size;
    }

    private static void deleteOlderThan(File dir, long limit) throws BackupException {
        for (File file : listFiles(dir)) {
            if (file.isDirectory()) {
                deleteOlderThan(file, limit);
                if (listFiles(file).length == 0) {
                    delete(file);
                }
            } else if (file.lastModified() < limit) {
                delete(file);
            }
        }
    }

    private static File[] listFiles(File dir) throws BackupException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new BackupException("Cannot list the backup folder " + dir.getPath());
        }
        return files;
    }

    private static void delete(File file) throws BackupException {
        if (!file.delete()) {
            throw new BackupException("Cannot delete the backup file " + file.getPath());
        }
    }
}
