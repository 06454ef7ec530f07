/*
 * Wraps a file for a list, with toString supplying the shown text.
 */
package org.aldevan.taro.model;

import java.io.File;

/**
 * A row of the file manager: a file or folder, shown by its display name or else its file name.
 */
public class FileListItem {

    private final File mFile;
    private final String mDisplayName;

    public FileListItem(File file) {
        this(file, null);
    }

    public FileListItem(File file, String displayName) {
        mFile = file;
        mDisplayName = displayName;
    }

    public File getFile() {
        return mFile;
    }

    public boolean isDirectory() {
        // Asks the file system on every call, so the answer follows changes on disk and is false
        // for a missing path.
        return mFile.isDirectory();
    }

    @Override
    public String toString() {
        // Without a display name, the last path element is shown.
        return mDisplayName != null ? mDisplayName : mFile.getName();
    }
}
