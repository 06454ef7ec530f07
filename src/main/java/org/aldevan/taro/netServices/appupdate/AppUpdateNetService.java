package org.aldevan.taro.netServices.appupdate;

import java.net.MalformedURLException;
import java.util.Map;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.responses.AppUpdateCheckResponse;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.netServices.AbstractNetService;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebUtils;

/**
 * This class wraps a taro application update check service.
 */
public class AppUpdateNetService extends AbstractNetService {
    /**
     * The endpoint is fixed once when the class loads, so later changes to the API common part do
     * not reach this service.
     */
    private static final String API_URL = Taro.getApiCommonPart() + "applicationUpdate/";

    /**
     * Creates new net service with a new web agent
     */
    public AppUpdateNetService() {
        this(WebAgent.newWebAgent());
    }

    /**
     * Creates new net service with a given web agent
     *
     * @param webAgent the web agent
     */
    public AppUpdateNetService(final WebAgent webAgent) {
        super(webAgent);
    }

    /**
     * Checks if appUpdate is available in taro server
     *
     * @return the appUpdate response.
     * @throws WebOperationException    in case of failure to perform a web operation
     * @throws WebAuthorizationException if authorization was failed for the request
     */
    public Response<AppUpdateCheckResponse> checkForUpdate() throws WebOperationException, WebAuthorizationException {
        final Map<String, String> headers = WebUtils.getUpdateCheckHeaders();

        try {
            mTaroLogger.logAction(getClass().getSimpleName(), "Sending request for autoUpdate.");
            // The response is returned whether or not it succeeded; the checks below only decide
            // what gets logged, and the caller must inspect the result itself.
            Response<AppUpdateCheckResponse> response = mWebAgent.sendPostRequest(mWebAgent.getServerURL(API_URL),
                    headers, AppUpdateCheckResponse.class);
            if (response.basic().success() && !response.hasErrors()) {
                mTaroLogger.logAction(getClass().getSimpleName(), "Received response from autoUpdate.");
                final AppUpdateCheckResponse appUpdateCheckResponse = response.get();
                // This runs only when the call succeeded with no errors, so get() is reached only
                // for a usable response.
                if(appUpdateCheckResponse.isApplicationAvailable()){
                    mTaroLogger.logAction(getClass().getSimpleName(), "App update available. Sync should be stopped.");
                }
            }
            return response;
        } catch (final MalformedURLException e) {
            // A malformed server URL becomes an unchecked TaroException, so it is not covered by
            // the declared throws clause.
            throw new TaroException(e);
        }
    }
}
