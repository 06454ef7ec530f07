/*
 * Drives the task flow when a previously saved job activity is resumed. Construction loads the job
 * by the activity's job id, rebuilds the task list together with the stored task activities, and
 * rewinds the iterator. A job saved before any task began is flagged and moved onto its first
 * task, as a new job would be. getNextFlow follows the new-job flow but fetches existing task
 * activities instead of creating them. getNextCollectDataFormUri reopens a saved form instance
 * while its file still exists. setCurrentTaskIteratorFirstIncomplete lets a caller resume at the
 * first unfinished task.
 */
package org.aldevan.taro.logic.tasks;

import android.content.ContentUris;
import android.net.Uri;

import java.io.IOException;
import java.util.List;

import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.dao.MediaResourcesDao;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.TaskActivityItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.raltalor.collect.android.database.contracts.InstanceContract;

public final class SavedJobTaskFlowManagerImpl extends TaskFlowManagerAbstract {

  /**
   * Used here only to look up the job that the saved activity belongs to.
   */
  private final JobsDao mJobsDao;


  public SavedJobTaskFlowManagerImpl(TaskFlowManagerStateData stateData) {
    super(stateData,
              new JobAndTaskActivitiesDao(),
              new FormsDao(),
              new MediaResourcesDao(),
              new TasksDao());

    // Created here because the field is final and the state constructor receives no JobsDao.
    mJobsDao = new JobsDao();
  }

  public SavedJobTaskFlowManagerImpl(JobActivityItemDto jobActivity) {
    this(jobActivity,
             new JobAndTaskActivitiesDao(),
             new FormsDao(),
             new MediaResourcesDao(),
             new TasksDao(),
             new JobsDao());
  }

  public SavedJobTaskFlowManagerImpl(JobActivityItemDto jobActivity,
                              JobAndTaskActivitiesDao jobAndTaskActivitiesDao,
                              FormsDao formsDao,
                              MediaResourcesDao mediaResourcesDao,
                              TasksDao tasksDao,
                              JobsDao jobsDao) {
    super(jobAndTaskActivitiesDao,
              formsDao,
              mediaResourcesDao,
              tasksDao);

    mJobsDao = jobsDao;

    mJobActivityItemDto = jobActivity;
    mJob = mJobsDao.getJobItemDtoFromId(jobActivity.getJobId());
    List<TaskActivityItemDto> taskActivityList = mJobAndTaskActivitiesDao.getTaskActivities(mJobActivityItemDto);
    // Tasks are built alongside the stored task activities, so the list reflects the saved
    // activity rather than a blank job.
    mTaskList = mTasksDao.getTasksList(mJob, taskActivityList);
    setCurrentTaskIteratorToBegin();

    // Only a job saved before starting is moved onto its first task here; other jobs stay at the
    // beginning until a caller positions the iterator.
    if (mJobActivityItemDto.isNotStartedYet()) {
      mSavedAsNotStartedJob = true;
      setCurrentTaskIterator();
      nextTask(); //move forward to first task
    }
  }

  @Override
  public void finishJob(String name) {
    mJobActivityItemDto.setVisibleName(name);
    mJobAndTaskActivitiesDao.finishJobActivity(mJobActivityItemDto);
  }

  @Override
  public void discardJobActivity() {
    // Only temporary instance files of the collect activities are removed; unlike the new-job
    // manager, the job activity itself is not dropped.
    mFormsDao.deleteInstanceTempFilesForTaskActivity(
            mJobAndTaskActivitiesDao.getCollectDataTaskActivitiesForSubmission(mJobActivityItemDto));
  }

  @Override
  public TaskFlowResultEnum getNextFlow() {
    TaskFlowResultEnum resultFlow;

    boolean jobCanContinue = checkIfJobCanBeCompleted();

    if (jobCanContinue) {

      if (mJobActivityItemDto.isNotStartedYet()) {
        resultFlow = manageFlowForNotStartedJob();
      } else {
        nextTask();
        // Fetches the already stored activity for the task just reached instead of creating a new
        // one.
        getNextTaskActivity();
        resultFlow = convertCurrentTaskTypeToFlowResult();
      }
    } else {
      resultFlow = TaskFlowResultEnum.JOB_CAN_NOT_BE_COMPLETED;
    }

    if (checkIfViewDataTaskShouldBeSkipped(resultFlow)) {
      resultFlow = TaskFlowResultEnum.SKIP_VIEW_DATA_TASK;
    }

    return resultFlow;
  }


  @Override
  public Uri getNextCollectDataFormUri() throws IOException {
    Uri nextCollectDataFormUri = null;

    if (mCurrentTask.isCollectTask()) {
      Long formInstanceId = mCurrentTaskActivity.getFormInstanceId();
      // A null, zero or negative id means no saved instance, so for example an id of 0 falls
      // through to the blank form.
      if (formInstanceId != null && ( formInstanceId > 0)) { // form instance already exists
        nextCollectDataFormUri = ContentUris.withAppendedId(InstanceContract.InstanceColumns.CONTENT_URI, formInstanceId);

        //check if instance file exists, otherwise return no uri
        if (!mFormsDao.checkIfInstanceFileExists(nextCollectDataFormUri, String.valueOf(formInstanceId))) {
          // Null signals the caller that no form can be opened, rather than pointing at an
          // instance whose file is gone.
          nextCollectDataFormUri = null;
        }

      } else { //blank instance
        nextCollectDataFormUri = mFormsDao.getFormURI(mCurrentTask.getFormId());
      }
    }

    return nextCollectDataFormUri;
  }

  @Override
  public void finishCurrentTask() {
    super.finishCurrentTask();
  }

  @Override
  public void saveJobActivity(String name) {
    // Touches the activity of a completed current task before the base save runs.
    if (mCurrentTask.isCompleted()) {
      mJobAndTaskActivitiesDao.touchTaskActivity(mCurrentTaskActivity);
    }
    super.saveJobActivity(name);
  }

  private void getNextTaskActivity() {
    // Looks up the activity that pairs the current job activity with the current task.
    mCurrentTaskActivity = mJobAndTaskActivitiesDao.getTaskActivityDto(mJobActivityItemDto, mCurrentTask);
  }


  /**
   * Priority is the first in-progress task, then the first not-started one, then the first task.
   * For example, statuses [completed, not started, in progress] select index 2, because an
   * in-progress task wins even when it comes later.
   */
  @Override
  public void setCurrentTaskIteratorFirstIncomplete() {


    TaskItemDto firstIncompleteTask = null;

    for (TaskItemDto currentTaskItemDto : mTaskList) {
      if (currentTaskItemDto.isInProgress()) {
        firstIncompleteTask = currentTaskItemDto;
        break;
      }
    }

    if (firstIncompleteTask == null) {
      for (TaskItemDto currentTaskItemDto : mTaskList) {
        if (currentTaskItemDto.isNotStarted()) {
          firstIncompleteTask = currentTaskItemDto;
          break;
        }
      }
    }

    if (firstIncompleteTask == null) {
      //fall back to the first task in the list
      firstIncompleteTask = mTaskList.get(0);
    }

    int initialIndex = mTaskList.indexOf(firstIncompleteTask);
    // A list iterator at this index returns the chosen task from its next call to next().
    mCurrentTaskIterator = mTaskList.listIterator(initialIndex);



  }
}
