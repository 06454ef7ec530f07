package org.aldevan.taro.utilities;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.dtos.Record;

public final class TaskHelper {

    private TaskHelper() {
    }

    /**
     * Generates the name of the home screen section job.
     * Name of the returned job is: First/last name of the Records or same name as in case of creating new job.
     *
     * @param selectedInstances List of records selected in the record choosing screen.
     * @param jobItemDto        JobItemDto of the job.
     * @return Name of the created job.
     */
    public static String convertSelectedRecordsIntoJobName(List<Record> selectedInstances, JobItemDto jobItemDto) {
        String saveUnderName;

        // With several records the name is "first - last" in list order, ignoring the ones
        // between; for "Ann", "Bo", "Cy" it is "Ann - Cy".
        if (selectedInstances.size() > 1) {
            Record firstRecord = selectedInstances.get(0);
            Record lastRecord = selectedInstances.get(selectedInstances.size() - 1);

            saveUnderName = String.format("%s - %s", firstRecord.getName(), lastRecord.getName());
        } else if (!selectedInstances.isEmpty()) {
            saveUnderName = selectedInstances.get(0).getName();
        } else {
            //No record in Task. This time task name is used as approximation
            saveUnderName = jobItemDto.getName();
        }
        return saveUnderName;
    }

    /**
    * @return newly created Home screen section name when creating new Job.
    * */
    public static String convertSelectedRecordsIntoJobName(JobItemDto jobItemDto) {
        // An empty list always takes the job-name branch.
        return convertSelectedRecordsIntoJobName(new ArrayList<Record>(), jobItemDto);
    }

}
