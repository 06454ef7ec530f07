package org.aldevan.taro.netServices;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.analytics.AnalyticsSupervisor;
import org.aldevan.taro.application.analytics.sinks.EventAnalyticsDataSink;
import org.aldevan.taro.application.logs.JsonStringRedactor;
import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.InstanceDao;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dao.SubmissionDao;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.logic.errors.UploadJsonNetServiceErrorsHandler;
import org.aldevan.taro.logic.sync.SubmissionUploadCoordinator;
import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.responses.JobPostResponse;
import org.aldevan.taro.model.responses.JobPostResponse.JobActivityUploadResult;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebUtils;
import org.aldevan.taro.utilities.JSONBuilder;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * A Net Service that manages communication with the web server for uploading data from completed
 * Job Plans: the form submissions and the jobs themselves.
 * 
 */
public class UploadJsonNetService extends NetService {

    // *** Fields ***
    private static final String TAG = UploadJsonNetService.class.getSimpleName();
    private static final String JOBS_URL = Taro.getApiCommonPart() + "jobs";
    private volatile boolean mRunning = true;
    private List<ResponseError> mUploadErrors = new ArrayList<ResponseError>();
    private JobAndTaskActivitiesDao mJobAndTaskActivitiesDao;
    private FormsDao mFormsDao;
    private SubmissionDao mSubmissionDao;

    /**
     * Instantiates a new upload json net service.
     *
     * @param webAgent the Web Agent
     * @param jobAndTaskActivitiesDao the JobActivity Dao
     * @param formsDao the FormsDao Object
     * @param submissionDao the Submission Dao Object
     */
    // *** Public Methods ***
    public UploadJsonNetService(WebAgent webAgent,
            JobAndTaskActivitiesDao jobAndTaskActivitiesDao, FormsDao formsDao,
            SubmissionDao submissionDao) {
        super(webAgent);
        mJobAndTaskActivitiesDao = jobAndTaskActivitiesDao;
        mUploadErrors = new ArrayList<ResponseError>();
        mFormsDao = formsDao;
        mSubmissionDao = submissionDao;
    }

    /**
     * Instantiates a new upload json net service with the default WebAgent and Dao Objects.
     */
    public UploadJsonNetService() {
        this(WebAgent.newWebAgent(), new JobAndTaskActivitiesDao(), new FormsDao(),
                new SubmissionDao());
    }

    /**
     * Uploads forms from completed Jobs.
     *
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws WebOperationException the web operation exception
     * @throws WebAuthorizationException the web authorization exception
     */
    public void uploadForms() throws IOException, WebOperationException, WebAuthorizationException {
        try {
            uploadFormsFromCompletedJobs();
        } catch (URISyntaxException e) {
            throw new TaroException(e);
        }
    }

    /**
     * Upload the jobs from Taro local Database.
     *
     * @return the server's responseObject or null if an uploadJobs operation was not started
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws WebOperationException the web operation exception
     * @throws WebAuthorizationException the web authorization exception
     */
    public Response uploadJobs() throws IOException, WebOperationException,
            WebAuthorizationException {

        Response responseObject = null;

        // A service that was stopped, or has already uploaded once, returns null without
        // contacting the server.
        if (!isRunning()) {
            // The upload operation was cancelled - null will be returned
        } else {
            try {
                String requestContents = createPOSTRequestJSONObject();

                responseObject = mWebAgent.sendPostRequest(mWebAgent.getServerURL(JOBS_URL),
                        WebUtils.getRequestHeaders(), requestContents, JobPostResponse.class);

                if (responseObject.basic().success()) {
                    // A success with no body cannot mark any job as synced, so it is recorded as
                    // an upload error instead.
                    if (responseObject.get() == null) {
                        mUploadErrors.add(ResponseError.createStaticResponseError(Error
                                .createJobsUploadSuccessResponseWithNoBody()));
                    } else {
                        // Jobs are marked as synced before per-job errors are gathered, so local
                        // state reflects the server's result even when some jobs failed.
                        finalizeUpload(responseObject);
                        checkForErrors((JobPostResponse)responseObject.get());
                    }
                } else if (responseObject.hasErrors()) {
                    // A response that is neither successful nor carries errors adds nothing to
                    // mUploadErrors.
                    mUploadErrors.add(responseObject.getResponseError());
                }

                // Stop running after this operation
                mRunning = false;
            } catch (MalformedURLException e) {
                throw new TaroException(e);
            } catch (JSONException e) {
                // Wrapped in a general unchecked TaroException.
                throw new TaroException(e);
            }
        }
        return responseObject;
    }

    /**
     * Check for errors.
     *
     * @param postResponse the post response
     */
    private void checkForErrors(JobPostResponse postResponse) {
        if (mUploadErrors == null)
            mUploadErrors = new ArrayList<ResponseError>();
        if (postResponse != null && postResponse.getJobs() != null) {
            for (JobActivityUploadResult jobActivityResult : postResponse.getJobs()) {
                Iterable<Error> errors = jobActivityResult.getErrors();
                // getErrors could be null
                if (errors != null && errors.iterator().hasNext()) {
                    // attach given itemId to all Errors for this JobActivity
                    for (Error err : errors) {
                        err.setItemId(jobActivityResult.getJobActivityId());
                    }

                    /*
                     * Filter errors list and exclude errors with codes in validation range;
                     * a warning is sent to the logger instead
                     */
                    errors = Iterables.filter(errors, new Predicate<Error>() {
                        public boolean apply(Error input) {
                            boolean showError = true;
                            // Codes 40000 to 49999 give a quotient of 4, for example 40321 / 10000
                            // = 4, and are only logged; 39999 or 50000 are kept as errors.
                            if (input.getErrorCodeAsInteger() / 10000 == 4) {
                                // if error code is in validation range we change the condition
                                showError = false;
                                TaroLoggerManager.getLogger().warn(TAG,
                                        new ResponseError(Collections.singletonList(input))
                                                .toString());
                            }

                            return showError;
                        }
                    });
                    
                } else {
                    // Something wrong with the response json
                    mTaroLogger.logAction(TAG, "Uploading a Job Activity with id \""
                            + jobActivityResult.getJobActivityId()
                            + "\" failed but error array is empty!");
                    errors = Collections.singletonList(Error.createTaroUnknownError());
                }

                // Without this check, a job whose errors were all in the validation range would
                // add an empty ResponseError.
                if (errors.iterator().hasNext()) {
                    // we add all errors together under a single ResponseError object
                    mUploadErrors.add(new ResponseError(Lists.newArrayList(errors)));
                }
            }
        }
    }

    /**
     * Finalize the upload to the server. Marks jobs as uploaded as necessary and flushes any special
     * analytics data sinks.
     *
     * @param httpResponse the responseObject from the server.
     */
    private void finalizeUpload(Response<JobPostResponse> httpResponse) {
        JobPostResponse postResponse = httpResponse.get();

        int numberOfSuccessfullySentJobs =
                mJobAndTaskActivitiesDao.markSuccessfullyUploadedJobsAsSynced(postResponse);

        // The jobs-sent analytics event is only flushed when at least one job was marked as
        // synced.
        if (numberOfSuccessfullySentJobs > 0) {
            EventAnalyticsDataSink jobsSent = EventAnalyticsDataSink
                    .getJobsSentSink(numberOfSuccessfullySentJobs);
            jobsSent.flush();
        }
    }

    /**
     * Bundle the completed jobs and proper available Job Activities for the POST web server operation.
     * 
     * @return the string representing the bundled information in the correct JSON format.
     * @throws JSONException
     */
    private String createPOSTRequestJSONObject()
            throws JSONException {
        List<org.aldevan.taro.model.responses.JobPostRequest> availableJobs =
                mJobAndTaskActivitiesDao.getCompletedAndAvailableJobsForRequest();

        JSONArray jobsJsonArray = JSONBuilder.convertToJsonArray(availableJobs);

        mTaroLogger.logAction(TAG,
                "Uploaded Json: " + JsonStringRedactor.redactJobPostRequest(jobsJsonArray.toString()));

        return jobsJsonArray.toString();
    }

    /**
     * Uploads the form submissions of completed Job Plans, taken from the Database, to the web
     * server, ordered by end date ascending.
     *
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws URISyntaxException the URI syntax exception
     * @throws WebOperationException the web operation exception
     * @throws WebAuthorizationException the web authorization exception
     */
    private void uploadFormsFromCompletedJobs() throws IOException, URISyntaxException,
            WebOperationException, WebAuthorizationException {
        UploadJsonNetServiceErrorsHandler uploadJsonNetServiceErrorsHandler =
                new UploadJsonNetServiceErrorsHandler(Taro.getInstance());
        long successfulSubmissions = 0;
        List<JobActivityItemDto> availableJobsOrderedByEndDate =
                mJobAndTaskActivitiesDao.getAllCompletedJobsOrderedByEndDateAsc();

        try {
            // Submit every job
            for (JobActivityItemDto availableJob : availableJobsOrderedByEndDate) {
                try {
                    SubmissionUploadCoordinator submissionUploadCoordinator =
                            new SubmissionUploadCoordinator(Taro.getInstance()
                                    .getApplicationContext(), availableJob, mFormsDao,
                                    mJobAndTaskActivitiesDao, new InstanceDao(), mSubmissionDao,
                                    uploadJsonNetServiceErrorsHandler);
    
                    // do the submission
                    successfulSubmissions += submissionUploadCoordinator.coordinate(mWebAgent);
                } finally {
                    mTaroLogger.logAction(TAG, "Finished " + availableJob.getVisibleName()
                            + " submission process.");
                }
            }

            mUploadErrors.addAll(uploadJsonNetServiceErrorsHandler.getErrors());
        } finally {
            // In a finally block so partial progress is still tracked when the upload aborts.
            AnalyticsSupervisor.superviseFormsSentTracking(successfulSubmissions);
        }
    }
    
    public List<ResponseError> getUploadErrors() {
        // The live list is returned, so callers see, and can change, errors added by later
        // uploads.
        return mUploadErrors;
    }

    /**
     * Stop running this service and the current connection attempt.
     */
    public synchronized void stopRunning() {
        mRunning = false;
        // Clears the flag before aborting the connection, so an uploadJobs call that has not yet
        // checked isRunning will return null.
        stopCurrentConnectionAttempt();
    }

    private synchronized boolean isRunning() {
        return mRunning;
    }

}
