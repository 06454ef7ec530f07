/*
 * Removes an image from disk and from the system media index, and reports how many index rows were
 * removed.
 */
package org.raltalor.collect.android.utilities;

import android.provider.MediaStore;

import java.io.File;

import org.raltalor.collect.android.application.Collect;

/**
 * Media files and the system media provider.
 */
public class MediaUtils {

    private MediaUtils() {
    }

    /**
     * Deletes the image file and its entry in the media provider.
     *
     * @return the number of media provider rows deleted
     */
    public static int deleteImageFileFromMediaProvider(String absoluteFilePath) {
        // The file delete result is ignored, so a missing file still goes on to the provider
        // delete.
        new File(absoluteFilePath).delete();
        try {
            // This matches only rows whose DATA column equals the exact absolute path string
            // given.
            return Collect.getInstance().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", new String[]{absoluteFilePath});
        } catch (SecurityException e) {
            // The provider refuses rows the app does not own (or has no media store): none deleted.
            return 0;
        }
    }
}
