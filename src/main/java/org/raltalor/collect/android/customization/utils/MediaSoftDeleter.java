/*
 * Keeps two lists of file names and, on one of two outcomes, removes the files of one list from
 * the media content provider through MediaUtils. markLastFile and markRecentFile only record
 * names. saveChanges processes the last list and revertChanges processes the recent list. Each
 * then drops the static instance, so the next getInstance call starts with empty lists. Callers
 * should mark files through the same instance they later save or revert.
 */
package org.raltalor.collect.android.customization.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.raltalor.collect.android.utilities.MediaUtils;

public class MediaSoftDeleter {

    /**
     * Created on first getInstance call and set back to null after saveChanges or revertChanges.
     */
    private static MediaSoftDeleter sSingleton;
    private static final String TAG = MediaSoftDeleter.class.getSimpleName();

    private List<String> mLastFileList;
    private List<String> mRecentFileList;

    private MediaSoftDeleter() {
        this.mLastFileList = new ArrayList<>();
        this.mRecentFileList = new ArrayList<>();
    }

    public static MediaSoftDeleter getInstance() {

        if (sSingleton == null) {
            sSingleton = new MediaSoftDeleter();
        }

        return sSingleton;
    }

    /**
     * Marks a file for deletion when the changes are saved.
     */
    public void markLastFile(String fileName) {
        Log.i(TAG, "Marking file for deletion");
        // Duplicates are kept, so a name marked twice is passed to deletion twice.
        mLastFileList.add(fileName);
    }

    /**
     * Marks a new file for deletion when the changes are reverted.
     */
    public void markRecentFile(String fileName) {
        Log.i(TAG, "Marking new file");
        mRecentFileList.add(fileName);
    }

    /**
     * Deletes all <b>recent</b> files that are marked for deletion.
     */
    public void revertChanges() {
        Log.i(TAG, "Delete new files marked for deletion");
        for (String fileName : mRecentFileList) {
            // The returned row count is only logged; a count of zero is not treated as an error.
            int del = MediaUtils.deleteImageFileFromMediaProvider(fileName);
            Log.i(TAG, "Deleted " + del + " rows from media content provider");
        }
        releaseMediaSoftDeleter();
    }

    /**
     * Deletes all <b>last</b> files that are marked for deletion.
     */
    public void saveChanges() {
        Log.i(TAG, "Delete files marked for deletion");
        for (String fileName : mLastFileList) {
            int del = MediaUtils.deleteImageFileFromMediaProvider(fileName);
            Log.i(TAG, "Deleted " + del + " rows from media content provider");
        }
        releaseMediaSoftDeleter();
    }

    private void releaseMediaSoftDeleter() {
        Log.i(TAG, "Soft Media Deleter released!");
        if (sSingleton != null) {
            // Only the static reference is cleared; a caller still holding this object keeps its
            // lists unchanged.
            sSingleton = null;
        }
    }
}
