// Stand-in for SQLCipher for Android's net.sqlcipher.SQLException (the native SQLCipher library
// cannot load on the JVM; see net.sqlcipher.database.SQLiteDatabase). It extends Android's
// SQLException so that code catching either type catches it.
package net.sqlcipher;

public class SQLException extends android.database.SQLException {

    public SQLException(String error) {
        super(error);
    }
}
