// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException. The stand-in
// SQLiteDatabase rethrows every android.database.sqlite.SQLiteException as this type (with the
// original as cause), so callers catching the SQLCipher type see the errors as on a device.
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException(String error) {
        super(error);
    }
}
