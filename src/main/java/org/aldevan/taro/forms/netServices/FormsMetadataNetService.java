/*
 * Sends a list of form version ids to the server's form-details endpoint as a JSON POST and
 * returns the typed response. The public download method delegates to getResponse, which builds
 * the body with prepareJSONBody, logs it and sends it through the WebAgent held by
 * AbstractNetService. Authorization and operation failures pass to the caller, while a malformed
 * endpoint URL is rethrown as TaroUnexpectedException. The second constructor lets a caller supply
 * its own WebAgent.
 */
package org.aldevan.taro.forms.netServices;

import java.net.MalformedURLException;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.forms.model.response.FormsMetadataResponse;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.netServices.AbstractNetService;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebUtils;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormsMetadataNetService extends AbstractNetService {
    private static final String TAG = FormsMetadataNetService.class.getSimpleName();
    /**
     * Built once when the class loads, as the common API part followed by the relative path.
     */
    private static final String ENDPOINT = Taro.getApiCommonPart() + "formDetails/";

    public FormsMetadataNetService() {
        this(WebAgent.newWebAgent());
    }

    public FormsMetadataNetService(WebAgent webAgent) {
        super(webAgent);
    }

    public Response<FormsMetadataResponse> downloadFormsMetadata(List<String> formsVersionsIds)
            throws WebAuthorizationException, WebOperationException {
        Response<FormsMetadataResponse> response = getResponse(formsVersionsIds);
        // Logs only when a body arrived; a null response is still returned to the caller as it is.
        if (response != null && response.get() != null) {
            mTaroLogger.logAction(TAG, "Received forms metadata json.");
        }
        return response;
    }

    private Response<FormsMetadataResponse> getResponse(List<String> formsVersionsIds)
            throws WebAuthorizationException, WebOperationException {
        try {
            String requestBody = prepareJSONBody(formsVersionsIds);
            mTaroLogger.logAction(TAG, requestBody);
            // getServerURL is what can throw MalformedURLException; the headers come from WebUtils
            // and the body is parsed into FormsMetadataResponse.
            return mWebAgent.sendPostRequest(mWebAgent.getServerURL(ENDPOINT),
                    WebUtils.getRequestHeaders(),
                    requestBody,
                    FormsMetadataResponse.class);
        } catch (MalformedURLException e) {
            throw new TaroUnexpectedException(e);
        }
    }

    /**
     * Produces {"surveys":["a","b"]} for ids a and b, or {"surveys":[]} for an empty list; a null
     * list throws NullPointerException in the loop.
     */
    private String prepareJSONBody(List<String> formsVersionsIds) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (String id : formsVersionsIds) {
                array.put(id);
            }
            jsonObject.put("surveys", array);
        } catch (JSONException e) {
            TaroLoggerManager.getLogger().logAction(TAG, e.getMessage());
        }
        return jsonObject.toString();
    }
}
