/*
 * Creates the task flow manager for either a new job or a saved job activity. The two convenience
 * methods both pass through to the four-argument resolver, which switches on the flow type. If
 * saved state is given, the manager is rebuilt from that state. Otherwise it is built from the DTO
 * that matches the type, and the other DTO is never read.
 */
package org.aldevan.taro.logic;

import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.logic.tasks.NewJobTaskFlowManagerImpl;
import org.aldevan.taro.logic.tasks.SavedJobTaskFlowManagerImpl;
import org.aldevan.taro.logic.tasks.TaskFlowManagerAbstract;
import org.aldevan.taro.logic.tasks.TaskFlowManagerInterface;
import org.aldevan.taro.logic.tasks.TaskFlowManagerStateData;

public final class TaskFlowManagerFactory {

    public enum TaskFlowType {
        NEW_JOB,
        SAVED_JOB;
    }

    private TaskFlowManagerFactory() {}

    /**
     * Always produces a NEW_JOB manager. The activity DTO is passed as null because that flow
     * never reads it.
     */
    public static TaskFlowManagerInterface newJobTaskFlowManagerImplementation(TaskFlowManagerStateData state,
                                                                               JobItemDto dto) {
        return resolveTaskFlowManagerImplementation(TaskFlowType.NEW_JOB, state, dto, null);
    }

    public static TaskFlowManagerInterface resolveTaskFlowManagerImplementation(TaskFlowType taskFlowType,
                                                                                TaskFlowManagerStateData state,
                                                                                JobActivityItemDto dto) {
        // Passes null as the job item DTO. Only the activity DTO is used, and only when the type
        // is SAVED_JOB and state is null.
        return resolveTaskFlowManagerImplementation(taskFlowType, state, null, dto);
    }

    public static TaskFlowManagerInterface resolveTaskFlowManagerImplementation(TaskFlowType taskFlowType,
                                                                                TaskFlowManagerStateData state,
                                                                                JobItemDto jobItemDto,
                                                                                JobActivityItemDto jobActivityItemDto) {
        TaskFlowManagerAbstract taskFlowManager;
        switch (taskFlowType) {
            case NEW_JOB:
                // A non-null state takes priority and jobItemDto is ignored. When state is null,
                // jobItemDto is passed on as given, even if it is null.
                taskFlowManager = (state == null ? new NewJobTaskFlowManagerImpl(jobItemDto): new NewJobTaskFlowManagerImpl(state));
                break;
            case SAVED_JOB:
                // Same rule as NEW_JOB, but the fallback source is jobActivityItemDto.
                taskFlowManager = (state == null ? new SavedJobTaskFlowManagerImpl(jobActivityItemDto): new SavedJobTaskFlowManagerImpl(state));
                break;
            // Only reached if the enum gains a constant with no case here. A null taskFlowType
            // fails earlier, with a NullPointerException at the switch.
            default:
                throw new IllegalArgumentException("Unknown value of taskFlowType argument!");
        }
        return taskFlowManager;
    }

}
