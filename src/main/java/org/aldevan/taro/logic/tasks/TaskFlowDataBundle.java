/*
 * Carries one step of the task flow as a single serializable object: the flow result, the task and
 * its activity, the job activity, the drill-down hierarchy selections and flags for saved and
 * not-started jobs. All values are set once in the constructor and only read back through getters.
 * Java serialization fails at runtime if any referenced object is not serializable.
 */
package org.aldevan.taro.logic.tasks;

import java.io.Serializable;
import java.util.List;

import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.TaskActivityItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;

public class TaskFlowDataBundle implements Serializable
{
    /**
     * Protected so that subclasses can read these values directly; being final, they cannot be
     * reassigned after construction.
     */
    protected final TaskFlowResultEnum mTaskFlowResult;
    protected final TaskItemDto mTask;
    protected final TaskActivityItemDto mTaskActivity;
    protected final JobActivityItemDto mJobActivity;
    protected final List<SelectedHierarchyFromDrillDownData> mSelectedHierarchyFromAllDrillDownsData;

    /**
     * Not final, but there are no setters, so they keep their constructor values.
     */
    private boolean mSavedJob;
    private boolean mNotStartedJob;

    public TaskFlowDataBundle(
            TaskFlowResultEnum taskFlowResult,
            TaskItemDto task,
            TaskActivityItemDto taskActivity,
            JobActivityItemDto jobActivity,
            List<SelectedHierarchyFromDrillDownData> selectedHierarchyFromAllDrillDownsData,
            boolean savedJob,
            boolean notStartedJob
    )
    {
        mTaskFlowResult = taskFlowResult;
        mTask = task;
        mTaskActivity = taskActivity;
        mJobActivity = jobActivity;
        // The list is kept by reference, so any later changes the caller makes to it show through
        // the getter.
        mSelectedHierarchyFromAllDrillDownsData = selectedHierarchyFromAllDrillDownsData;
        mSavedJob = savedJob;
        mNotStartedJob = notStartedJob;
    }

    public TaskFlowResultEnum getTaskFlowResult()
    {
        return mTaskFlowResult;
    }

    public TaskItemDto getTask()
    {
        return mTask;
    }

    public TaskActivityItemDto getTaskActivity()
    {
        return mTaskActivity;
    }

    public JobActivityItemDto getJobActivity()
    {
        return mJobActivity;
    }
    
    public List<SelectedHierarchyFromDrillDownData> getSelectedHierarchyFromAllDrillDownsData()
    {
        return mSelectedHierarchyFromAllDrillDownsData;
    }

    public boolean isSavedJob()
    {
        return mSavedJob;
    }

    public boolean isNotStartedJob()
    {
        return mNotStartedJob;
    }
}
