/*
 * Finds the string resource named by the error's translation key and uses it as the message. If no
 * such resource exists, it uses the error's own message instead. When the message contains %s, the
 * failed-item list is chosen by error code and read from the database.
 */
package org.aldevan.taro.logic.errors;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.JobItemDto;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * This builds the errorMessage and also includes a list of failed items if
 * applicable.
 *
 */
public final class ErrorMessageResolver {

    private static final String TAG = ErrorMessageResolver.class.getSimpleName();

    private ErrorMessageResolver() {
    }

    public static String getErrorMessage(Context context, Map.Entry<org.aldevan.taro.model.errors.Error, Set<String>> errorWithJobActivities) {
        String packageName = context.getPackageName();
        org.aldevan.taro.model.errors.Error error = errorWithJobActivities.getKey();

        // The key is trimmed before lookup. getIdentifier returns 0 when no resource matches,
        // which selects the fallback below.
        int resId = context.getResources().getIdentifier(error.getErrorMessageTranslation().trim(), "string", packageName);
        String errorMessage;
        if (resId == 0) {
            errorMessage = error.getErrorMessage();
        } else {
            errorMessage = context.getString(resId);
        }

        // Without %s, the set of ids is never used and no database query runs.
        if (errorMessage.contains("%s")) {
            errorMessage = addItemList(errorMessage, errorWithJobActivities);
        }
        return errorMessage;
    }

    private static String addItemList(String errorMessage, Map.Entry<org.aldevan.taro.model.errors.Error, Set<String>> errorCodesWithJobActivities) {
        String result = generateFailedItemsList(errorCodesWithJobActivities);
        return String.format(errorMessage, result);
    }

    /**
     * New DAOs are created on every call. Codes not listed below return "", so %s becomes empty.
     */
    private static String generateFailedItemsList(Map.Entry<org.aldevan.taro.model.errors.Error, Set<String>> errorWithJobActivities) {
        JobAndTaskActivitiesDao jobAndTaskActivitiesDao = new JobAndTaskActivitiesDao();
        JobsDao jobsDao = new JobsDao();
        String result = "";

        int errorCode = errorWithJobActivities.getKey().getErrorCodeAsInteger();
        switch (errorCode) {
            // build the items(jobs) list from not uploaded jobs
            case 20008:
                // The set passed in is ignored for this code. The list is every job whose
                // activities are not uploaded, read from the database.
                List<String> ids = jobAndTaskActivitiesDao.getAllNotUploadedJobs();
                List<JobItemDto> jobs = jobsDao.getJobsById(ids);
                result = convertToString(jobs);
                break;

            case 20013:
                // The set's strings are treated as job ids.
                jobs = jobsDao.getJobsById(errorWithJobActivities.getValue());
                result = convertToString(jobs);
                break;

            case 30000:
            case 30013:
            case 30014: {
                // The set's strings are treated as job activity ids, and their visible names are
                // shown.
                result = buildResult(errorWithJobActivities.getValue(), jobAndTaskActivitiesDao);
                break;
            }
            default:
                break;
        }
        return result;
    }

    private static String buildResult(Set<String> jobActivitiesIds, JobAndTaskActivitiesDao jobAndTaskActivitiesDao) {
        List<String> jobVisibleNames = new ArrayList<>();

        for (String jobActivityId : jobActivitiesIds) {
            JobActivityItemDto jobActivity = jobAndTaskActivitiesDao.getJobActivityDtoById(jobActivityId);

            // An id with no matching activity is logged and skipped, so the list may be shorter
            // than the set.
            if (jobActivity != null) {
                jobVisibleNames.add(jobActivity.getVisibleName());
            } else {
                TaroLoggerManager.getLogger().warn(TAG, "Could not find jobActivity for jobActivityId: {}", jobActivityId);
            }
        }
        String result = convertToString(jobVisibleNames);
        return result;
    }

    /**
     * Each element's toString is followed by "\n"; an empty list gives "". Example: ["A", "B"]
     * gives "A\nB\n". Job entries rely on JobItemDto.toString.
     */
    private static String convertToString(List<?> list) {
        String result = "";
        for (Object object : list) {
            result += object.toString() + "\n";
        }
        return result;
    }
}
