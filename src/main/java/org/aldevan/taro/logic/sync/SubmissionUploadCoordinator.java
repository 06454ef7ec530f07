/*
 * Uploads the completed collect-data forms of one job in order and counts those that went through.
 * coordinate looks up the job's task activities and their form submission data. For each form it
 * records the instance and task activity ids, finds any interrupted submission, and hands the form
 * to an OngoingSubmissionUploader. Each form's errors collect in mUploadErrors and go to
 * UploadJsonNetServiceErrorsHandler with that form's FormInfo before the next form starts. A stop
 * result ends the run at once and leaves later forms for another call.
 */
package org.aldevan.taro.logic.sync;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.InstanceDao;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dao.SubmissionDao;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.dtos.FormSubmissionData;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.SubmissionItemDto;
import org.aldevan.taro.dtos.TaskActivityItemDto;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.logic.errors.UploadJsonNetServiceErrorsHandler;
import org.aldevan.taro.model.FormInfo;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.utilities.FileUtils;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * An object of this class contains functionality for form submission
 * to the server.
 *
 */
public class SubmissionUploadCoordinator {
    /**
     * Logging tag
     */
    private static final String TAG = SubmissionUploadCoordinator.class.getSimpleName();

    /**
     * Built once when the class loads, from Taro's API common part; the uploader passes it to
     * WebAgent.getServerURL to get the full address.
     */
    public static final String FORM_SUBMISSION_URL = Taro.getApiCommonPart() + "surveysubmission";

    private final Context mContext;
    private final FormsDao mFormsDao;
    private final JobAndTaskActivitiesDao mJobAndTaskActivitiesDao;
    private final InstanceDao mInstanceDao;
    private final SubmissionDao mSubmissionDao;

    private final Logger mLogger;
    private final JobActivityItemDto mCompletedJob;

    /**
     * Per-form state rewritten for each form in coordinate and read by
     * logInterruptedSubmissionIfExists, so overlapping coordinate calls on one instance would
     * share it.
     */
    private Long mInstanceId;

    private String mCurrentTaskActivityId;

    /**
     * Reused across forms; parseErrorsForCurrentForm empties it after each form, so errors stay
     * with the form that caused them.
     */
    private final List<ResponseError> mUploadErrors;

    private UploadJsonNetServiceErrorsHandler mUploadJsonNetServiceErrorsHandler;


    public SubmissionUploadCoordinator(
            Context context,
            JobActivityItemDto completedJob,
            FormsDao formsDao,
            JobAndTaskActivitiesDao jobAndTaskActivitiesDao,
            InstanceDao odkInstanceDao,
            SubmissionDao submissionDao,
            UploadJsonNetServiceErrorsHandler uploadJsonNetServiceErrorsHandler) {
        mContext = context;
        mFormsDao = formsDao;
        mJobAndTaskActivitiesDao = jobAndTaskActivitiesDao;
        mInstanceDao = odkInstanceDao;
        mSubmissionDao = submissionDao;

        mLogger = TaroLoggerManager.getLogger();

        mCompletedJob = completedJob;
        mUploadErrors = new ArrayList<>();
        mUploadJsonNetServiceErrorsHandler = uploadJsonNetServiceErrorsHandler;
    }

    /**
     * This method takes a job and attempts to upload the completed collect data task forms to the cloud.
     *
     * @param webAgent For making calls to the cloud service.
     * @return count of successful submission for this job
     * @throws URISyntaxException
     * @throws IOException
     * @throws WebOperationException
     * @throws WebAuthorizationException
     */
    public long coordinate(WebAgent webAgent) throws URISyntaxException, IOException, WebOperationException, WebAuthorizationException {
        // Wraps the given WebAgent in the default uploader; the other overload accepts any
        // uploader implementation.
        OngoingSubmissionUploader ongoingSubmissionUploader = new DefaultOngoingSubmissionUploader(mContext, mCompletedJob,
                webAgent, mSubmissionDao, mJobAndTaskActivitiesDao, mInstanceDao);

        return coordinate(ongoingSubmissionUploader);
    }

    /**
     * Returns how many forms got a continueUploading result; such forms count even if some of
     * their media were refused. Forms whose instance file fails the length check are reported and
     * skipped without counting. The first stop result returns the count reached so far.
     */
    public long coordinate(OngoingSubmissionUploader ongoingSubmissionUploader) throws WebAuthorizationException, WebOperationException, IOException, URISyntaxException {

        List<TaskActivityItemDto> completedCollectDataTasks = mJobAndTaskActivitiesDao.getCollectDataTaskActivitiesForSubmission(mCompletedJob);

        long numberOfSuccessfulSubmissions = 0;
        if (!completedCollectDataTasks.isEmpty()) {

            List<FormSubmissionData> formSubmissionList = mFormsDao.getFormsSubmissionDataFromCollectDataTaskActivities(completedCollectDataTasks);

            for (FormSubmissionData formSubmissionData : formSubmissionList) {

                String instanceFilePath = formSubmissionData.getFormInstanceFilePath();

                mInstanceId = formSubmissionData.getFormInstanceId();
                mCurrentTaskActivityId = mJobAndTaskActivitiesDao.getTaskActivityIdByInstanceId(mInstanceId);

                SubmissionItemDto interruptedSubmission = mSubmissionDao.getSubmissionForTaskActivity(mCurrentTaskActivityId);
                logInterruptedSubmissionIfExists(interruptedSubmission);

                // Forms failing this check are not uploaded; the else branch records whether their
                // file was empty or missing.
                if (FileUtils.fileLengthBiggerThanZero(instanceFilePath)) {

                    SubmissionResult submissionResult = ongoingSubmissionUploader.upload(mCurrentTaskActivityId, formSubmissionData, interruptedSubmission);
                    boolean continueSubmission = submissionResult.mContinueSubmission;
                    mUploadErrors.addAll(submissionResult.getUploadErrors());

                    if (!continueSubmission) {
                        // Get the name of the task
                        String taskTemplateId = mJobAndTaskActivitiesDao.getTaskTemplateIdByTaskActivityId(mCurrentTaskActivityId);
                        // The task name is used only for the warning below and is null when the
                        // activity has no template id.
                        String currentTaskName = taskTemplateId == null ? null : new TasksDao().getTaskNameForTaskId(taskTemplateId);

                        mLogger.warn(TAG, "Submission was unsuccessful. Aborting '{}' job, '{}' task submission process.", mCompletedJob.getVisibleName(), currentTaskName);
                        // Errors are handed over before the early return, because the call at the
                        // end of the loop body is skipped.
                        parseErrorsForCurrentForm(formSubmissionData);
                        return numberOfSuccessfulSubmissions;
                    }

                    numberOfSuccessfulSubmissions++;

                } else {

                    org.aldevan.taro.model.errors.Error error;
                    if (FileUtils.fileExists(instanceFilePath)) {
                        mLogger.logAction(TAG, mCompletedJob.getVisibleName() + " has empty form instance file " + instanceFilePath);
                        error = org.aldevan.taro.model.errors.Error.createFormInstanceFileIsEmptyError();
                    } else {
                        mLogger.logAction(TAG, mCompletedJob.getVisibleName() + " has missing form instance file " + instanceFilePath);
                        error = org.aldevan.taro.model.errors.Error.createFormIsMissingOnTheDeviceError();
                    }
                    ResponseError responseError = ResponseError.createStaticResponseError(error);
                    mUploadErrors.add(responseError);
                }
                // Also runs for skipped forms, so the empty-or-missing error is handled with this
                // form's info.
                parseErrorsForCurrentForm(formSubmissionData);
            }
        } else {
            mLogger.logAction(TAG, mCompletedJob.getVisibleName() + " doesn't have any collect data for submission.");
        }
        return numberOfSuccessfulSubmissions;
    }

    /**
     * Looks up FormInfo by job name and instance id once per error, then clears the list; with no
     * errors nothing is looked up.
     */
    private void parseErrorsForCurrentForm(FormSubmissionData formSubmissionData) {
        for (ResponseError responseError : mUploadErrors) {

            FormInfo formInfo = mJobAndTaskActivitiesDao.getFormInfoByFormId(mCompletedJob.getJobName(), formSubmissionData.getFormInstanceId());
            mUploadJsonNetServiceErrorsHandler.handle(responseError, formInfo);
        }
        mUploadErrors.clear();
    }

    private void logInterruptedSubmissionIfExists(SubmissionItemDto interruptedSubmission) {
        if (interruptedSubmission != null) {
            mLogger.logAction(TAG, "Form instance with id " + mInstanceId + " for task activity " + mCurrentTaskActivityId + " and job activity '" + mCompletedJob.getVisibleName() + "' with id " + mCompletedJob.getId() + " has interrupted submission with id " + interruptedSubmission.getSubmissionId() + ".");
        }
    }

    /**
     * Represents the result of the upload process
     */
    public static final class SubmissionResult {
        /**
         * The list is stored as passed, without copying; mContinueSubmission has no getter and is
         * read directly by coordinate.
         */
        private final List<ResponseError> mUploadErrors;
        private final boolean mContinueSubmission;


        public static SubmissionResult stopUploading(List<ResponseError> errors) {
            return new SubmissionResult(errors, false);
        }

        public static SubmissionResult continueUploading(List<ResponseError> errors) {
            return new SubmissionResult(errors, true);
        }

        /**
         * Private, so results come only from stopUploading or continueUploading.
         */
        private SubmissionResult(List<ResponseError> uploadErrors, boolean continueSubmission) {
            mUploadErrors = uploadErrors;
            mContinueSubmission = continueSubmission;
        }

        public List<ResponseError> getUploadErrors() {
            return mUploadErrors;
        }
    }

    /**
     * Base for per-form uploaders, holding the job and WebAgent. upload and getMediaFiles are
     * package-private and abstract, so implementations must live in this package.
     */
    public static abstract class OngoingSubmissionUploader {

        protected final JobActivityItemDto mCompletedJob;
        protected final WebAgent mWebAgent;

        protected OngoingSubmissionUploader(JobActivityItemDto completedJob, WebAgent webAgent) {
            mCompletedJob = completedJob;
            mWebAgent = webAgent;
        }

        /**
         * Returns continueUploading to move on to the next form or stopUploading to end the job's
         * run; both carry the collected errors.
         */
        abstract SubmissionResult upload(String taskActivityId, FormSubmissionData submissionData, SubmissionItemDto interruptedSubmission) throws URISyntaxException, WebAuthorizationException, WebOperationException, IOException;

        abstract List<File> getMediaFiles(FormSubmissionData submissionData);
    }
}
