/*
 * Serializable snapshot of a task flow manager's progress: the job, its tasks, the current task,
 * the drill-down selections, the job and task activities, and two flags.
 * getTaskFlowManagerCurrentState builds one, and setTaskFlowManagerCurrentState reads every field
 * back, so a flow can be paused and resumed.
 */
package org.aldevan.taro.logic.tasks;

import java.io.Serializable;
import java.util.List;

import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.dtos.TaskActivityItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;

public class TaskFlowManagerStateData implements Serializable {
    private final JobItemDto mJob;
    /**
     * Stored by reference, not copied; on restore the current task is located in this list with
     * indexOf, so it should contain mCurrentTask.
     */
    private final List<TaskItemDto> mTaskList;
    private final TaskItemDto mCurrentTask;
    private final List<SelectedHierarchyFromDrillDownData> mSelectedHierarchiesFromDrillDownData;
    private final JobActivityItemDto mJobActivityItemDto;
    private final TaskActivityItemDto mCurrentTaskActivity;
    /**
     * Set once VIEW_INSTANCE_DETAILS has been shown for a not-started job so that the details are
     * not shown again; undoStartingJobActivity clears it.
     */
    private final boolean mViewInstanceDetailsAlreadyDisplayed;
    /**
     * Passed into every TaskFlowDataBundle that getNextFlowDataBundle builds.
     */
    private final boolean mSavedAsNotStartedJob;

    /**
     * Arguments are kept exactly as given, with no null checks; a null task list would fail on
     * restore when setCurrentTaskIterator calls indexOf on it.
     */
    public TaskFlowManagerStateData(JobItemDto job, List<TaskItemDto> taskList,
                                    TaskItemDto currentTask,
                                    List<SelectedHierarchyFromDrillDownData> selectedHierarchiesFromDrillDownData,
                                    JobActivityItemDto jobActivityItemDto,
                                    TaskActivityItemDto currentTaskActivity,
                                    boolean viewInstanceDetailsAlreadyDisplayed,
                                    boolean savedAsNotStartedJob) {

        mJob = job;
        mTaskList = taskList;
        mCurrentTask = currentTask;
        mSelectedHierarchiesFromDrillDownData = selectedHierarchiesFromDrillDownData;
        mJobActivityItemDto = jobActivityItemDto;
        mCurrentTaskActivity = currentTaskActivity;
        mViewInstanceDetailsAlreadyDisplayed = viewInstanceDetailsAlreadyDisplayed;

        mSavedAsNotStartedJob = savedAsNotStartedJob;
    }

    public JobItemDto getJob() {
        return mJob;
    }

    public List<TaskItemDto> getTaskList() {
        return mTaskList;
    }

    public TaskItemDto getCurrentTask() {
        return mCurrentTask;
    }

    public List<SelectedHierarchyFromDrillDownData> getSelectedHierarchiesFromDrillDownData() {
        return mSelectedHierarchiesFromDrillDownData;
    }

    public JobActivityItemDto getJobActivityItemDto() {
        return mJobActivityItemDto;
    }

    public TaskActivityItemDto getCurrentTaskActivity() {
        return mCurrentTaskActivity;
    }

    public boolean isViewInstanceDetailsAlreadyDisplayed() {
        return mViewInstanceDetailsAlreadyDisplayed;
    }

    public boolean isSavedAsNotStartedJob() {
        return mSavedAsNotStartedJob;
    }
}
