/*
 * Sends a list of form identifiers to the scoring endpoint and returns the parsed scoring result.
 * downloadScoring calls getResponse, which builds the JSON body with prepareJSONBody, logs it, and
 * posts it through the inherited web agent to the server URL made from the API common part plus
 * "scoring/". A response that carries errors becomes a TaroUnexpectedException, and a malformed
 * URL is wrapped the same way.
 */
package org.aldevan.taro.scoring.netService;

import java.net.MalformedURLException;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.netServices.AbstractNetService;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebUtils;
import org.aldevan.taro.scoring.model.ScoringGetResponse;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs comm with service which calculates scoring on given forms.
 */
public class ScoringNetService extends AbstractNetService {
    private static final String TAG = "ScoringNetService";

    /**
     * Computed once when the class loads, from the value Taro.getApiCommonPart() returns at that
     * moment.
     */
    private static final String URL_SUFFIX = Taro.getApiCommonPart() + "scoring/";

    public ScoringNetService() {
        this(WebAgent.newWebAgent());
    }

    public ScoringNetService(WebAgent webAgent) {
        super(webAgent);
    }

    /**
     * Logging happens before the error check, so a response with both a body and errors still logs
     * receipt and then throws; with no body and no errors the method returns null.
     */
    public ScoringGetResponse downloadScoring(List<String> formsID) throws WebOperationException, WebAuthorizationException {
        Response<ScoringGetResponse> response = getResponse(formsID);
        ScoringGetResponse scoringResponse = response.get();

        if (scoringResponse != null) {
            mTaroLogger.logAction(TAG, "Received scoring json.");
        }

        if (response.hasErrors()) {
            throw new TaroUnexpectedException(response.getResponseError());
        }

        return scoringResponse;
    }

    /**
     * Protected, so a subclass can override how the response is obtained while downloadScoring
     * keeps the logging and error handling.
     */
    protected Response<ScoringGetResponse> getResponse(List<String> formsID)
            throws WebOperationException, WebAuthorizationException {
        try {
            String scoringRequestBody = prepareJSONBody(formsID);
            mTaroLogger.logAction(TAG, scoringRequestBody);

            // The web agent sends the body unchanged with the standard headers and parses the
            // reply into ScoringGetResponse.
            return mWebAgent.sendPostRequest(
                    mWebAgent.getServerURL(URL_SUFFIX),
                    WebUtils.getRequestHeaders(),
                    scoringRequestBody,
                    ScoringGetResponse.class);
        } catch (MalformedURLException e) {
            // The method does not declare this exception, so TaroUnexpectedException must be
            // unchecked and it reaches callers without a throws clause.
            throw new TaroUnexpectedException(e);
        }
    }

    /**
     * Builds {"surveys":[...]} with IDs in list order, e.g. ["a","b"] gives {"surveys":["a","b"]}
     * and an empty list gives {"surveys":[]}. On JSONException the message is logged and whatever
     * was built so far is returned, possibly "{}".
     */
    private String prepareJSONBody(List<String> formsID) {
        JSONObject jsonObject = new JSONObject();

        try {
            JSONArray array = new JSONArray();

            for (String id : formsID) {
                array.put(id);
            }

            jsonObject.put("surveys", array);
        } catch (JSONException e) {
            TaroLoggerManager.getLogger().logAction(TAG, e.getMessage());
        }

        return jsonObject.toString();
    }
}
