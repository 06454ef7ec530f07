/*
 * Downloads media resource files for a list of resource tasks, skipping any whose file the DAO
 * already reports as present. downloadMediaResources walks the tasks and calls downloadResource,
 * which has the web agent write each file to its resource path and then records the returned
 * content type. A failed download removes any partial file, and a run of repeated web failures
 * stops the remaining tasks. Failures are logged and added to mResponseErrorList, which nothing
 * here clears, so it grows across calls on one instance.
 */
package org.aldevan.taro.netServices;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dao.MediaResourcesDao;
import org.aldevan.taro.dtos.ResourceTaskItemDto;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebContinuousOperationFailureException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.ResourceModel;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebUtils;

public class MediaResourcesNetService extends AbstractNetService {
    private static final String TAG = "MediaResourceService";
    private static final String RESOURCES_URL = Taro.getApiCommonPart() + "resources/";
    /**
     * Volatile flag checked before each task. stopRunning clears it, and nothing shown sets it
     * back.
     */
    private volatile boolean mRunning = true;
    private MediaResourcesDao mMediaResourcesDao;
    private List<ResponseError> mResponseErrorList;

    public MediaResourcesNetService(WebAgent webAgent) {
        super(webAgent);
        mMediaResourcesDao = new MediaResourcesDao();
        mResponseErrorList = new ArrayList<ResponseError>();
    }

    public MediaResourcesNetService() {
        this(WebAgent.newWebAgent());
    }

    /**
     * Returns nothing: callers see only thrown authorization failures, while other errors stay in
     * the instance's list. An empty task list returns at once.
     */
    public void downloadMediaResources(List<ResourceTaskItemDto> resourceTasks) throws WebAuthorizationException {
        Iterator<ResourceTaskItemDto> iterator = resourceTasks.iterator();
        while (mRunning && iterator.hasNext()) {
            ResourceTaskItemDto task = iterator.next();
            ResourceModel resourceModel = new ResourceModel(task);

            mTaroLogger.logAction(TAG, String.format("Checking if resource file %s already exists", resourceModel.getResourceId()));
            // Tasks whose file is already present cause no request at all.
            if (mMediaResourcesDao.mediaFileDoesNotExist(resourceModel)) {
                mTaroLogger.logAction(TAG, String.format("Resource %s does not exists downloading resource", resourceModel.getResourceId()));
                try {
                    boolean resourceDownloaded = downloadResource(resourceModel);
                    if (resourceDownloaded) {
                        mTaroLogger.logAction(TAG, String.format("Resource %s downloaded successfully", resourceModel.getResourceId()));
                    } else {
                        // Any false result, whether from an error response, a malformed URL or a
                        // web failure, comes here so no incomplete file is left at the resource
                        // path.
                        finalizeFailedResourceDownload(resourceModel);
                    }
                } catch (WebContinuousOperationFailureException e) {
                    mTaroLogger.logException(TAG, e);
                    mResponseErrorList.add(new TaroUnexpectedException(e).getResponseError());
                    // The partial file is removed before the batch is abandoned, so only files
                    // finished earlier remain.
                    finalizeFailedResourceDownload(resourceModel);
                    mTaroLogger.logAction(TAG, "Web operation failed a few times in a row. Aborting downloading remaining media resources.");
                    break;
                }
            }
        }
    }

    /**
     * The return value of delete is ignored; a file that cannot be deleted stays in place, with
     * only the earlier log line.
     */
    private void finalizeFailedResourceDownload(ResourceModel resourceModel) {
        mTaroLogger.logAction(TAG, String.format("Failed to download resource %s. Deleting file if exists.", resourceModel.getResourceId()));
        File downloadedFile = new File(resourceModel.getResourcePath());
        if (downloadedFile.exists()) {
            downloadedFile.delete();
        }
    }

    public synchronized void stopRunning() {
        mRunning = false;
        stopCurrentConnectionAttempt();
    }

    private boolean downloadResource(ResourceModel resource) throws WebContinuousOperationFailureException, WebAuthorizationException {
        boolean success = false;
        try {
            // The web agent writes the response to the resource path, so a failure can leave a
            // partial file there for the caller to delete.
            Response response = mWebAgent.downloadFile(mWebAgent.getServerURL(RESOURCES_URL), WebUtils.getResourceHeaders(resource.getResourceId()), new File(resource.getResourcePath()));
            if (response.hasErrors()) {
                mTaroLogger.logAction(TAG, String.format("Downloading resource %s failed. Response with errors.", resource.toString()));
            } else {
                // The content type is saved, keyed by resource id, only after a response without
                // errors.
                mMediaResourcesDao.saveContentTypeForResource(resource.getResourceId(), response.basic().getContentType());
                success = true;
            }
        } catch (MalformedURLException e) {
            mTaroLogger.logAction(TAG, String.format("Downloading resource %s failed. Malformed URL.", resource.toString()));
            mTaroLogger.logException(TAG, e);
            mResponseErrorList.add(new TaroUnexpectedException(e).getResponseError());
        } catch (WebContinuousOperationFailureException e) {
            mTaroLogger.logAction(TAG, String.format("Downloading resource %s failed. Web operation failed.", resource.toString()));
            // Rethrown without being recorded here; downloadMediaResources adds the error and
            // stops the loop.
            throw e;
        } catch (WebOperationException e) {
            mTaroLogger.logAction(TAG, String.format("Downloading resource %s failed. Web operation failed.", resource.toString()));
            mTaroLogger.logException(TAG, e);
            mResponseErrorList.add(new TaroUnexpectedException(e).getResponseError());
        }
        return success;
    }

}
