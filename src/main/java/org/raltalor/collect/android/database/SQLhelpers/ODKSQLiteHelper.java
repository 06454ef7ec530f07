/*
 * Base for the per-table helpers: each opens its own database file and offers query, insert,
 * update and delete on one table. The constructor takes the authority and table name from the
 * content URI, and every operation passes its URI through rowId, which both checks it and finds an
 * optional row id. where and whereArgs then put that id in front of the caller's selection.
 * Subclasses only create their table.
 */
package org.raltalor.collect.android.database.SQLhelpers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.raltalor.collect.android.application.Collect;
import org.syterio.taro.commons.database.TaroSQLiteOpenHelper;

/**
 * One table in its own database under {@link Collect#DATABASE_PATH}, addressed by the table's
 * content URI or a row URI (content URI + "/" + _id), which is combined with any selection.
 */
abstract class ODKSQLiteHelper extends TaroSQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    private final String mAuthority;
    private final String mTable;

    ODKSQLiteHelper(Context context, String databaseName, Uri contentUri) {
        // The wrapper resolves the database file name under Collect.DATABASE_PATH instead of the
        // app's private database folder.
        super(new ContextWrapper(context) {
            @Override
            public File getDatabasePath(String name) {
                return new File(Collect.DATABASE_PATH, name);
            }
        }, databaseName, null, DATABASE_VERSION);
        mAuthority = contentUri.getAuthority();
        // E.g. a content URI ending in "/forms" gives the table "forms".
        mTable = contentUri.getLastPathSegment();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return getWritableDatabase().query(mTable, projection, where(uri, selection), whereArgs(uri, selectionArgs),
                null, null, sortOrder);
    }

    public Uri insert(Uri uri, ContentValues values) {
        if (rowId(uri) != null) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long rowId = getWritableDatabase().insert(mTable, null, values);
        // SQLite insert returns -1 on failure, which becomes an SQLException instead of a row URI.
        if (rowId <= 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        return ContentUris.withAppendedId(uri, rowId);
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return getWritableDatabase().delete(mTable, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return getWritableDatabase().update(mTable, values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    private String where(Uri uri, String selection) {
        if (rowId(uri) == null) {
            return selection;
        }
        // Example: row URI .../forms/5 with selection "status=?" and args {"x"} gives "_id=? AND
        // (status=?)" with args {"5", "x"}; the parentheses keep an OR in the selection from
        // bypassing the id.
        return "_id=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    private String[] whereArgs(Uri uri, String[] selectionArgs) {
        String rowId = rowId(uri);
        if (rowId == null) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = rowId;
        for (int i = 0; i < count; i++) {
            args[i + 1] = selectionArgs[i];
        }
        return args;
    }

    /**
     * The row id of a row URI, null for the table's content URI.
     */
    private String rowId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Only "<table>" or "<table>/<id>" under the helper's own authority are accepted; anything
        // else, including another table's URI, throws. The id is not checked to be numeric; it is
        // only bound as an argument.
        if (!mAuthority.equals(uri.getAuthority()) || segments.isEmpty() || segments.size() > 2
                || !mTable.equals(segments.get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return segments.size() == 2 ? segments.get(1) : null;
    }
}
