/*
 * Names the columns of a log row: when it was written, from which class, the text, its level and
 * its thread. The row key comes from BaseColumns.
 */
package org.aldevan.taro.databases.contracts;

import android.provider.BaseColumns;

/**
 * Columns of the taro_logs table in the logs database.
 */
public final class TaroLogItemContract {

    private TaroLogItemContract() {}

    public static final class TaroLogItemColumns implements BaseColumns {
        private TaroLogItemColumns() {
        }

        public static final String TIMESTAMP = "timestamp";
        public static final String CLASS = "class";
        public static final String MESSAGE = "message";
        public static final String LEVEL = "level";
        public static final String THREAD = "thread";
    }
}
