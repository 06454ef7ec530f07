/*
 * Part of the device stand-in (see Device): the system's media store ("media" provider). It hands every call on to
 * Robolectric's FakeMediaProvider, except a delete on a collection (no item id at the end of the URI), which the
 * system does by the selection alone: each matching row is deleted and no match deletes nothing, and the scan of a
 * file handed to another app (Intent.EXTRA_STREAM or EXTRA_OUTPUT as a file: URI), which adds the file to the store
 * and answers its content URI.
 */
package stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.fakes.FakeMediaProvider;

final class MediaStoreProvider extends ContentProvider {
    private final FakeMediaProvider mStore = new FakeMediaProvider();

    @Override
    public boolean onCreate() {
        mStore.attachInfo(getContext(), null);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return mStore.query(uri, projection, selection, args, sortOrder);
    }

    @Override
    public android.os.Bundle call(String method, String path, android.os.Bundle extras) {
        // MediaStore.SCAN_FILE_CALL
        if (!"scan_file".equals(method)) {
            // ContentProvider.call returns null, so any other method gets no answer rather than
            // what the system provider would give.
            return super.call(method, path, extras);
        }
        // Unlike the system's scan, the file is not read: the new row holds only its name and a
        // MIME type guessed from the extension, in the external Files collection.
        String name = new java.io.File(path).getName();
        ContentValues values = new ContentValues();
        values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE,
                java.net.URLConnection.guessContentTypeFromName(name));
        android.os.Bundle out = new android.os.Bundle();
        out.putParcelable(android.content.Intent.EXTRA_STREAM,
                mStore.insert(android.provider.MediaStore.Files.getContentUri("external"), values));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return mStore.getType(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return mStore.insert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return mStore.update(uri, values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        if (uri.getLastPathSegment().matches("\\d+")) {
            return mStore.delete(uri, selection, args);
        }
        int deleted = 0;
        try (Cursor rows = mStore.query(uri, new String[] {"_id"}, selection, args, null)) {
            while (rows != null && rows.moveToNext()) {
                deleted += mStore.delete(ContentUris.withAppendedId(uri, rows.getLong(0)), null, null);
            }
        }
        return deleted;
    }

    @Override
    public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        return mStore.openFile(uri, mode);
    }
}
