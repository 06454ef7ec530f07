/*
 * Uploads one completed form instance and its media files for a job, as the per-form step driven
 * by SubmissionUploadCoordinator. upload first rejects the form if any media file is empty or over
 * 5 MiB. It then posts the decrypted instance XML, unless a saved submission id can be reused, and
 * stores the returned id while media remain. Each media file is then posted under that id. Every
 * server response passes through handleSubmission and handleSubmissionError, which turn server
 * error codes into a continue-or-stop decision and collect the errors to show. Accepted media
 * files are deleted from disk and MediaStore, and full success links the id to the task activity
 * and drops the saved resume row.
 */
package org.aldevan.taro.logic.sync;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aldevan.taro.application.PhotoFilter;
import org.aldevan.taro.dao.InstanceDao;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dao.SubmissionDao;
import org.aldevan.taro.dtos.FormSubmissionData;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.SubmissionItemDto;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebUtils;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.exception.TaroIllegalStateException;
import org.syterio.taro.commons.security.Security;

/**
 * Default implementation of an OngoingSubmissionUploader
 */
public class DefaultOngoingSubmissionUploader extends SubmissionUploadCoordinator.OngoingSubmissionUploader {
    /** Logging tag */
    private static final String TAG = DefaultOngoingSubmissionUploader.class.getSimpleName();

    /**
     * API level of KitKat; below it, any IOException while decrypting the instance is reported as
     * a form decryption error.
     */
    private static final int KITKAT_VERSION_CODE = 19;
    private final Context mContext;
    private final SubmissionDao mSubmissionDao;
    private final JobAndTaskActivitiesDao mJobAndTaskActivitiesDao;
    private final InstanceDao mInstanceDao;
    private final Logger mLogger;
    /**
     * Instance XML of the form being uploaded; reassigned at the start of each upload call.
     */
    private File mInstanceFile;

    /**
     * @param completedJob
     *         Instance of JobActivityItemDto
     * @param webAgent
     *         Instance of WebAgent
     */
    DefaultOngoingSubmissionUploader(Context context, JobActivityItemDto completedJob, WebAgent webAgent, SubmissionDao submissionDao, JobAndTaskActivitiesDao jobAndTaskActivitiesDao, InstanceDao instanceDao) {
        super(completedJob, webAgent);
        mContext = context;
        mSubmissionDao = submissionDao;
        mJobAndTaskActivitiesDao = jobAndTaskActivitiesDao;
        mInstanceDao = instanceDao;
        mLogger = TaroLoggerManager.getLogger();
    }


    /**
     * Returns stopUploading when a media file is unusable or the form file is refused. Otherwise
     * it returns continueUploading with any collected errors, even if a media file was refused. In
     * that case the saved submission row stays, so the next run gets it as interruptedSubmission,
     * skips the form file and resends only the media still on disk.
     */
    @Override
    public SubmissionUploadCoordinator.SubmissionResult upload(String taskActivityId, FormSubmissionData submissionData, SubmissionItemDto interruptedSubmission) throws URISyntaxException, WebAuthorizationException, WebOperationException, IOException {
        SubmissionUploadCoordinator.SubmissionResult result;
        List<ResponseError> errorsToReturn = new ArrayList<>();
        String instanceFilePath = submissionData.getFormInstanceFilePath();
        mInstanceFile = new File(instanceFilePath);

        /*
            Strategy:
               1. Send Form file
               2. if success, then send media files
               3. if continue then continue to next form.
        */

        // handle corrupted media files
        List<File> mediaFiles = getMediaFiles(submissionData);
        // The size check runs before anything is sent, so a bad media file stops the form before
        // any submission exists on the server.
        boolean continueSubmission = handleCorruptedFiles(mediaFiles, errorsToReturn);

        if (!continueSubmission) {

            result = SubmissionUploadCoordinator.SubmissionResult.stopUploading(errorsToReturn);

        } else {

            //Reuse submissionID if there was an interruption in the upload process.
            String submissionId = null;
            // A saved id from an interrupted run means the form file was already accepted, so only
            // media are sent.
            if (interruptedSubmission != null) {
                submissionId = interruptedSubmission.getSubmissionId();
            }

            if (submissionId == null) {
                // isOnly is true when there are no media, which leaves out the init stage header.
                Response<ResponseError> response = sendFormFile(mInstanceFile, mediaFiles.size() == 0);

                submissionId = response.basic().getSubmissionId();
                if (submissionId != null) {
                    logSubmissionIdNotNullForFilePath(instanceFilePath, submissionId);
                    //SAVE IMMEDIATELY
                    if (mediaFiles.size() > 0) {
                        // Persisted before any media upload so a refusal or crash part-way can
                        // resume under the same id; with no media the form is complete after this
                        // request and there is nothing to resume.
                        mSubmissionDao.saveSubmission(taskActivityId, submissionId);
                    }
                } else {
                    logSubmissionIdIsNullForFilePath(instanceFilePath);
                }
                // A successful response without a submission id gets a null-id error added in
                // handleSubmission, and the error codes then decide whether to go on.
                if (!handleSubmission(response, errorsToReturn)) {
                    return SubmissionUploadCoordinator.SubmissionResult.stopUploading(errorsToReturn);
                }
            }


            // sendMediaFiles returns true for an empty list, so a form without media is finalized
            // right after its form file.
            if (sendMediaFiles(mediaFiles, submissionId, errorsToReturn)) {
                finalizeUploadForm(submissionData.getFormInstanceId(), submissionId);
            }

            result = SubmissionUploadCoordinator.SubmissionResult.continueUploading(errorsToReturn);
        }

        return result;
    }

    @Override
    public List<File> getMediaFiles(FormSubmissionData submissionData) {

        File file = new File(submissionData.getFormInstanceFilePath());

        // A missing instance file only marks its instance row as submissionFailed; listing the
        // directory still goes ahead.
        if (!file.exists()) {
            mLogger.logAction(TAG, file.getAbsolutePath() + " instance XML file does not exist!");
            ContentValues cv = new ContentValues();
            cv.put("status", "submissionFailed");
            mInstanceDao.update(submissionData.getToUpdate(), cv);
        }

        // Media files are the entries of the instance file's own directory accepted by
        // PhotoFilter(false), in the order listFiles returns them.
        return Arrays.asList(file.getParentFile().listFiles(new PhotoFilter(false)));
    }


    /**
     * Picks the XML file of the form and uploads it
     *
     * @param instanceFile
     * @param isOnly
     *         true if the form has no media files to send afterwards
     * @return The server response for the uploaded file
     * @throws WebOperationException
     * @throws IOException
     * @throws URISyntaxException
     */
    private Response<ResponseError> sendFormFile(File instanceFile, boolean isOnly) throws WebOperationException, IOException, URISyntaxException, WebAuthorizationException {

        // Get the standard headers
        Map<String, String> headers = WebUtils.getRequestHeaders();

        // add headers for the form file
        if (!isOnly) {
            // Sent only when media will follow; a form without media goes without a stage header.
            headers.put("stage", "init");
        }

        byte[] fileAsByteArray;
        try {
            // The whole instance is decrypted into memory before sending.
            fileAsByteArray = Security.getInstance().getEncryptor().decryptFileToByteArray(instanceFile, false);
        } catch (TaroIllegalStateException e) {
            throw new TaroUnexpectedException(e);
        } catch (IOException e) {
            // Before KitKat, or when the cause is a GeneralSecurityException, the failure becomes
            // a form decryption error naming the job; any other IOException is logged and rethrown
            // unchanged.
            if (Build.VERSION.SDK_INT < KITKAT_VERSION_CODE
                    || e.getCause() instanceof GeneralSecurityException) {
                throw new TaroUnexpectedException(e, Error.createFormInstanceDecryptionError(mCompletedJob.getJobName()));
            } else {
                mLogger.logAction(TAG, e.getMessage() + " exception occurred during file decryption " + instanceFile.getAbsolutePath());
                throw e;
            }

        }

        // Newlines are sent as the XML character reference "&#13;" instead of raw line breaks. The
        // bytes are decoded with the platform default charset.
        String content = new String(fileAsByteArray).replace("\n", "&#13;");
        headers.put("Content-Type", "text/xml");


        // The form file and every media file go to the same endpoint; the stage and submissionId
        // headers tell them apart.
        Response<ResponseError> response = mWebAgent.sendPostRequest(mWebAgent.getServerURL(SubmissionUploadCoordinator.FORM_SUBMISSION_URL), headers, content, ResponseError.class);

        return response;
    }

    /**
     * Sends media files one at a time under the submission id and stops at the first refused
     * response, returning false; true means every file was accepted or skipped.
     */
    private boolean sendMediaFiles(List<File> mediaFiles, String submissionId, List<ResponseError> errorsToReturn) throws IOException, WebOperationException, WebAuthorizationException {
        boolean continueSubmission = true;

        for (int i = 0; i < mediaFiles.size(); i++) {
            File file = mediaFiles.get(i);

            // .bak files are deleted without being sent, although they were still counted by the
            // size check in handleCorruptedFiles.
            if (file.getName().endsWith(".bak")) {
                file.delete();
                continue;
            } else {
                Map<String, String> headers = WebUtils.getRequestHeaders();
                headers.put("submissionId", submissionId);
                headers.put("stage", "media");
                headers.put("filename", file.getName());

                // Chosen by list index, so skipped .bak entries count toward the position.
                if (i == mediaFiles.size() - 1) {
                    headers.put("last", "true");
                }

                //instead of file.readAsByteArray();
                RandomAccessFile randomAccessFile = null;
                byte[] fileAsByteArray;
                try {
                    randomAccessFile = new RandomAccessFile(file, "r");
                    // The int cast cannot overflow, because files over 5 MiB (5,242,880 bytes)
                    // were rejected before sending began.
                    fileAsByteArray = new byte[(int) file.length()];
                    randomAccessFile.readFully(fileAsByteArray);
                } finally {
                    if (randomAccessFile != null) {
                        randomAccessFile.close();
                    }
                }

                mLogger.logAction(TAG, "Trying to submit media file " + file);
                Response<ResponseError> response = mWebAgent.sendPostRequest(mWebAgent.getServerURL(SubmissionUploadCoordinator.FORM_SUBMISSION_URL), headers, new ByteArrayInputStream(fileAsByteArray), ResponseError.class);
                continueSubmission = handleSubmission(response, errorsToReturn);
                // The check uses the id in the response, but the log prints the id that was sent
                // in the header.
                if (response.basic().getSubmissionId() != null) {
                    logSubmissionIdNotNullForFilePath(file.getAbsolutePath(), submissionId);
                } else {
                    logSubmissionIdIsNullForFilePath(file.getAbsolutePath());
                }

                // A refused file stays on disk, so a resumed upload lists and resends it; accepted
                // files are removed next and are not sent again.
                if (!continueSubmission) break;

                removeMediaFile(file);
            }
        }

        return continueSubmission;
    }

    /**
     * Delete the image file
     *
     * @param file
     *         The file to delete
     */
    private void removeMediaFile(File file) {
        file.delete();

        // Also removes the MediaStore image row whose DATA column matches the path, so the media
        // index keeps no entry for the deleted file.
        mContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns.DATA + "=?", new String[]{file.getPath()});
    }

    /**
     * Returns true only when no media file is empty or larger than 5 MiB. Example: files of 0 and
     * 6,000,000 bytes add one empty error and one too-large error and return false. Errors pass
     * through a set first, so equal errors from several files are added once.
     */
    private boolean handleCorruptedFiles(List<File> mediaFiles, List<ResponseError> errorsToReturn) {
        Set<ResponseError> errors = new HashSet<>();
        for (File file : mediaFiles) {
            if (file.length() <= 0) {
                errors.add(ResponseError.getEmptyMediaError());
            } else if (file.length() > 5 * 1024 * 1024) {
                errors.add(ResponseError.getTooLargeMediaError());
            }
        }

        errorsToReturn.addAll(errors);
        return errorsToReturn.size() == 0;
    }

    private void logSubmissionIdNotNullForFilePath(String filePath, String submissionId) {
        mLogger.logAction(TAG, "Submission Id for " + filePath + " - " + submissionId);
    }

    private void logSubmissionIdIsNullForFilePath(String filePath) {
        mLogger.logAction(TAG, "Submission Id for " + filePath + " is null !");
    }

    /**
     * Reached only after every media file is accepted: the id is stored on the task activity for
     * this instance and the resume row is deleted.
     */
    private void finalizeUploadForm(Long instanceId, String submissionId) {
        updateSubmissionIdForTaskActivity(instanceId, submissionId);
        deleteSubmissionFromDatabase(submissionId);
    }

    private void updateSubmissionIdForTaskActivity(Long instanceId, String submissionId) {
        mJobAndTaskActivitiesDao.updateTaskActivitySubmissionIdByFormInstanceId(instanceId, submissionId);
    }

    private void deleteSubmissionFromDatabase(String submissionId) {
        mSubmissionDao.deleteSubmission(submissionId);
    }

    /**
     * Returns whether the rest of this form may be sent. A successful response without a
     * submission id is treated as an error. Errors in a successful body and the error of a failed
     * response both go through handleSubmissionError.
     */
    private boolean handleSubmission(Response<ResponseError> response, List<ResponseError> errorsToReturn) {
        boolean continueRestOfSubmission;
        if (response.basic().success()) {

            if (response.basic().getSubmissionId() == null) {
                response.get().addError(Error.createNullSubmissionIdError(null));
            }
            // A successful body with no errors continues without adding anything to
            // errorsToReturn.
            continueRestOfSubmission = !response.get().hasErrors() || handleSubmissionError(response.get(), errorsToReturn);

        } else {
            continueRestOfSubmission = handleSubmissionError(response.getResponseError(), errorsToReturn);
        }
        return continueRestOfSubmission;
    }

    /**
     * Combines the errors with &=, so a single stopping code stops the whole form. Codes 20004,
     * 20007, 20009 and 40000 allow going on; 20006, 20011, 20018 and any unlisted code stop. 20007
     * and 40000 are dropped from what is reported. Example: errors 20007 and 20006 return false
     * and report a ResponseError holding only 20006.
     */
    private boolean handleSubmissionError(ResponseError responseError, List<ResponseError> errorsToReturn) {
        boolean continueSubmission = true;
        List<Error> errorsToBeNotDisplayed = new ArrayList<>();

        for (Error error : responseError.getErrors()) {

            // server error codes decide whether the rest of the submission may go on
            switch (error.getErrorCodeAsInteger()) {
                // Item ids tie the error to this job: its id here, or its visible name for 20018.
                case 20004:
                    error.setItemId(mCompletedJob.getId());
                    continueSubmission &= true;
                    break;
                case 20006:
                    continueSubmission &= false;
                    error.setItemId(mCompletedJob.getId());
                    break;
                case 20007:
                    continueSubmission &= true;
                    errorsToBeNotDisplayed.add(error);
                    break;
                case 20009:
                    continueSubmission &= true;
                    break;
                case 20011:
                    continueSubmission &= false;
                    error.setItemId(mCompletedJob.getId());
                    break;
                case 20018:
                    error.setItemId(mCompletedJob.getVisibleName());
                    continueSubmission &= false;
                    break;
                case 40000:
                    error.setItemId(mCompletedJob.getId());
                    continueSubmission &= true;
                    errorsToBeNotDisplayed.add(error);
                    break;
                default:
                    continueSubmission &= false;
            }
        }
        // Hidden errors are removed from the response itself, and the response is reported only if
        // errors remain; one holding only 20007 or 40000 adds nothing.
        responseError.getErrors().removeAll(errorsToBeNotDisplayed);
        if (responseError.hasErrors()) {
            errorsToReturn.add(responseError);
        }
        return continueSubmission;
    }
}
