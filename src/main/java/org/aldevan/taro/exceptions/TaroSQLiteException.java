/*
 * A SQLCipher SQLiteException subtype that carries only a message.
 */
package org.aldevan.taro.exceptions;

import net.sqlcipher.database.SQLiteException;

public class TaroSQLiteException extends SQLiteException {

    public TaroSQLiteException(String error) {
        super(error);
    }

}
