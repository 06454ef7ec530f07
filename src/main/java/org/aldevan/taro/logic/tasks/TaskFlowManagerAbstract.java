package org.aldevan.taro.logic.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.aldevan.taro.application.analytics.AnalyticsSupervisor;
import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dao.MediaResourcesDao;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.dtos.MappingDto;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.dtos.ResourceTaskItemDto;
import org.aldevan.taro.dtos.TaskActivityItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;
import org.aldevan.taro.utilities.TaskHelper;

/**
 * Base for the task flow managers: holds one job's task list, the current task and its activity,
 * and the drill-down selections, and advances through tasks with a list iterator positioned just
 * after the current task.
 */
public abstract class TaskFlowManagerAbstract implements TaskFlowManagerInterface {

    protected JobItemDto mJob;
    protected List<TaskItemDto> mTaskList;
    protected TaskItemDto mCurrentTask;
    protected List<SelectedHierarchyFromDrillDownData> mSelectedHierarchiesFromDrillDownData;
    protected JobActivityItemDto mJobActivityItemDto;
    protected TaskActivityItemDto mCurrentTaskActivity;
    protected boolean mViewInstanceDetailsAlreadyDisplayed;
    /**
     * Always points one past mCurrentTask, so next() yields the following task; it must be rebuilt
     * whenever mTaskList or mCurrentTask is replaced.
     */
    protected ListIterator<TaskItemDto> mCurrentTaskIterator;

    protected final JobAndTaskActivitiesDao mJobAndTaskActivitiesDao;
    protected final FormsDao mFormsDao;
    protected final MediaResourcesDao mMediaResourcesDao;
    protected final TasksDao mTasksDao;

    /**
     * True when the job was saved before being started; it is copied into every flow bundle and
     * kept in the saved state.
     */
    protected boolean mSavedAsNotStartedJob;

    protected TaskFlowManagerAbstract(TaskFlowManagerStateData state,
                                      JobAndTaskActivitiesDao jobAndTaskActivitiesDao,
                                      FormsDao formsDao,
                                      MediaResourcesDao mediaResourcesDao,
                                      TasksDao tasksDao) {
        // The DAOs are assigned first because restoring the state ends by building the task
        // iterator, and subclasses may rely on the DAO fields while restoring.
        this(jobAndTaskActivitiesDao, formsDao, mediaResourcesDao, tasksDao);
        setTaskFlowManagerCurrentState(state);
    }

    protected TaskFlowManagerAbstract(JobAndTaskActivitiesDao jobAndTaskActivitiesDao,
                                      FormsDao formsDao, MediaResourcesDao mediaResourcesDao,
                                      TasksDao tasksDao) {
        mJobAndTaskActivitiesDao = jobAndTaskActivitiesDao;
        mFormsDao = formsDao;
        mMediaResourcesDao = mediaResourcesDao;
        mTasksDao = tasksDao;
        mSavedAsNotStartedJob = false;
    }


    @Override
    public void setSelectedHierarchyData(List<SelectedHierarchyFromDrillDownData> selectedHierarchiesData) {
        mSelectedHierarchiesFromDrillDownData = selectedHierarchiesData;
    }

    @Override
    public JobItemDto getJob() {
        return mJob;
    }

    @Override
    public JobActivityItemDto getJobActivity() {
        return mJobActivityItemDto;
    }

    @Override
    public TaskActivityItemDto getCurrentTaskActivity() {
        return mCurrentTaskActivity;
    }

    @Override
    public TaskItemDto getCurrentTask() {
        return mCurrentTask;
    }

    @Override
    public List<TaskItemDto> getTaskList() {
        return mTaskList;
    }

    @Override
    public List<SelectedHierarchyFromDrillDownData> getSelectedHierarchiesFromDrillDownData() {
        return mSelectedHierarchiesFromDrillDownData;
    }

    @Override
    public void finishCurrentTask() {
        // The task is marked completed before the check below, so finishing the last open task
        // also completes the job.
        mCurrentTask.markAsCompleted();

        mJobAndTaskActivitiesDao.finishTaskActivity(getCurrentTaskActivity());

        // Analytics runs before markAsCompleted, so the trackers see the job activity as it was
        // before completion.
        if (hasAllTaskCompleted()) {
            AnalyticsSupervisor.superviseCompletedJobsTracking(mJobActivityItemDto);
            AnalyticsSupervisor.superviseEditedJobsTracking(getClass(), mJobActivityItemDto);
            mJobActivityItemDto.markAsCompleted();
        }
    }

    @Override
    public void finishCurrentFormTask(Long formInstanceId) {
        // A null id means no form instance was saved, so neither the form analytics nor the
        // activity id is touched, but the task still finishes.
        if (formInstanceId != null) {
            AnalyticsSupervisor.superviseCompletedFormsTracking(mCurrentTask);
            mCurrentTaskActivity.setFormInstanceId(formInstanceId);
        }

        finishCurrentTask();
    }

    @Override
    public void saveJobActivity(String name) {
        mJobAndTaskActivitiesDao.touchJobActivity(mJobActivityItemDto, name);
        mJobActivityItemDto.setVisibleName(name);

        AnalyticsSupervisor.superviseEditedJobsTracking(getClass(), mJobActivityItemDto);
    }

    @Override
    public void saveJobActivity(String name, Long formInstanceId) {
        // Only positive ids are saved; null, zero and negative values just save the job name.
        if (formInstanceId != null && formInstanceId > 0) {
            mJobAndTaskActivitiesDao.saveODKFormInstanceIdForTaskActivity(mCurrentTaskActivity,
                    formInstanceId);
        }
        saveJobActivity(name);
    }

    @Override
    public void undoStartingJobActivity() {
        if (mJobActivityItemDto.isStarted()) {
            mJobAndTaskActivitiesDao.undoStartingJobActivity(mJobActivityItemDto);
            // The DTO is re-read after the undo so that the in-memory status matches what the DAO
            // stored.
            mJobActivityItemDto = mJobAndTaskActivitiesDao.getJobActivityDtoById(
                    mJobActivityItemDto.getId());
        }

        //reset the state of the view instance details flag
        // this is taken into consideration in the creation of the new
        // jobs (ones that were not started yet)
        mViewInstanceDetailsAlreadyDisplayed = false;
    }

    @Override
    public boolean isJobCompleted() {
        boolean result = false;

        if (mJobActivityItemDto != null) {
            result = mJobActivityItemDto.isCompleted();
        }

        return result;
    }

    @Override
    public boolean isJobStarted() {
        boolean result = false;

        if (mJobActivityItemDto != null) {
            result = mJobActivityItemDto.isStarted();
        }

        return result;
    }

    @Override
    public boolean isJobNotStarted() {
        boolean result = false;

        if (mJobActivityItemDto != null) {
            result = mJobActivityItemDto.isNotStartedYet();
        }

        return result;
    }

    @Override
    public TaskFlowDataBundle getNextFlowDataBundle(TaskFlowResultEnum taskFlowResult) {
        TaskFlowDataBundle taskFlowDataBundle;

        // Lets the bundle tell a resumed saved job apart from a new one.
        boolean savedJob = this instanceof SavedJobTaskFlowManagerImpl;

        switch (taskFlowResult) {
            case VIEW_INSTANCE_DETAILS:
                taskFlowDataBundle =
                        ViewDataTaskFlowBundle.forViewInstanceDetails(taskFlowResult, mCurrentTask,
                                mCurrentTaskActivity, mJobActivityItemDto,
                                getSelectedHierarchiesFromDrillDownData(),
                                savedJob, mSavedAsNotStartedJob);

                break;
            case VIEW_DATA_TASK:
                // A null task list, or a current task not in the list (index -1), counts as not
                // the first task.
                boolean firstTask = mTaskList != null && mTaskList.indexOf(mCurrentTask) == 0;

                taskFlowDataBundle =
                        ViewDataTaskFlowBundle.forViewDataTask(
                                taskFlowResult, mCurrentTask,
                                mCurrentTaskActivity, mJobActivityItemDto,
                                getSelectedHierarchiesFromDrillDownData(), savedJob,
                                mSavedAsNotStartedJob, firstTask);

                break;
            case COLLECT_DATA_TASK:
                taskFlowDataBundle = new TaskFlowDataBundle(taskFlowResult, mCurrentTask,
                        mCurrentTaskActivity, mJobActivityItemDto,
                        getSelectedHierarchiesFromDrillDownData(), savedJob, mSavedAsNotStartedJob);

                break;
            case VIEW_MEDIA_RESOURCE_TASK:
                ResourceTaskItemDto resourceTaskItemDto =
                        mMediaResourcesDao.getResourceTaskDto(mCurrentTask);

                taskFlowDataBundle = new ViewMediaResourceTaskFlowBundle(taskFlowResult,
                        resourceTaskItemDto, mCurrentTaskActivity, mJobActivityItemDto,
                        getSelectedHierarchiesFromDrillDownData(), savedJob, mSavedAsNotStartedJob);

                break;
            // Other results (for example JOB_CAN_NOT_BE_COMPLETED or SKIP_VIEW_DATA_TASK) carry no
            // bundle, so callers must handle null.
            default:
                taskFlowDataBundle = null;
                break;
        }

        return taskFlowDataBundle;
    }

    @Override
    public final void setTaskFlowManagerCurrentState(TaskFlowManagerStateData state) {
        mJob = state.getJob();
        mTaskList = state.getTaskList();
        mCurrentTask = state.getCurrentTask();
        mSelectedHierarchiesFromDrillDownData = state.getSelectedHierarchiesFromDrillDownData();
        mJobActivityItemDto = state.getJobActivityItemDto();
        mCurrentTaskActivity = state.getCurrentTaskActivity();

        mViewInstanceDetailsAlreadyDisplayed = state.isViewInstanceDetailsAlreadyDisplayed();

        mSavedAsNotStartedJob = state.isSavedAsNotStartedJob();

        // Must come last because it depends on the task list and the current task that were just
        // restored.
        setCurrentTaskIterator();
    }

    @Override
    public TaskFlowManagerStateData getTaskFlowManagerCurrentState() {
        return new TaskFlowManagerStateData(mJob, mTaskList, mCurrentTask,
                mSelectedHierarchiesFromDrillDownData, mJobActivityItemDto, mCurrentTaskActivity,
                mViewInstanceDetailsAlreadyDisplayed, mSavedAsNotStartedJob);
    }

    /**
     * Does nothing at the end of the list. The last task is flagged as soon as it is reached, e.g.
     * with 3 tasks, moving to index 2 marks it last.
     */
    protected void nextTask() {
        if (mCurrentTaskIterator.hasNext()) {
            mCurrentTask = mCurrentTaskIterator.next();

            if (!mCurrentTaskIterator.hasNext()) {
                mCurrentTask.markAsLastTask();
            }
        }
    }

    /**
     * Task types without a mapped flow make the job uncompletable rather than throwing.
     */
    protected TaskFlowResultEnum convertCurrentTaskTypeToFlowResult() {
        TaskFlowResultEnum result;

        switch (mCurrentTask.getType()) {
            case VIEW_DATA_TASK:
                result = TaskFlowResultEnum.VIEW_DATA_TASK;
                break;
            case COLLECT_TASK:
                result = TaskFlowResultEnum.COLLECT_DATA_TASK;
                break;
            case RESOURCE_TASK:
                result = TaskFlowResultEnum.VIEW_MEDIA_RESOURCE_TASK;
                break;
            default:
                result = TaskFlowResultEnum.JOB_CAN_NOT_BE_COMPLETED;
                break;
        }

        return result;
    }

    /**
     * This method manages the flow of the events in case the Job was not started yet.
     *
     * @return next flow result {@link TaskFlowResultEnum}
     */
    protected TaskFlowResultEnum manageFlowForNotStartedJob() {
        TaskFlowResultEnum nextFlowResult;

        //be sure that the user was notified with the details of the job
        if (checkIfViewDetailsShouldBeDisplayed()) {
            // The flag is set at once so that the next call goes on to start the job instead of
            // showing the details again.
            mViewInstanceDetailsAlreadyDisplayed = true;
            nextFlowResult = TaskFlowResultEnum.VIEW_INSTANCE_DETAILS;
        } else {
            //start the job activity with the selected records
            startJobActivity();

            //create or restart the task activity for the current task
            createTaskActivity();

            nextFlowResult = convertCurrentTaskTypeToFlowResult();
        }

        return nextFlowResult;
    }

    /**
     * Checks if the details of the drill down need to be display to the user.
     *
     * @return true if the we need to display them; false otherwise
     */
    private boolean checkIfViewDetailsShouldBeDisplayed() {
        boolean viewDetailsShouldBeDisplayed = false;

        // Requires a non-empty task list; an empty list throws here.
        TaskItemDto firstTask = mTaskList.get(0);

        if (mSelectedHierarchiesFromDrillDownData.isEmpty()) {
            viewDetailsShouldBeDisplayed = false;
        } else if (!mViewInstanceDetailsAlreadyDisplayed
                && !firstTask.isViewDataTask() && mSelectedHierarchiesFromDrillDownData.get(
                mSelectedHierarchiesFromDrillDownData.size() - 1)
                .hasSelectedRecordsForEveryHierarchyLevel()) {
            //if the view details were not yet shown for this job
            viewDetailsShouldBeDisplayed = true;
        }

        return viewDetailsShouldBeDisplayed;
    }

    /**
     * Checks if all tasks of the job are marked as completed.
     *
     * @return true if all are completed; false otherwise
     */
    protected boolean hasAllTaskCompleted() {
        // An empty task list counts as all completed.
        boolean allTaskAreCompleted = true;

        for (TaskItemDto task : mTaskList) {
            if (!task.isCompleted()) {
                allTaskAreCompleted = false;
                break;
            }
        }

        return allTaskAreCompleted;
    }


    protected boolean checkIfViewDataTaskShouldBeSkipped(TaskFlowResultEnum taskFlowResult) {
        boolean result = false;

        // Only view data results can be skipped; the task is skipped when no selected record
        // matches its object id.
        if (taskFlowResult == TaskFlowResultEnum.VIEW_DATA_TASK) {
            boolean allRequiredInstancesAreSelectedForViewDataTask =
                    checkIfAllRequiredInstancesAreSelectedForViewDataTask(getCurrentTask());

            if (allRequiredInstancesAreSelectedForViewDataTask) {
                result = false;
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * This is the method to check if the current task for Job with ViewDataTask as a start could
     * be completed. It checks if there is a record for a HierarchyId from the drill down
     * structure for the ObjectId of view data task, identifies if the data task should be completed
     * or skipped. If the entry is found then the task can be started, else - should be skipped.
     *
     * @return boolean result of the lookup of the objectId in the selected hierarchies
     */
    private boolean checkIfAllRequiredInstancesAreSelectedForViewDataTask(TaskItemDto viewDataTask) {
        boolean canTaskBeCompleted = false;
        String requiredHierarchyLevelObjectId = viewDataTask.getObjectId();

        //loop through selected hierarchies
        for (SelectedHierarchyFromDrillDownData selectedHierarchyFromDrillDownData : mSelectedHierarchiesFromDrillDownData) {
            //check if the selected records contain a record with the hierarchyId
            // equal to the objectId of the current task
            for (Record record : selectedHierarchyFromDrillDownData.getSelectedRecords()) {
                // Calling equals on the task's object id means a null object id would throw, while
                // a null hierarchy id on a record just does not match.
                if (requiredHierarchyLevelObjectId.equals(record.getHierarchyId())) {
                    canTaskBeCompleted = true;
                    break;
                }
            }

            if (canTaskBeCompleted) {
                break;
            }
        }

        return canTaskBeCompleted;
    }

    /**
     * Retrieves the mapping for the current Job and all Collect data tasks attached.
     * Checks if the records according to the mappings are selected. If they are,
     * this Job can be finished.
     *
     * @return boolean result of the lookup of the Job
     */
    protected boolean checkIfJobCanBeCompleted() {
        boolean jobCanBeCompleted = true;

        //check only for job that wasn't started yet
        if (mJobActivityItemDto.isNotStartedYet()) {
            jobCanBeCompleted = checkIfAllRequiredInstancesAreSelectedForJob();
        }

        return jobCanBeCompleted;
    }

    /**
     * Retrieves the mapping for the current Job and all Collect data tasks attached.
     * Checks if the records according to the mappings are selected. If they are, this Job can be
     * finished.
     *
     * @return boolean result of the lookup of the Job
     */
    private boolean checkIfAllRequiredInstancesAreSelectedForJob() {
        boolean canJobBeCompleted = true;
        // Declared outside the loop. Tasks that are not collect tasks keep the previous value,
        // which is true until a collect task fails, and a failure ends the loop.
        boolean canCurrentTaskBeCompleted = true;

        for (TaskItemDto task : mTaskList) {
            if (task.isCollectTask()) {
                List<MappingDto> mappingList = mTasksDao.getMappingForTask(task.getId());
                canCurrentTaskBeCompleted =
                        checkIfAllRequiredInstancesAreSelectedForCollectDataTask(
                                mappingList);
            }

            //check if the task can be completed, if not break the cycle
            if (!canCurrentTaskBeCompleted) {
                canJobBeCompleted = false;
                break;
            }
        }

        return canJobBeCompleted;
    }

    /**
     * Gets a mapping for Collect Data Task and checks if all records specified there are selected.
     * If they are, the Collect data task can be completed.
     *
     * @param mappingList for the Collect Data Task
     *
     * @return boolean result of the lookup of Mappings
     */
    private boolean checkIfAllRequiredInstancesAreSelectedForCollectDataTask(List<MappingDto> mappingList) {
        boolean canTaskBeCompleted = true;

        // An empty mapping list means the task can be completed.
        for (MappingDto mapping : mappingList) {
            //check if the selected records contain a record with the hierarchyId
            // equal to the objectId of the current mapping
            if (!isRecordForMappingFromSelectedRecords(mapping)) {
                canTaskBeCompleted = false;
                break;
            }
        }

        return canTaskBeCompleted;
    }

    /**
     * Looks for a selected record corresponding to the specific mapping for a Collect Data Task.
     *
     * @param mapping which is searched through
     *
     * @return boolean result of the lookup
     */
    private boolean isRecordForMappingFromSelectedRecords(MappingDto mapping) {
        boolean result = false;

        for (SelectedHierarchyFromDrillDownData selectedHierarchyFromDrillDownData : mSelectedHierarchiesFromDrillDownData) {
            //check if a selected record has the hierarchyId equal to the objectId of the mapping
            for (Record record : selectedHierarchyFromDrillDownData.getSelectedRecords()) {
                if (record.getHierarchyId().equals(mapping.getObjectId())) {
                    result = true;
                    break;
                }
            }

            //otherwise check the first record selected at the last hierarchy level
            if (!result && selectedHierarchyFromDrillDownData.getLastLevelSelectedRecords() != null
                    && selectedHierarchyFromDrillDownData.getLastLevelSelectedRecords().get(0)
                    .getHierarchyId().equals(mapping.getObjectId())) {
                result = true;
            }

            if (result) {
                break;
            }
        }

        return result;
    }

    /**
     * Independent of the flow, it creates (or restarts) an particular
     * Task Activity based on the current Task
     */
    protected void createTaskActivity() {
        mCurrentTaskActivity =
                mJobAndTaskActivitiesDao.getTaskActivityDto(mJobActivityItemDto, mCurrentTask);
    }

    protected void startJobActivity() {
        //create name for the job activity based on the selected hierarchies lists data
        List<List<Record>> selectedHierarchiesRecords = new ArrayList<>();
        List<List<Record>> selectedHierarchiesRecordsForMapping = new ArrayList<>();
        List<Record> selectedRecords = new ArrayList<>();
        Record selectedContact = null;

        // Both lists keep the hierarchy order. The mapping list skips hierarchies that have no
        // last-level selection, so its indexes may not line up with the other list.
        for (SelectedHierarchyFromDrillDownData selectedHierarchyFromDrillDownData : mSelectedHierarchiesFromDrillDownData) {
            selectedRecords = selectedHierarchyFromDrillDownData.getSelectedRecords();
            selectedHierarchiesRecords.add(selectedRecords);

            if (selectedHierarchyFromDrillDownData.getLastLevelSelectedRecords() != null) {
                selectedHierarchiesRecordsForMapping.add(selectedHierarchyFromDrillDownData
                        .getLastLevelSelectedRecords());
            }
        }

        if (!mSelectedHierarchiesFromDrillDownData.isEmpty()) {
            if (mSelectedHierarchiesFromDrillDownData.get(0).isContactAtFirstHierarchyLevelSelected()) {
                selectedContact = mSelectedHierarchiesFromDrillDownData.get(0).getSelectedRootRecord();
            }

            // The job name comes from the last hierarchy's records; with no hierarchies it is
            // built from an empty list.
            selectedRecords = selectedHierarchiesRecords.get(selectedHierarchiesRecords.size() - 1);
        }

        String defaultJobActivityNameAfterHierarchyIsSelected =
                TaskHelper.convertSelectedRecordsIntoJobName(selectedRecords, mJob);

        mJobAndTaskActivitiesDao.startJobActivity(mJobActivityItemDto, selectedContact,
                selectedHierarchiesRecords, selectedHierarchiesRecordsForMapping,
                defaultJobActivityNameAfterHierarchyIsSelected);


        // The DTO is re-read so that the status and name written by the DAO are visible to the
        // status checks.
        mJobActivityItemDto = mJobAndTaskActivitiesDao.getJobActivityDtoById(
                mJobActivityItemDto.getId());
    }

    protected final void setCurrentTaskIterator() {
        // If the current task is not in the list, indexOf gives -1, so the iterator starts at 0
        // and the first next() returns the first task.
        int currentPosition = mTaskList.indexOf(mCurrentTask);

        mCurrentTaskIterator = mTaskList.listIterator(currentPosition + 1);
    }

    protected final void setCurrentTaskIteratorToBegin() {
        mCurrentTaskIterator = mTaskList.listIterator(0);
    }
}
