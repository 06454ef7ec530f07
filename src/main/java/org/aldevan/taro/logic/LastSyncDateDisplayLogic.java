/*
 * Reads the last sync timestamps from the application's shared preferences and formats them as
 * "dd/MM/yyyy HH:mm" in the default locale and time zone. A missing or non-positive timestamp is
 * shown as "-".
 */
package org.aldevan.taro.logic;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.aldevan.taro.application.Taro;

public final class LastSyncDateDisplayLogic {

    /**
     * Private, so the class is used only through its static methods.
     */
    private LastSyncDateDisplayLogic() {

    }

    /**
     * @return : "-" if there is no last sync date otherwise the
     *         formatted last synchronization date.
     */
    public static String getLastSyncDateTimeForDisplay() {
        String formattedDate = "-";
        long lastSyncTimeInMillis;
        // After a successful last sync the success timestamp is shown, otherwise the time of the
        // last attempt.
        boolean success = Taro.getInstance().isLastSyncSuccessful();
        if(success) {
            lastSyncTimeInMillis = Taro.getInstance().getTaroSharedPreferences()
                    .getLong("lastSuccessfulSyncTimeInMillis", 0L);
        }else{
            lastSyncTimeInMillis = Taro.getInstance().getTaroSharedPreferences()
                    .getLong("lastSyncTimeInMillis", 0L);
        }

        // The 0 default from a missing key, and any negative value, leave "-".
        if (lastSyncTimeInMillis > 0) {
            formattedDate = getFormattedDateAsString(lastSyncTimeInMillis);
        }
        return formattedDate;
    }

    /**
     * @return : "-" if there is no last successful sync date,
     *         otherwise the formatted last successful synchronization date.
     */
    public static String getLastSuccessfulSyncDateTimeForDisplay() {
        String formattedDate = "-";
        long lastSyncTimeInMillis = Taro.getInstance().getTaroSharedPreferences()
                .getLong("lastSuccessfulSyncTimeInMillis", 0L);
        if (lastSyncTimeInMillis > 0) {
            formattedDate = getFormattedDateAsString(lastSyncTimeInMillis);
        }
        return formattedDate;
    }

    private static String getFormattedDateAsString(long lastSyncTimeInMillis) {
        final Date d = new Date(lastSyncTimeInMillis);
        // A new formatter per call, so no SimpleDateFormat instance is shared between callers.
        final DateFormat dateFormat =
                new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        return dateFormat.format(d);
    }
}
