package org.aldevan.taro.application.analytics;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.analytics.sinks.EventAnalyticsDataSink;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.logic.tasks.SavedJobTaskFlowManagerImpl;
import org.aldevan.taro.logic.tasks.TaskFlowManagerInterface;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

public final class AnalyticsSupervisor {

    private static final String TAG = AnalyticsSupervisor.class.getSimpleName();

    private AnalyticsSupervisor() {
    }

    /**
     * Supervise sent forms tracking of flushing Analytics events
     *
     * @param numberOfFormsSent number of completed and sent forms
     */
    public static void superviseFormsSentTracking(final long numberOfFormsSent) {
        tryCatchWrapper(
                new FlushActionWrapper() {
                    @Override
                    public void action() {
                        if (numberOfFormsSent > 0) {
                            EventAnalyticsDataSink.getFormsSentSink(numberOfFormsSent).flush();
                        }
                    }
                }
        );
    }

    /**
     * Supervise completed forms tracking of flushing Analytics events
     *
     * @param task last completed task, non-null
     */
    public static void superviseCompletedFormsTracking(final TaskItemDto task) {
        tryCatchWrapper(
                new FlushActionWrapper() {
                    @Override
                    public void action() {
                        if (!task.isCompleted()) {
                            EventAnalyticsDataSink.getCompletedFormsSink().flush();
                        }
                    }
                }
        );
    }

    /**
     * Supervise completed job tracking of flushing Analytics events
     *
     * @param jobActivityItemDto non-null jobActivityItemDto, just completed
     */
    public static void superviseCompletedJobsTracking(final JobActivityItemDto jobActivityItemDto) {
        tryCatchWrapper(
                new FlushActionWrapper() {
                    @Override
                    public void action() {
                        if (!jobActivityItemDto.isCompleted()) {
                            EventAnalyticsDataSink.getCompletedJobsSink().flush();
                        }
                    }
                }
        );
    }

    /**
     * Supervise edited jobs of flushing Analytics events
     *
     * @param taskFlowManagerImplementation implementation of used TaskFlowManagerInterface.
     *                                      For exact matching edition use
     *                                      {@link SavedJobTaskFlowManagerImpl}.
     * @param jobActivityItemDto non-null jobActivityItemDto associated with current edition traced in analytics.
     */
    public static void superviseEditedJobsTracking(final Class<? extends TaskFlowManagerInterface> taskFlowManagerImplementation,
                                                   final JobActivityItemDto jobActivityItemDto) {
        tryCatchWrapper(
                new FlushActionWrapper() {
                    @Override
                    public void action() {
                        if (SavedJobTaskFlowManagerImpl.class.equals(taskFlowManagerImplementation)
                                && jobActivityItemDto.isCompleted()) {
                            EventAnalyticsDataSink.getEditedJobsSink().flush();
                        }
                    }
                }
        );
    }

    /**
     * Supervise jobs discarded tracking of flushing Analytics events
     *
     * @param discardingJobIntendedByTheUser true if deleting a job was intentional by the user
     */
    public static void superviseJobDiscardedTracking(final boolean discardingJobIntendedByTheUser) {
        tryCatchWrapper(
                new FlushActionWrapper() {
                    @Override
                    public void action() {
                        if (discardingJobIntendedByTheUser) {
                            EventAnalyticsDataSink.getDiscardedJobsSink().flush();
                        }
                    }
                }
        );

    }

    /**
     * Supervise sync successful tracking of flushing Analytics events
     */
    public static void superviseSyncSuccessfulTracking() {
        tryCatchWrapper(
                new FlushActionWrapper() {
                    @Override
                    public void action() {
                        EventAnalyticsDataSink.getSuccessfulSyncSink().flush();
                    }
                }
        );
    }

    /**
     * Supervise sync unsuccessful tracking of flushing Analytics events
     *
     * @param cancelledByTheUser was the sync unsuccessful because it was cancelled by the user?
     */
    public static void superviseSyncUnsuccessfulTracking(final boolean cancelledByTheUser) {
        tryCatchWrapper(
                new FlushActionWrapper() {
                    @Override
                    public void action() {
                        if (cancelledByTheUser) {
                            EventAnalyticsDataSink.getSyncCancelledSink().flush();
                        } else {
                            EventAnalyticsDataSink.getSyncWithErrorsSink().flush();
                        }
                    }
                }
        );
    }

    /**
     * Wrapper action for flushing Analytics events with invisibly catching thrown exceptions
     *
     * @param flushActionWrapper {@link FlushActionWrapper}, should be non-null
     */
    private static void tryCatchWrapper(final FlushActionWrapper flushActionWrapper) {
        try {
            flushActionWrapper.action();
        } catch (RuntimeException runtimeException) {
            log("Runtime exception during flushing analytics data - " + runtimeException.getMessage());
        }
    }

    /**
     * Both branches call getLogger(), so when it returns null the else branch throws too; this
     * happens outside the try block, so the exception reaches the caller.
     */
    private static void log(final String msg) {
        if (Taro.getInstance() != null && TaroLoggerManager.getLogger() != null) {
            TaroLoggerManager.getLogger().logAction(TAG, msg);
        } else {
            TaroLoggerManager.getLogger().error(TAG, msg);
        }
    }

    private interface FlushActionWrapper {
        /**
         * Dedicated method for handling flushing analytics events
         */
        void action();
    }
}
