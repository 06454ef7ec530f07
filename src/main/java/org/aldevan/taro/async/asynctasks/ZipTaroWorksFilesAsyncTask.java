/*
 * Builds a zip archive of app directories on a background thread, together with a temporary file
 * holding the encrypted cipher key. The two factory methods choose the directory set: logs and
 * stack traces, or those plus databases, form instance backups, shared preferences and Collect
 * instance and form paths. The constructor appends the key file to either set; doInBackground
 * writes the key just before zipping and deletes it right after. On success the archive path is
 * saved in a preference and the archive recorded by the previous run is deleted unless it is the
 * same file. The path, or null on failure, reaches the listener on the UI thread.
 */
package org.aldevan.taro.async.asynctasks;

import android.os.AsyncTask;

import com.google.common.collect.ObjectArrays;

import java.io.File;
import java.io.IOException;

import org.aldevan.taro.application.Directory;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.async.listeners.AsyncTaskListener;
import org.aldevan.taro.utilities.FileUtils;
import org.aldevan.taro.utilities.IOUtils.FilesZipper;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.security.Security;
import org.raltalor.collect.android.application.Collect;

/**
 * Asynchronous task responsible for creating zip archive of TaroWorks logs and backup files.
 * If any zip archive was created by this operation before
 * then this archive file will be deleted.
 */
public final class ZipTaroWorksFilesAsyncTask extends AsyncTask<Void, Void, String> {
    /**
     * Simple class name used for logging purposes.
     */
    private final static String TAG = ZipTaroWorksFilesAsyncTask.class.getSimpleName();

    /**
     * Logger.
     */
    private Logger mLogger;

    /**
     * Passed unchanged to FilesZipper, which uses it to name the output archive.
     */
    private FilesZipper.OutputArchiveFileNameResolver mOutputArchiveFileNameResolver;
    /**
     * Directories and files to archive; the key file's absolute path is always the last entry.
     */
    private String[] mFilesPaths;
    private AsyncTaskListener mAsyncTaskListener;

    /**
     * Temporary cipher key.
     */
    private final File mKey;

    /**
     * Private, so instances come only from zipLogs or zipBackup.
     */
    private ZipTaroWorksFilesAsyncTask(AsyncTaskListener asyncTaskListener,
                                       FilesZipper.OutputArchiveFileNameResolver outputArchiveFileNameResolver,
                                       String... filesPaths) {
        mLogger = TaroLoggerManager.getLogger();
        mAsyncTaskListener = asyncTaskListener;
        mOutputArchiveFileNameResolver = outputArchiveFileNameResolver;

        // The key file sits in the Taro root, the same directory handed to FilesZipper as its
        // base.
        mKey = new File(Directory.getInstance().getTaroRoot(), "key.txt");

        // ObjectArrays.concat returns a new array with the key path appended. For example, zipLogs
        // passes 2 paths, so mFilesPaths holds 3, with the key last.
        mFilesPaths = ObjectArrays.concat(filesPaths, mKey.getAbsolutePath());
    }

    public static ZipTaroWorksFilesAsyncTask zipLogs(AsyncTaskListener asyncTaskListener,
                                                     FilesZipper.OutputArchiveFileNameResolver outputArchiveFileNameResolver) {
        return new ZipTaroWorksFilesAsyncTask(asyncTaskListener, outputArchiveFileNameResolver,
                Directory.getInstance().getLogsPath(),
                Directory.getInstance().getStacktracesPath());
    }

    /**
     * Seven directories plus the key file give 8 entries to zip.
     */
    public static ZipTaroWorksFilesAsyncTask zipBackup(AsyncTaskListener asyncTaskListener,
                                                       FilesZipper.OutputArchiveFileNameResolver outputArchiveFileNameResolver) {
        return new ZipTaroWorksFilesAsyncTask(asyncTaskListener, outputArchiveFileNameResolver,
                Directory.getInstance().getLogsPath(),
                Directory.getInstance().getStacktracesPath(),
                Directory.getInstance().getInternalDatabasesPath(), Directory.getInstance().getFormInstancesBackupPath(),
                Directory.getInstance().getSharedPrefsPath(),
                Collect.INSTANCES_PATH, Collect.FORMS_PATH);
    }

    @Override
    protected String doInBackground(Void... params) {
        // Stays null if zipFiles throws, which marks failure both here and for the listener.
        String outputZipFileAbsolutePath = null;

        mLogger.logAction(TAG, "Starting zipping TaroWorks files process.");

        // Encrypt the cipher key and write it into the temporary key file.
        FileUtils.writeToFile(mKey.getPath(),
                Security.getInstance().getEncryptor()
                        .encryptKey(Security.getInstance().getCipherFactory().getSecretKey()));

        FilesZipper filesZipper = new FilesZipper(mOutputArchiveFileNameResolver, Directory.getInstance().getTaroRoot(), mFilesPaths);

        // An IOException is logged and swallowed, so the key file is still deleted afterwards.
        try {
            outputZipFileAbsolutePath = filesZipper.zipFiles();
        } catch (IOException e) {
            mLogger.logException(TAG, e);
        }

        // Delete the temporary key.
        mKey.delete();

        if (outputZipFileAbsolutePath != null) {
            mLogger.logAction(TAG, "Finished zipping TaroWorks files process with success. "
                    + "Output zip archive path - " + outputZipFileAbsolutePath);

            mLogger.logAction(TAG, "Deleting previous TaroWorks files archive if exists.");
            String previousTaroWorksFileArchiveFilePath = Taro.getInstance()
                    .getPreferenceString("lastTaroWorksFilesZipArchiveFilePath");
            // The resolver may return the path used last time; without this check the new archive
            // would be deleted right after being written.
            if (!previousTaroWorksFileArchiveFilePath.equals(outputZipFileAbsolutePath)) {
                new File(previousTaroWorksFileArchiveFilePath).delete();
            }

            // Remembered so the next run can remove this archive once it has produced a new one.
            Taro.getInstance().setPreferenceString("lastTaroWorksFilesZipArchiveFilePath",
                    outputZipFileAbsolutePath);
        } else {
            mLogger.logAction(TAG, "Zipping TaroWorks files process failed.");
        }

        return outputZipFileAbsolutePath;
    }

    @Override
    protected void onPostExecute(String outputZipFileAbsolutePath) {
        super.onPostExecute(outputZipFileAbsolutePath);

        // Runs on the UI thread; the listener receives null when zipping failed.
        mAsyncTaskListener.onTaskCompleted(outputZipFileAbsolutePath);
    }
}
