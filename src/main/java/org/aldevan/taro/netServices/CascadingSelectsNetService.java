/*
 * Downloads a set of cascading-select CSV files, one per id, from the server into the cascading
 * selects directory, writing each one through the encryptor's output stream.
 * downloadCascadingSelects drives the loop, downloadCascadingFile builds the local path and URL,
 * and downloadFile does the GET and the write. Per-file failures are collected rather than thrown:
 * transport and I/O errors go into mResponseErrorList, and server-reported errors go to the errors
 * handler along with the forms that use that select. Both are merged into the returned result. A
 * run of repeated web failures, or a stopRunning call from another thread, ends the loop early.
 */
package org.aldevan.taro.netServices;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebContinuousOperationFailureException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.forms.dao.FormsMetadataDAO;
import org.aldevan.taro.forms.model.Form;
import org.aldevan.taro.logic.errors.CascadingSelectsNetServiceErrorsHandler;
import org.aldevan.taro.model.DownloadResourcesResult;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebUtils;
import org.syterio.taro.commons.security.Security;

public class CascadingSelectsNetService extends AbstractNetService {

    private static final String CSV = ".csv";
    private static final String TAG = CascadingSelectsNetService.class.getSimpleName();
    private static final String CASCADING_SELECTS_SUFFIX = Taro.getApiCommonPart() + "cascadingSelect/";
    /**
     * Rebuilt at the start of each downloadCascadingSelects call and appended to by downloadFile,
     * so it only holds the current batch's transport and I/O errors.
     */
    private List<ResponseError> mResponseErrorList;
    /**
     * Checked before each file and volatile, so a stopRunning call on another thread is seen by
     * the download loop. Nothing shown sets it back to true, so once stopped this instance skips
     * every file on later calls.
     */
    private volatile boolean mRunning = true;
    private final CascadingSelectsNetServiceErrorsHandler mCascadingSelectsNetServiceErrorsHandler = new CascadingSelectsNetServiceErrorsHandler(Taro.getInstance());

    private CascadingSelectsNetService(WebAgent webAgent) {
        super(webAgent);
    }

    public CascadingSelectsNetService() {
        this(WebAgent.newWebAgent());
    }

    /**
     * Files are fetched in the set's iteration order. An empty set still creates the directory and
     * returns a result holding only the handler's errors.
     */
    public DownloadResourcesResult downloadCascadingSelects(Set<String> cascadingSelects) throws WebAuthorizationException {
        mResponseErrorList = new ArrayList<>();
        Iterator<String> iterator = cascadingSelects.iterator();
        checkCascadingSelectsDirectory();
        while (mRunning && iterator.hasNext()) {
            String cascadingSelect = iterator.next();
            try {
                downloadCascadingFile(cascadingSelect);
            } catch (WebContinuousOperationFailureException ex) {
                mTaroLogger.logAction(TAG, "Web operation failed a few times in a row. Aborting downloading remaining cascading selects files");
                mTaroLogger.logException(TAG, ex);
                mResponseErrorList.add(new TaroUnexpectedException(ex).getResponseError());
                // Ends the whole batch. Other failures inside downloadFile are recorded there, and
                // the loop goes on with the next id.
                break;
            }
        }
        // Errors the handler collected from error responses are appended after the transport and
        // I/O errors.
        mResponseErrorList.addAll(mCascadingSelectsNetServiceErrorsHandler.getErrors());
        return new DownloadResourcesResult(mResponseErrorList);
    }

    /**
     * A failed mkdirs is only logged; the downloads still go ahead afterwards.
     */
    private void checkCascadingSelectsDirectory() {
        File cascadingSelectsDir = new File(Taro.CASCADING_SELECTS_PATH);
        if (!cascadingSelectsDir.exists()) {
            mTaroLogger.logAction(TAG, "Cascading selects directory not exists! Creating new one.");
            if (!cascadingSelectsDir.mkdirs()) {
                mTaroLogger.logAction(TAG, "Creating cascading selects directory failed!");
            }
        }

    }

    public synchronized void stopRunning() {
        mRunning = false;
        stopCurrentConnectionAttempt();
    }

    private File downloadCascadingFile(String cascading) throws WebContinuousOperationFailureException, WebAuthorizationException {
        String filePath = getFilePath(cascading);
        File file = new File(filePath);
        downloadFile(cascading, file, getCascadingDownloadUrl(cascading));
        return file;
    }

    private String getFilePath(String rootName) {
        // Example: id "regions" gives CASCADING_SELECTS_PATH/regions.csv, with no duplicate suffix
        // as the forms service adds.
        String filePath = Taro.CASCADING_SELECTS_PATH + File.separator + rootName + CSV;
        return filePath;
    }

    protected void downloadFile(String cascading, File targetCascadingFile, String downloadUrl)
            throws WebContinuousOperationFailureException,
            WebAuthorizationException {
        String cascadingFileName = "";
        if (targetCascadingFile != null) {
            cascadingFileName = targetCascadingFile.getName();
        }
        mTaroLogger.logAction(TAG, "Attempt to download cascading file: " + cascadingFileName);
        PrintWriter writer = null;
        try {
            Response<String> resp = mWebAgent.sendGetRequest(mWebAgent.getServerURL(downloadUrl),
                    WebUtils.getRequestHeaders(cascading), String.class);
            if (resp.hasErrors()) {
                // An error response writes no file; the handler receives the error together with
                // every form that references this select.
                mCascadingSelectsNetServiceErrorsHandler.handle(resp.getResponseError(), getFormsForInvalidCascadingSelect(cascading));
            } else {
                try {
                    // With a null target the body is discarded, yet the download is still logged
                    // as a success.
                    if (targetCascadingFile != null) {
                        writer = new PrintWriter(Security.getInstance().getEncryptor().getEncryptedFileOutputStream(targetCascadingFile));
                        writer.print(resp.get());
                    }
                } finally {
                    if (writer != null) {
                        writer.close();
                    }
                }
                mTaroLogger.logAction(TAG, "Downloading cascading select success: " + cascadingFileName);
            }
        } catch (WebContinuousOperationFailureException e) {
            mTaroLogger.logAction(TAG, "Downloading cascading select failed");
            // Rethrown so downloadCascadingSelects can abort the batch; other web and I/O failures
            // are recorded here and swallowed.
            throw e;
        } catch (WebOperationException e) {
            mTaroLogger.logAction(TAG, "Downloading cascading select failed");
            mTaroLogger.logException(TAG, e);
            mResponseErrorList.add(new TaroUnexpectedException(e).getResponseError());
        } catch (IOException e) {
            mTaroLogger.logAction(TAG, "Writing cascading select file failed");
            mTaroLogger.logException(TAG, e);
            mResponseErrorList.add(new TaroUnexpectedException(e).getResponseError());
        }
    }

    private String getCascadingDownloadUrl(String cascading) {
        return CASCADING_SELECTS_SUFFIX + cascading;
    }

    /**
     * Looks up the form ids linked to the select through the form metadata, then loads each form
     * by id. A select with no linked forms gives an empty list.
     */
    private List<Form> getFormsForInvalidCascadingSelect(String cascadingId) {
        List<Form> forms = new ArrayList<>();
        Set<String> formIds = (new FormsMetadataDAO()).getFormIdsForCascadingSelectId(cascadingId);
        TasksDao tasksDao = new TasksDao();
        for (String formId : formIds) {
            forms.add(tasksDao.getFormForId(formId));
        }
        return forms;
    }
}
