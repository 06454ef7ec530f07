/*
 * Bundles task-flow data for a media resource task, and narrows getTask to the ResourceTaskItemDto
 * the constructor requires.
 */
package org.aldevan.taro.logic.tasks;

import java.util.List;

import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.ResourceTaskItemDto;
import org.aldevan.taro.dtos.TaskActivityItemDto;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;

public class ViewMediaResourceTaskFlowBundle extends TaskFlowDataBundle {

    public ViewMediaResourceTaskFlowBundle(TaskFlowResultEnum taskFlowResult, ResourceTaskItemDto task, TaskActivityItemDto taskActivity, JobActivityItemDto jobActivity, List<SelectedHierarchyFromDrillDownData> selectedHierarchiesFromDrillDownData, boolean savedJob, boolean savedAsNotStartedJob) {
        super(taskFlowResult, task, taskActivity, jobActivity, selectedHierarchiesFromDrillDownData, savedJob, savedAsNotStartedJob);
    }

    /**
     * The cast relies on mTask holding the ResourceTaskItemDto passed to the constructor; anything
     * else stored there would throw ClassCastException here.
     */
    @Override
    public ResourceTaskItemDto getTask() {
        return (ResourceTaskItemDto) mTask;
    }
}
