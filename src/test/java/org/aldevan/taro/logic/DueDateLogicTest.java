/*
 * Pins the clock by subclassing `DueDateLogic`, so each displayed "time left" can be checked at
 * chosen instants, and parses due days on many threads at once.
 */
package org.aldevan.taro.logic;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The time left to a due day counts to the day's last second, shown in its largest unit; past days show nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DueDateLogicTest {
    /**
     * A fixed instant treated as the due day. Every check offsets the pinned clock from it.
     */
    private static final long DUE_DAY = 1_800_000_000_000L;

    /**
     * Overriding `getCurrentTime()` fixes "now" to the given value, so `toString()` gives the same
     * answer on every run.
     */
    private static String leftAt(long now) {
        return new DueDateLogic(DUE_DAY, RuntimeEnvironment.getApplication()) {
            @Override
            protected long getCurrentTime() {
                return now;
            }
        }.toString();
    }

    @Test
    public void timeLeftIsCountedToTheEndOfTheDueDay() {
        assertEquals("3 days left", leftAt(DUE_DAY - TimeUnit.DAYS.toMillis(3)));
        // At the due instant itself, 23 whole hours remain before the day's last second.
        assertEquals("23 hours left", leftAt(DUE_DAY));
        // 23 hours later, less than one hour remains, so the value falls back to minutes.
        assertEquals("59 minutes left", leftAt(DUE_DAY + TimeUnit.HOURS.toMillis(23)));
        // A full day past the due instant, the day is over and the text is empty.
        assertEquals("", leftAt(DUE_DAY + TimeUnit.DAYS.toMillis(1)));
    }

    @Test
    public void dueDaysParsedOnSeveralThreadsAtOnceAreEachRight() throws Exception {
        // Two different days alternate, so a parse disturbed by a parse running on another thread
        // would return the other day's time and fail the match.
        String[] days = {"2030-12-31", "2027-01-15"};
        // The expected values are parsed on the test thread before any worker starts, so they
        // cannot be disturbed.
        long[] expected = {parse(days[0]), parse(days[1])};
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<Long>> parsed = new ArrayList<>();
        // 4000 tasks spread over 4 threads keep parses overlapping long enough for shared parsing
        // state to show up.
        for (int i = 0; i < 4000; i++) {
            String day = days[i % 2];
            parsed.add(threads.submit(() -> parse(day)));
        }
        for (int i = 0; i < parsed.size(); i++) {
            // Task i parsed `days[i % 2]`, so it is compared with `expected[i % 2]`.
            assertEquals(expected[i % 2], (long) parsed.get(i).get());
        }
        threads.shutdown();
    }

    private static long parse(String day) throws Exception {
        // Reads `mDueTime` directly, which works only because this test sits in the same package
        // as `DueDateLogic`.
        return new DueDateLogic(day, RuntimeEnvironment.getApplication()).mDueTime;
    }
}
