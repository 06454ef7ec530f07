/*
 * Flattens job activity items into a display list of day headers and job rows. Items are expected
 * newest first; a header is added for the first item and whenever an item's local date is earlier
 * than the last header's date. Each item becomes a row with its HH:mm time, visible name and id.
 * Synced lists use the sync time, unsynced lists the saved date.
 */
package org.aldevan.taro.logic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.aldevan.taro.dtos.JobActivityItemDto;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class SavedJobsViewLogic {
    public static final String TIME_FORMAT = "HH:mm";
    public static final String DAY_FORMAT = "MMMM dd, yyyy";

    private SavedJobsViewLogic() {
    }

    private enum SavedJobType {
        SYNCED,
        NOT_SYNCED
    }

    /**
     * Example with times on day 5, day 5, day 4: header 5, row, row, header 4, row; an ascending
     * list would get only one header, since a later day never passes isBefore.
     */
    public static List<SavedJobDisplay> getSavedJobsForDisplay(List<JobActivityItemDto> jobActivityItemsSortedBySavedTime, SavedJobType savedJobType) {
        List<SavedJobDisplay> savedJobs = new ArrayList<>();

        final TimeZone timeZone = TimeZone.getDefault();
        final DateTimeFormatter dayFormatter = DateTimeFormat.forPattern(DAY_FORMAT);
        // The day formatter has no zone of its own, but LocalDate is built in the default zone, so
        // both header and time use the device's default zone.
        final DateTimeFormatter saveTimeFormatter = DateTimeFormat.forPattern(TIME_FORMAT).withZone(DateTimeZone.forTimeZone(timeZone));
        LocalDate previousDay = null;

        for (JobActivityItemDto jobActivityItemDto : jobActivityItemsSortedBySavedTime) {
            Long syncTime;
            if (savedJobType == SavedJobType.SYNCED) {
                syncTime = jobActivityItemDto.getSyncTime();
            } else {
                syncTime = jobActivityItemDto.getSavedDate();
            }

            if (previousDay == null) {
                // syncTime is a Long, so Joda's Object constructor is used and a null time is
                // taken as the current instant.
                previousDay = new LocalDate(syncTime);
                SavedJobDisplay dayHeader = SavedJobDisplay.asDayHeader(dayFormatter.print(previousDay));
                savedJobs.add(dayHeader);
            }

            LocalDate currentDay = new LocalDate(syncTime);

            // Only an earlier day starts a new header; a later day out of order neither adds a
            // header nor moves previousDay.
            if (currentDay.isBefore(previousDay)) {
                previousDay = currentDay;
                SavedJobDisplay dayHeader = SavedJobDisplay.asDayHeader(dayFormatter.print(previousDay));
                savedJobs.add(dayHeader);
            }

            // Rows carry no day text; their day comes from the nearest header above them.
            SavedJobDisplay savedJobDisplay = SavedJobDisplay.asSavedJob(saveTimeFormatter.print(new DateTime(syncTime)), jobActivityItemDto.getVisibleName(), jobActivityItemDto.getId());
            savedJobs.add(savedJobDisplay);
        }

        return savedJobs;
    }

    public static List<SavedJobDisplay> getSyncedJobsForDisplay(List<JobActivityItemDto> jobActivityItemsSortedBySyncedTime) {
        return getSavedJobsForDisplay(jobActivityItemsSortedBySyncedTime, SavedJobType.SYNCED);
    }

    public static List<SavedJobDisplay> getNotSyncedJobsForDisplay(List<JobActivityItemDto> jobActivityItemsSortedBySavedTime) {
        return getSavedJobsForDisplay(jobActivityItemsSortedBySavedTime, SavedJobType.NOT_SYNCED);
    }

    public static enum DisplayType {
        HEADER,
        SAVED_JOB_ITEM
    }

    /**
     * One type for both list entries; a header fills only the day text, a row only time, name and
     * id, the rest stay null.
     */
    public static final class SavedJobDisplay implements Serializable {
        private final String mSavedTime;
        private final String mName;
        private final String mId;
        private final String mDayDisplay;
        private final DisplayType mType;

        public static SavedJobDisplay asDayHeader(String dayDisplay) {
            return new SavedJobDisplay(dayDisplay, null, null, null, DisplayType.HEADER);
        }
        public static SavedJobDisplay asSavedJob(String savedTime, String name, String id) {
            return new SavedJobDisplay(null, savedTime, name, id, DisplayType.SAVED_JOB_ITEM);
        }

        private SavedJobDisplay(String dayDisplay, String savedTime, String name, String id, DisplayType type) {
            mDayDisplay = dayDisplay;
            this.mSavedTime = savedTime;
            this.mName = name;
            mId = id;
            mType = type;
        }

        public String getSavedTime() {
            return mSavedTime;
        }

        public String getName() {
            return mName;
        }

        public String getId() {
            return mId;
        }

        public String getDayDisplay() {
            return mDayDisplay;
        }

        public DisplayType getType() {
            return mType;
        }

        /**
         * Lets a list adapter tell job rows from day headers.
         */
        public boolean isSavedJobItem() {
            return DisplayType.SAVED_JOB_ITEM.equals(mType);
        }
    }
}
