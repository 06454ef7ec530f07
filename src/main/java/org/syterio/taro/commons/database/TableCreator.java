package org.syterio.taro.commons.database;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Creates one table with its current schema; used when a table is rebuilt on downgrade.
 */
public interface TableCreator {

    void create(SQLiteDatabase db);
}
