/*
 * Downloads the XForm definition of each given form, stores it encrypted under the forms
 * directory, then parses the saved file and records the form's metadata. downloadForms loops over
 * the forms. downloadXform derives a file name from the version id and asks getFilePath for a path
 * that does not clash with an existing file; downloadFile then fetches the XML and writes it.
 * Transport and I/O failures are collected in mResponseErrorList, while error responses and
 * unparsable files go to the errors handler, and both lists are returned together. Repeated web
 * failures or stopRunning end the loop early.
 */
package org.aldevan.taro.netServices;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.dtos.FormMetadataDto;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebContinuousOperationFailureException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.forms.model.Form;
import org.aldevan.taro.logic.errors.CorruptedXFormErrorHelper;
import org.aldevan.taro.logic.errors.FormsNetServiceErrorsHandler;
import org.aldevan.taro.model.DownloadResourcesResult;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebUtils;
import org.syterio.taro.commons.security.Security;
import org.raltalor.collect.android.utilities.FileUtils;

public class FormsNetService extends AbstractNetService {

    private static final String TAG = "FormsNetService";
    private static final String XML = ".xml";
    private static final String FORMS_SUFIX = Taro.getApiCommonPart() + "formList?id=";
    /**
     * Reset at the start of each downloadForms call, then filled by downloadFile and by the loop.
     */
    private List<ResponseError> mResponseErrorList;
    /**
     * Volatile flag read before each form. stopRunning clears it from another thread, and nothing
     * shown sets it back.
     */
    private volatile boolean mRunning = true;
    private final FormsDao mFormsDao = new FormsDao();
    private final FormsNetServiceErrorsHandler mFormsNetServiceErrorsHandler = new FormsNetServiceErrorsHandler(Taro.getInstance());
    private final TasksDao mTasksDao = new TasksDao();
    private final JobsDao mJobsDao = new JobsDao();

    public FormsNetService(WebAgent webAgent) {
        super(webAgent);
    }

    public FormsNetService() {
        this(WebAgent.newWebAgent());
    }


    public DownloadResourcesResult downloadForms(List<Form> forms) throws WebAuthorizationException {
        mResponseErrorList = new ArrayList<>();
        Iterator<Form> iterator = forms.iterator();
        checkFormsDirectory();
        while (mRunning && iterator.hasNext()) {
            Form form = iterator.next();
            try {
                File file = downloadXform(form);
                Map<String, String> formInfo = null;
                try {
                    // The file can be absent when a download failed without throwing, for example
                    // after a recorded web error. formInfo then stays null, and the form is
                    // skipped without metadata.
                    if (file.exists()) {
                        formInfo = FileUtils.parseXML(file);
                    }
                    if (formInfo == null) {
                        continue;
                    }
                } catch (RuntimeException e) {
                    mFormsNetServiceErrorsHandler.handle(CorruptedXFormErrorHelper.getCorruptedXFormData(form, mJobsDao, mTasksDao));
                    continue;
                }
                // The record keeps the absolute path of the file actually written, including any
                // suffix getFilePath added.
                FormMetadataDto fm = FormMetadataDto.fromFormInfoMap(formInfo, file.getAbsolutePath());
                mFormsDao.saveFormMetadata(fm);
            } catch (WebContinuousOperationFailureException ex) {
                mTaroLogger.logAction(TAG, "Web operation failed a few times in a row. Aborting downloading remaining forms files");
                mTaroLogger.logException(TAG, ex);
                mResponseErrorList.add(new TaroUnexpectedException(ex).getResponseError());
                // Ends the batch; the remaining forms are not attempted.
                break;
            } catch (TaroUnexpectedException ex) {
                mResponseErrorList.add(ex.getResponseError());
            } catch (TaroException e) {
                mTaroLogger.logException(TAG, e);
            }
        }
        mResponseErrorList.addAll(mFormsNetServiceErrorsHandler.getErrors());
        return new DownloadResourcesResult(mResponseErrorList);
    }

    private void checkFormsDirectory() {
        File formsDir = new File(Taro.FORMS_PATH);
        if (!formsDir.exists()) {
            mTaroLogger.logAction(TAG, "Forms directory not exists! Creating new one.");
            if (!formsDir.mkdirs()) {
                mTaroLogger.logAction(TAG, "Creating forms directory failed!");
            }
        }

    }

    public synchronized void stopRunning() {
        mRunning = false;
        stopCurrentConnectionAttempt();
    }

    private File downloadXform(Form form)
            throws WebContinuousOperationFailureException, WebAuthorizationException {
        String rootName;
        String formVersionId = form.getVersionId();

        // Every character that is not a letter or digit becomes a space, runs of whitespace
        // collapse to one space, and the ends are trimmed. For example, version id "a.b-1" gives
        // the name "a b 1".
        rootName = formVersionId.replaceAll("[^\\p{L}\\p{Digit}]", " ");
        rootName = rootName.replaceAll("\\p{javaWhitespace}+", " ");
        rootName = rootName.trim();

        String filePath = getFilePath(rootName);
        File file = new File(filePath);
        downloadFile(form, file, getFormDownloadUrl(form));
        return file;
    }

    private String getFilePath(String rootName) {
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(Taro.FORMS_PATH);
        pathBuilder.append(File.separator);
        pathBuilder.append(rootName);
        pathBuilder.append(XML);

        // Points at the dot of ".xml", which is where a duplicate suffix is inserted.
        int numberOfDuplicatesOffset = pathBuilder.length() - XML.length();
        int numberOfDuplicates = 1;

        File f = new File(pathBuilder.toString());
        // Example: if FORMS_PATH/abc.xml exists, an underscore and 1 are inserted before the
        // extension, giving abc_1.xml. Each further clash inserts another underscore and the next
        // count at the advanced offset, so earlier suffix characters stay in the name.
        while (f.exists()) {
            pathBuilder.insert(numberOfDuplicatesOffset++, '_');
            pathBuilder.insert(numberOfDuplicatesOffset, numberOfDuplicates);
            f = new File(pathBuilder.toString());
            numberOfDuplicates++;
        }

        // The returned path did not exist when checked, but nothing reserves it until the file is
        // written.
        return pathBuilder.toString();
    }

    protected void downloadFile(Form form, File targetFormFile, String downloadUrl) throws WebContinuousOperationFailureException, WebAuthorizationException {
        String formFileName = "";
        if (targetFormFile != null) {
            formFileName = targetFormFile.getName();
        }
        mTaroLogger.logAction(TAG, "Attempt to download form file: " + formFileName);
        PrintWriter writer = null;
        try {
            Response<String> resp = mWebAgent.sendGetRequest(mWebAgent.getServerURL(downloadUrl),
                    WebUtils.getRequestHeaders(), String.class);
            if (resp.hasErrors()) {
                // The handler is told about the error, but the status check below still runs on
                // the same response.
                mFormsNetServiceErrorsHandler.handle(resp.getResponseError(), form);
            }
            int statusCode = resp.getStatusCode().getCode();
            // Any status other than 200 builds a localized message from the URL, reason phrase and
            // code, logs it and throws it as a TaroException.
            if (statusCode != 200) {
                String errMsg = Taro.getInstance().getString(
                        R.string.file_fetch_failed,
                        downloadUrl, resp.basic().getReasonPhrase(),
                        statusCode);
                mTaroLogger.logAction(TAG, errMsg);
                throw new TaroException(errMsg);
            } else {

                try {
                    // The body is written through the encryptor's output stream. The finally block
                    // closes the writer even if printing fails.
                    writer = new PrintWriter(Security.getInstance().getEncryptor().getEncryptedFileOutputStream(targetFormFile));
                    writer.print(resp.getBody());
                } finally {
                    if (writer != null) {
                        writer.close();
                    }
                }
            }
            mTaroLogger.logAction(TAG, "Downloading form success: " + formFileName);
        } catch (WebContinuousOperationFailureException e) {
            mTaroLogger.logAction(TAG, "Downloading Form failed");
            // Rethrown so downloadForms can end the batch; other web and I/O failures become
            // result errors here.
            throw e;
        } catch (WebOperationException e) {
            mTaroLogger.logAction(TAG, "Downloading Form failed");
            mTaroLogger.logException(TAG, e);
            mResponseErrorList.add(new TaroUnexpectedException(e).getResponseError());
        } catch (IOException e) {
            mTaroLogger.logAction(TAG, "Writing form file failed");
            mTaroLogger.logException(TAG, e);
            mResponseErrorList.add(new TaroUnexpectedException(e).getResponseError());
        }
    }

    private String getFormDownloadUrl(Form form) {
        // The version id goes into the query unchanged, unlike the file name, which is sanitized.
        return FORMS_SUFIX + form.getVersionId();
    }
}
