/*
 * Contract for walking a user through a job's ordered tasks. A caller asks getNextFlow for a
 * TaskFlowResultEnum, fetches the matching TaskFlowDataBundle, and then finishes, saves, discards
 * or undoes the job activity. Progress can be captured and restored through
 * TaskFlowManagerStateData.
 */
package org.aldevan.taro.logic.tasks;

import android.net.Uri;

import java.io.IOException;
import java.util.List;

import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.dtos.TaskActivityItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;

public interface TaskFlowManagerInterface {
    JobItemDto getJob();
    JobActivityItemDto getJobActivity();
    TaskActivityItemDto getCurrentTaskActivity();
    TaskItemDto getCurrentTask();
    List<TaskItemDto> getTaskList();
    List<SelectedHierarchyFromDrillDownData> getSelectedHierarchiesFromDrillDownData();


    void setSelectedHierarchyData(List<SelectedHierarchyFromDrillDownData> selectedHierarchiesData);

    TaskFlowResultEnum getNextFlow();

    void finishCurrentTask();
    void finishCurrentFormTask(Long formInstanceId);
    void finishJob(String name);

    void saveJobActivity(String name);
    void saveJobActivity(String name, Long formInstanceId);

    void discardJobActivity();

    void undoStartingJobActivity();

    /**
     * TaskFlowManagerAbstract copies every field and places its task iterator just after the
     * current task; if that task is not in the list, indexOf gives -1 and iteration restarts at
     * the first task.
     */
    void setTaskFlowManagerCurrentState(TaskFlowManagerStateData state);
    TaskFlowManagerStateData getTaskFlowManagerCurrentState();

    Uri getNextCollectDataFormUri() throws IOException;

    //tells the state of the job (completed, started or not started)
    boolean isJobCompleted();
    boolean isJobStarted();
    boolean isJobNotStarted();

    /**
     * In TaskFlowManagerAbstract only the four view and collect results build a bundle; any other
     * result returns null.
     */
    TaskFlowDataBundle getNextFlowDataBundle(TaskFlowResultEnum taskFlowResult);

    void setCurrentTaskIteratorFirstIncomplete();
}
