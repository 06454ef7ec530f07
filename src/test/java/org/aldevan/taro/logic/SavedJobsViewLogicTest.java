/*
 * Turns unsynced jobs into display rows with `getNotSyncedJobsForDisplay()` and flattens them into
 * one string, so both the day headers and the job rows can be checked in a single comparison.
 */
package org.aldevan.taro.logic;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.logic.SavedJobsViewLogic.SavedJobDisplay;
import org.joda.time.DateTime;
import org.junit.Test;

public class SavedJobsViewLogicTest {
    /**
     * An end of null is passed on as 0, which here means the job has no end time.
     */
    private static JobActivityItemDto job(String name, DateTime start, DateTime end) {
        return JobActivityItemDto.inProgress(name, "JT", "", name, "Farm", 1L, start.getMillis(),
                end == null ? 0L : end.getMillis());
    }

    @Test
    public void eachDayGetsOneHeaderBeforeItsJobsSavedAtTheirLatestTime() {
        DateTime day2 = new DateTime(2024, 5, 2, 15, 30);
        DateTime day1 = new DateTime(2024, 5, 1, 9, 5);
        // Job "b" starts on the first day but ends on the second, "a" has only a start on the
        // second day, and "c" has only a start on the first day.
        List<SavedJobDisplay> rows = SavedJobsViewLogic.getNotSyncedJobsForDisplay(Arrays.asList(
                job("b", day1, day2), job("a", day2.minusHours(1), null), job("c", day1, null)));
        StringBuilder shown = new StringBuilder();
        for (SavedJobDisplay row : rows) {
            // Job rows print their saved time and name, and header rows print their day, each
            // followed by a bar.
            shown.append(row.isSavedJobItem() ? row.getSavedTime() + " " + row.getName() : row.getDayDisplay()).append('|');
        }
        // "b" is listed under the second day at its end time of 15:30, and "a" follows at 14:30.
        // The first day's header then comes before "c" at 09:05, so days and times both run newest
        // first.
        assertEquals("May 02, 2024|15:30 b|14:30 a|May 01, 2024|09:05 c|", shown.toString());
    }
}
