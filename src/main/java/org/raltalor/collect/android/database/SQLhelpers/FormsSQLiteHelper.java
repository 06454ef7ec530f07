/*
 * Adds forms-specific steps to the shared table helper: it fills in derived paths on insert and
 * removes form files on delete, then hands over to the base operations. Both paths are derived
 * from the form file's name.
 */
package org.raltalor.collect.android.database.SQLhelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.database.contracts.FormsContract;

/**
 * The forms table. Deleting a form row also deletes its form file and media folder.
 */
public class FormsSQLiteHelper extends ODKSQLiteHelper {

    public FormsSQLiteHelper(Context context) {
        super(context, "forms.db", FormsContract.FormsColumns.CONTENT_URI);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE forms (_id INTEGER PRIMARY KEY, displayName TEXT, jrFormId TEXT NOT NULL, "
                + "jrVersion TEXT, formFilePath TEXT NOT NULL, submissionUri TEXT, base64RsaPublicKey TEXT, "
                + "formMediaPath TEXT, jrcacheFilePath TEXT);");
    }

    /**
     * Fills in the media folder and cache file paths when they are not given.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Works on a copy, so the caller's ContentValues stay unchanged; a missing formFilePath
        // makes new File(null) throw NullPointerException.
        ContentValues values = new ContentValues(initialValues);
        File formFile = new File(values.getAsString("formFilePath"));
        // Strips the last extension: "/odk/forms/survey.xml" gives "survey", so media goes to
        // "/odk/forms/survey-media" and the cache to CACHE_PATH/survey.formdef; "a.b.xml" gives
        // "a.b".
        String baseName = formFile.getName().replaceFirst("\\.[^.]*$", "");
        if (!values.containsKey("formMediaPath")) {
            values.put("formMediaPath", new File(formFile.getParent(), baseName + "-media").getPath());
        }
        if (!values.containsKey("jrcacheFilePath")) {
            values.put("jrcacheFilePath", Collect.CACHE_PATH + File.separator + baseName + ".formdef");
        }
        return super.insert(uri, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Files are looked up before the rows go, since afterwards their paths could no longer be
        // read; the same URI and selection pick both.
        Cursor cursor = query(uri, new String[]{"formFilePath", "formMediaPath"}, selection, selectionArgs, null);
        try {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
                if (cursor.getString(1) != null) {
                    // deleteQuietly removes the folder with its contents and raises nothing on
                    // failure.
                    org.apache.commons.io.FileUtils.deleteQuietly(new File(cursor.getString(1)));
                }
            }
        } finally {
            cursor.close();
        }
        return super.delete(uri, selection, selectionArgs);
    }
}
