// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper (3.x behaviour:
// any version change, up or down, goes to onUpgrade). The database is opened through the stand-in
// SQLiteDatabase, so the password is accepted and not used for encryption.
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {

    private final Context mContext;
    private final String mName;
    private final int mNewVersion;

    private SQLiteDatabase mDatabase;
    private boolean mIsInitializing;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        mContext = context;
        mName = name;
        mNewVersion = version;
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (mDatabase != null && mDatabase.isOpen()) {
            return mDatabase;
        }
        if (mIsInitializing) {
            throw new IllegalStateException("getWritableDatabase called recursively");
        }
        mIsInitializing = true;
        SQLiteDatabase db = null;
        try {
            File file = mContext.getDatabasePath(mName);
            file.getParentFile().mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(file.getPath(), password, null);
            int version = db.getVersion();
            if (version != mNewVersion) {
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, version, mNewVersion);
                    }
                    db.setVersion(mNewVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            // No onOpen hook runs here; the library's helper calls onOpen(db) on each fresh open,
            // after any create or upgrade.
            mDatabase = db;
            return db;
        } finally {
            mIsInitializing = false;
            if (db != null && db != mDatabase) {
                db.close();
            }
        }
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        // Always the writable open; the library's helper falls back to a read-only open when the
        // writable one fails.
        return getWritableDatabase(password);
    }

    public synchronized void close() {
        if (mDatabase != null && mDatabase.isOpen()) {
            mDatabase.close();
        }
        mDatabase = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
