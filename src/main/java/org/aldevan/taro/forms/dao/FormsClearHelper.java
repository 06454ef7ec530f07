/*
 * Collects the form ids that a cleanup must keep. These are the forms behind collect-data task
 * activities of job activities not yet synced, plus the forms used by the tasks of every job
 * template. Because the result is a set, an id shared by several tasks appears once.
 */
package org.aldevan.taro.forms.dao;

import java.util.HashSet;
import java.util.Set;

import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.dtos.TaskActivityItemDto;
import org.aldevan.taro.dtos.TaskItemDto;

/**
 * A helper class with methods for clearing application.
 */
public final class FormsClearHelper {

    /**
     * Private because the class holds only static methods.
     */
    private FormsClearHelper() {

    }

    /**
     * Returns set of FormIds which should not be deleted.
     */
    public static Set<String> getFormIdsToKeep(JobAndTaskActivitiesDao jobAndTaskActivitiesDao,
                                               JobsDao jobsDao,
                                               TasksDao tasksDao,
                                               FormsDao formsDao) {
        Set<String> formsIdsToKeep = new HashSet<>();

        for (JobActivityItemDto jobActivityItemDto : jobAndTaskActivitiesDao.getNotSyncedJobActivityItems()) {
            for (TaskActivityItemDto taskActivityItemDto :
                    jobAndTaskActivitiesDao.getCollectDataTaskActivitiesForSubmission(jobActivityItemDto)) {
                Long formInstanceId = taskActivityItemDto.getFormInstanceId();
                // Activities without a form instance are skipped; the rest are resolved through
                // the forms DAO from instance id to form id.
                if (formInstanceId != null) {
                    String formId = formsDao.getFormIdByFormInstanceId(formInstanceId.toString());
                    formsIdsToKeep.add(formId);
                }
            }
        }

        // Template tasks already carry their form id, so no lookup is needed here.
        for (JobItemDto jobItemDto : jobsDao.getAllJobTemplatesList()) {
            for (TaskItemDto taskItemDto : tasksDao.getTasksList(jobItemDto)) {
                formsIdsToKeep.add(taskItemDto.getFormId());
            }
        }

        return formsIdsToKeep;
    }
}
