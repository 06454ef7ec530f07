/*
 * Groups the string constants that name the app's shared preferences file and a key stored in that
 * file.
 */
package org.syterio.taro.commons.application;

public abstract class CommonConstants {

    public abstract static class TaroSharedPreferenceNames {
        public static final String PREFERENCES_NAME = "taro";
    }

    public abstract static class TaroSharedPreferencesKeys {
        public static final String LAST_BACKUP_CLEARING_OPERATION_KEY = "lastBackupClearingOperation";
    }
}
