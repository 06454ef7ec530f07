/*
 * Drives the task flow for a job being started fresh. The constructor loads the job's tasks, moves
 * onto the first task and stores a new job activity. After that, callers ask getNextFlow for each
 * step. It checks whether the job can still be completed, hands not-started jobs to the shared
 * base logic, or advances to the next task, creates its task activity and maps the task type to a
 * flow result. getNextCollectDataFormUri gives the blank form for collect tasks. finishJob and
 * discardJobActivity close or remove the activity made at construction.
 */
package org.aldevan.taro.logic.tasks;

import android.net.Uri;

import java.io.IOException;

import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dao.MediaResourcesDao;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.utilities.TaskHelper;

public final class NewJobTaskFlowManagerImpl extends TaskFlowManagerAbstract {

  /**
   * Restores a manager from state data with fresh DAOs; unlike the job constructor, this body
   * loads no tasks and creates no job activity.
   */
  public NewJobTaskFlowManagerImpl(TaskFlowManagerStateData stateData) {
    super(stateData,
              new JobAndTaskActivitiesDao(),
              new FormsDao(),
              new MediaResourcesDao(),
              new TasksDao());
  }

  public NewJobTaskFlowManagerImpl(JobItemDto job) {
    this(job,
             new JobAndTaskActivitiesDao(),
             new FormsDao(),
             new MediaResourcesDao(),
             new TasksDao());
  }

  public NewJobTaskFlowManagerImpl(JobItemDto job,
                            JobAndTaskActivitiesDao jobAndTaskActivitiesDao,
                            FormsDao formsDao,
                            MediaResourcesDao mediaResourcesDao,
                            TasksDao tasksDao) {

    super(jobAndTaskActivitiesDao,
              formsDao,
              mediaResourcesDao,
              tasksDao);

    // The order matters: mJob must be set before tasks are loaded and before createJobActivity
    // names the activity, and the iterator must exist before nextTask advances it.
    mJob = job;
    mTaskList = mTasksDao.getTasksList(mJob);
    setCurrentTaskIterator();
    nextTask(); //move forward to first task
    createJobActivity();
  }

  @Override
  public void finishJob(String name) {
    mJobActivityItemDto.setVisibleName(name);
    mJobAndTaskActivitiesDao.finishJobActivity(mJobActivityItemDto);
  }

  @Override
  public void discardJobActivity() {
    // Guards repeated discards; the collect forms are deleted while the activity still exists,
    // because they are found through it.
    if (mJobActivityItemDto != null) {
      mFormsDao.deleteFormsFromCollectTasks(
              mJobAndTaskActivitiesDao.getCollectDataTaskActivitiesForSubmission(mJobActivityItemDto));
      mJobAndTaskActivitiesDao.dropJobActivity(mJobActivityItemDto);
      mJobActivityItemDto = null;
    }

    // Reset even when there was no activity to drop.
    mViewInstanceDetailsAlreadyDisplayed = false;
  }

  @Override
  public TaskFlowResultEnum getNextFlow() {
    TaskFlowResultEnum resultFlow;

    boolean jobCanContinue = checkIfJobCanBeCompleted();

    if (jobCanContinue) {

      if (mJobActivityItemDto.isNotStartedYet()) {
        resultFlow = manageFlowForNotStartedJob();
      } else {
        // A fresh job has no stored task activities, so one is created for each task as it is
        // reached.
        nextTask();
        createTaskActivity();
        resultFlow = convertCurrentTaskTypeToFlowResult();
      }
    } else {
      resultFlow = TaskFlowResultEnum.JOB_CAN_NOT_BE_COMPLETED;
    }

    // Applied to whichever result was chosen above, so it can override any branch's outcome.
    if (checkIfViewDataTaskShouldBeSkipped(resultFlow)) {
      resultFlow = TaskFlowResultEnum.SKIP_VIEW_DATA_TASK;
    }

    return resultFlow;
  }

  @Override
  public Uri getNextCollectDataFormUri() throws IOException {
    Uri nextCollectDataFormUri = null;

    // Non-collect tasks yield null; a new job never has a saved instance, so collect tasks always
    // open the blank form by form id.
    if (mCurrentTask.isCollectTask()) {
      nextCollectDataFormUri = mFormsDao.getFormURI(mCurrentTask.getFormId());
    }

    return nextCollectDataFormUri;
  }


  /**
   * Does nothing here; the iterator stays where the constructor and getNextFlow put it.
   */
  @Override
  public void setCurrentTaskIteratorFirstIncomplete() {}

  private void createJobActivity() {
    String jobActivityName = TaskHelper.convertSelectedRecordsIntoJobName(mJob);
    // The activity is created without hierarchy data and then read back by its id, so
    // mJobActivityItemDto holds the stored record.
    Long jobActivityId = mJobAndTaskActivitiesDao.createJobActivityWithoutHierarchy(mJob, jobActivityName);
    mJobActivityItemDto = mJobAndTaskActivitiesDao.getJobActivityDtoById(jobActivityId .toString());
  }

  @Override
  public void finishCurrentTask() {
    super.finishCurrentTask();
  }

}
