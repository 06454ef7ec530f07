/*
 * Carries the data a view-data task flow needs: the base bundle fields plus two flags, whether the
 * last hierarchy instance is selected and whether this is the first data task. Three static
 * factories fix those flags for each way of entering the flow, and the private constructor hands
 * everything else to TaskFlowDataBundle.
 */
package org.aldevan.taro.logic.tasks;

import java.util.List;

import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.TaskActivityItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;

/**
 * Task flow data bundle that prepare data for view data tasks: viewing a task,
 * and viewing task instance details.
 * 
 */
public final class ViewDataTaskFlowBundle extends TaskFlowDataBundle {

	private boolean mHasLastInstanceInHierarchySelected;
	private boolean mFirstDataTask;

	/**
	 * Entry for viewing a task: the hierarchy flag is forced to true, while firstDataTask and the
	 * job flags come from the caller.
	 */
	public static ViewDataTaskFlowBundle forViewDataTask(TaskFlowResultEnum taskFlowResult,
			TaskItemDto task, TaskActivityItemDto taskActivity, JobActivityItemDto jobActivity,
			List<SelectedHierarchyFromDrillDownData> selectedHierarchiesFromDrillDownsData,
			boolean savedJob, boolean notStartedJob, boolean firstDataTask) {
		return new ViewDataTaskFlowBundle(taskFlowResult, task, taskActivity, jobActivity,
				selectedHierarchiesFromDrillDownsData, true, savedJob, notStartedJob, firstDataTask);
	}

	/**
	 * Same as forViewDataTask except that firstDataTask is always true, so callers cannot mark
	 * instance details as a later data task.
	 */
	public static ViewDataTaskFlowBundle forViewInstanceDetails(TaskFlowResultEnum taskFlowResult,
			TaskItemDto task, TaskActivityItemDto taskActivity,
			JobActivityItemDto jobActivity,
			List<SelectedHierarchyFromDrillDownData> selectedHierarchiesFromDrillDownsData,
			boolean savedJob, boolean notStartedJob) {
		return new ViewDataTaskFlowBundle(taskFlowResult, task, taskActivity, jobActivity,
				selectedHierarchiesFromDrillDownsData, true, savedJob, notStartedJob, true);
	}

	/**
	 * Drill-down entry: the result is fixed to VIEW_INSTANCE_DETAILS_FROM_DRILL_DOWN, task
	 * activity and job activity are null, and the not-started-job flag and firstDataTask are both
	 * forced to true; only the hierarchy flag and savedJob come from the caller.
	 */
	public static ViewDataTaskFlowBundle forViewInstanceDetailsFromDrillDown(TaskItemDto task,
			List<SelectedHierarchyFromDrillDownData> currentSelectedHierarchiesFromDrillDownsData,
			boolean hasLastInstanceInHierarchySelected, boolean savedJob) {
		return new ViewDataTaskFlowBundle(
				TaskFlowResultEnum.VIEW_INSTANCE_DETAILS_FROM_DRILL_DOWN, task,
				null, null, currentSelectedHierarchiesFromDrillDownsData, hasLastInstanceInHierarchySelected, savedJob, true, true);
	}

	/**
	 * The four trailing booleans share one type, so swapping their order still compiles; check
	 * each factory's argument order when editing this signature.
	 */
	private ViewDataTaskFlowBundle(TaskFlowResultEnum taskFlowResult,
			TaskItemDto task, TaskActivityItemDto taskActivity,
			JobActivityItemDto jobActivity,
			List<SelectedHierarchyFromDrillDownData> selectedHierarchiesFromDrillDownsData,
			boolean hasLastInstanceInHierarchySelected, boolean savedJob, boolean savedAsNotStartedJob, boolean firstDataTask) {
		super(taskFlowResult, task, taskActivity, jobActivity, selectedHierarchiesFromDrillDownsData, savedJob, savedAsNotStartedJob);
		mHasLastInstanceInHierarchySelected = hasLastInstanceInHierarchySelected;
		this.mFirstDataTask = firstDataTask;
	}

	public boolean hasLastInstanceInHierarchySelected() {
		return mHasLastInstanceInHierarchySelected;
	}

	public boolean isFirstDataTask() {
		return mFirstDataTask;
	}
}
