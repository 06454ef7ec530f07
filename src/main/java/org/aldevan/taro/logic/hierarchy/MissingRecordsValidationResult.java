/*
 * Collects the instance ids of saved-job records that could not be loaded, in the order added and
 * with duplicates kept, and formats them for display.
 */
package org.aldevan.taro.logic.hierarchy;

import java.util.LinkedList;
import java.util.List;

public class MissingRecordsValidationResult {

    private List<String> missingRecords = new LinkedList<String>();

    public void addMissingRecord(String instanceId) {
        missingRecords.add(instanceId);
    }

    public boolean hasMissingRecords() {
        return missingRecords.size() != 0;
    }

    public String getMissingRecordsToBeDisplayed() {
        String missingRecordsToBeDisplayed = null;
        // Each id is quoted and the ids are joined with commas, so ids x and y give 'x', 'y'. With
        // no ids the result is null, not an empty string.
        if (hasMissingRecords()) {
            StringBuilder builder = new StringBuilder();
            for (String missingRecordName : missingRecords) {
                if (builder.length() != 0) {
                    builder.append(", ");
                }
                builder.append("'");
                builder.append(missingRecordName);
                builder.append("'");
            }
            missingRecordsToBeDisplayed = builder.toString();
        }
        return missingRecordsToBeDisplayed;
    }
}
