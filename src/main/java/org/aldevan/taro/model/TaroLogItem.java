/*
 * Single log entry with thread, tag, Android log level, message and time. toString formats it as
 * one line: time, thread in brackets, level name, tag, a dash and the message. getDaysSinceEpoch
 * lets entries be grouped by day.
 */
package org.aldevan.taro.model;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class TaroLogItem {

    /**
     * Epoch in the default time zone, the base for day counts.
     */
    private static final DateTime EPOCH = new DateTime(0L);
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS", Locale.getDefault());

    private final String mMessage;
    private final String mTag;
    private final Date mTimeStamp;
    private final String mThread;
    private final int mLevel;

    public TaroLogItem(String thread, String tag, int level, String message) {
        // Argument order differs from the five-argument constructor, where the message comes
        // second; this one stamps the current time.
        this(thread, message, tag, level, new Date());
    }

    public TaroLogItem(String thread, String message, String tag, int level, Date timeStamp) {
        mMessage = message;
        mTag = tag;
        mTimeStamp = timeStamp;
        mThread = thread;
        mLevel = level;
    }

    public String getMessage() {
        return mMessage;
    }

    public long getTimeStamp() {
        return mTimeStamp.getTime();
    }

    public int getDaysSinceEpoch() {
        // Counts whole days between the epoch and the timestamp in the default zone; a time 36
        // hours after the epoch gives 1.
        Days days = Days.daysBetween(EPOCH, new DateTime(mTimeStamp));
        return days.getDays();
    }

    public String getTag() {
        return mTag;
    }

    public String getThread() {
        return mThread;
    }

    public int getLevel() {
        return mLevel;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(TIME_FORMAT.format(mTimeStamp));
        // Example line: time, then " [main] INFO MyTag - hello".
        sb.append(" [").append(mThread).append("] ").append(getLevelString(mLevel)).append(" ").append(mTag).append(" - ");
        sb.append(mMessage);
        return sb.toString();
    }

    private static String getLevelString(int level) {
        String levelString;
        // Cases are Android's Log level constants; any other int prints as "UNKNOWN".
        switch(level) {
            case Log.VERBOSE:
                levelString = "VERBOSE";
                break;
            case Log.DEBUG:
                levelString = "DEBUG";
                break;
            case Log.INFO:
                levelString = "INFO";
                break;
            case Log.WARN:
                levelString = "WARN";
                break;
            case Log.ERROR:
                levelString = "ERROR";
                break;
            case Log.ASSERT:
                levelString = "ASSERT";
                break;
            default:
                levelString = "UNKNOWN";
        }
        return levelString;
    }
}
