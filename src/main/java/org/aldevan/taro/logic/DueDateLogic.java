/*
 * Turns a due date into a localized "time left" label. The due time is kept in milliseconds,
 * either given directly or parsed from a yyyy-MM-dd string in the default time zone. toString
 * builds a TimeDifference from getCurrentTime, which counts up to the last second of the due day
 * and splits the gap into days, hours, minutes and seconds, then shows only the largest nonzero
 * unit. getCurrentTime is protected so a subclass can supply its own clock.
 */
package org.aldevan.taro.logic;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.aldevan.taro.R;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Interval;
import org.joda.time.Minutes;
import org.joda.time.Seconds;
import org.joda.time.chrono.ISOChronology;

public class DueDateLogic {
    private static final String TAG = DueDateLogic.class.getSimpleName();
    protected static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    protected long mDueTime;
    private final Context mContext;
    private final Logger mLogger;
    public DueDateLogic(String dueTime, Context context) throws ParseException {
        // The shared SimpleDateFormat is cloned before parsing because that class keeps mutable
        // state and is not thread-safe.
        this(((DateFormat) DATE_FORMAT.clone()).parse(dueTime).getTime(), context);
    }

    public DueDateLogic(long dueTime, Context context) {
        mDueTime = dueTime;
        mContext = context;
        mLogger = TaroLoggerManager.getLogger();
    }

    protected long getCurrentTime() {
        return System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return new TimeDifference(getCurrentTime(), mDueTime).toString();
    }

    private final class TimeDifference {
        private static final int ONE_SECOND = 1000;
        private static final int HOURS_IN_DAY = 24;
        private static final int MINUTES_IN_DAY = 24 * 60;
        private static final int SECONDS_IN_DAY = 24 * 3600;
        /**
         * 86,400,000 ms, computed in int arithmetic and still within int range before widening to
         * long.
         */
        private static final long ONE_DAY = 24 * 3600 * ONE_SECOND;

        private int mDays;
        private int mHours;
        private int mMinutes;
        private int mSeconds;

        private TimeDifference(long currentTime, long dueTime) {
            // A date parsed as midnight becomes 23:59:59 of the same day, so an item stays due for
            // its whole day.
            long correctDueTime = dueTime + ONE_DAY - ONE_SECOND;
            // Once past, all fields stay 0 and toString returns an empty string.
            if (correctDueTime > currentTime) {
                Interval dateInterval = new Interval(currentTime, correctDueTime, ISOChronology.getInstanceUTC());

                mDays = Days.daysIn(dateInterval).getDays();
                // With a gap of 1 day 3 hours, Hours gives 27 and 27 % 24 = 3; minutes and seconds
                // are only shown when every larger unit is 0, so their values are then below 60.
                mHours = Hours.hoursIn(dateInterval).getHours() % HOURS_IN_DAY;
                mMinutes = Minutes.minutesIn(dateInterval).getMinutes() % MINUTES_IN_DAY;
                mSeconds = Seconds.secondsIn(dateInterval).getSeconds() % SECONDS_IN_DAY;
            } else {
                mLogger.logAction(TAG, "Due date has passed!");
            }
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            // Exactly one unit is printed, e.g. 2 days 5 hours shows "2 " plus the days text.
            if (mDays > 0) {
                stringBuilder.append(mDays);
                stringBuilder.append(' ');
                stringBuilder.append(mContext.getString(R.string.days));
            } else if (mHours > 0) {
                stringBuilder.append(mHours);
                stringBuilder.append(' ');
                stringBuilder.append(mContext.getString(R.string.hours));
            } else if (mMinutes > 0) {
                stringBuilder.append(mMinutes);
                stringBuilder.append(' ');
                stringBuilder.append(mContext.getString(R.string.minutes));
            } else if (mSeconds >0) {
                stringBuilder.append(mSeconds);
                stringBuilder.append(' ');
                stringBuilder.append(mContext.getString(R.string.seconds));
            }

            String timeLeft = "";
            // A non-empty builder always holds a number, a space and a unit, so this only excludes
            // the empty case; the left resource is used as a format string wrapping that text.
            if (stringBuilder.length() > 1) {
                timeLeft = String.format(mContext.getString(R.string.left), stringBuilder.toString());
            }

            return timeLeft;
        }
    }
}
