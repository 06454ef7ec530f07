package org.aldevan.taro.printing.utils;

import android.content.Context;
import android.text.format.DateUtils;

import org.joda.time.DateTime;

/**
 * Formats times for receipts as numeric dates that always include the year, in the device's time
 * zone.
 */
public final class DateTimeDisplay {

    private DateTimeDisplay() {
    }

    /**
     * Converts the {@link DateTime} given to a {@link String}
     * with a date format ( with numeric date and time ).
     *
     * @param context The current Context.
     * @param dateTime             {@link DateTime} to be converted to a {@link String}.
     * @return A {@link String} with date and time format.
     */
    public static String toReceiptDateTimeFormat(Context context, DateTime dateTime) {

        return toReceiptFormat(context, dateTime.getMillis(), DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Converts the time given to a {@link String}
     * with a date format ( with numeric date and time ).
     *
     * @param context The current Context.
     * @param millis   Time value to be converted to a {@link String}.
     * @return A {@link String} with date and time.
     */
    public static String toReceiptDateTimeFormat(Context context, long millis) {

        return toReceiptFormat(context, millis, DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Converts the {@link DateTime} given to a {@link String}
     * with a date format ( numeric date only, no time ).
     *
     * @param context The current Context.
     * @param dateTime             {@link DateTime} to be converted to a {@link String}.
     * @return A {@link String} with a date.
     */
    public static String toReceiptDateFormat(Context context, DateTime dateTime) {

        // Zero adds no flags, so only the date is shown.
        return toReceiptFormat(context, dateTime.getMillis(), 0);
    }

    /**
     * Time Zone is taken from current device.
     *
     * @param context      The current Context
     * @param millis        Time value to be converted to a {@link String}.
     * @param additionalFlags Additional flags.
     * @return A {@link String} with date and time format.
     */
    public static String toReceiptFormat(Context context, long millis, int additionalFlags) {

        // Base flags always show a numeric date with year; callers add FORMAT_SHOW_TIME to get the
        // time as well.
        return DateUtils.formatDateTime(context, millis,
            DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                | additionalFlags);
    }

}
