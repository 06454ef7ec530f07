// Stand-in for SQLCipher for Android's net.sqlcipher.Cursor: the cursor type the stand-in
// net.sqlcipher.database.SQLiteDatabase returns, backed by an android.database.sqlite cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
