/*
 * Performs the job template sync. It builds a JSON request describing the local job templates,
 * record instances and last sync timestamp, posts it, and stores values from the reply in the
 * application preferences. download calls createRequestJSONObject, sends the request through the
 * inherited web agent, checks the reply, logs it and saves its timestamp for the next request.
 * URL, Gson and org.json parsing errors are rethrown as TaroException.
 */
package org.aldevan.taro.netServices;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.net.MalformedURLException;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.dao.RecordsDao;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.responses.DrillDown;
import org.aldevan.taro.model.responses.JobGetResponse;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.network.DrillDownSerializer;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebUtils;
import org.aldevan.taro.utilities.JSONBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobTemplatesNetService extends NetService {
    private static final String JOB_TEMPLATES_URL = Taro.getApiCommonPart() + "jobtemplates";
    private static final String TAG = JobTemplatesNetService.class.getSimpleName();

    public JobTemplatesNetService() {
        this(WebAgent.newWebAgent());
    }

    public JobTemplatesNetService(WebAgent webAgent) {
        super(webAgent);
    }

    /**
     * Downloads job template data from server
     *
     * @return object, encapsulating fetched job itemslist
     */
    public Response<JobGetResponse> download() throws WebOperationException, WebAuthorizationException {
        try {
            JSONObject jsonObject = createRequestJSONObject();
            mTaroLogger.logAction(TAG, "Uploaded JSON request: " + jsonObject.toString());
            Response<JobGetResponse> response = mWebAgent.sendPostRequest(mWebAgent.getServerURL(JOB_TEMPLATES_URL), WebUtils.getRequestHeaders(), jsonObject.toString(), JobGetResponse.class);

            JobGetResponse jobGetResponse = response.get();
            // A successful reply with no parsed body is reported as an unexpected error carrying
            // the empty-response message. This check comes first, so such a reply is never
            // returned as a valid result.
            if (jobGetResponse == null && response.basic().success()) {
                String msg = Taro.getInstance().getString(R.string.sync_empty_response);
                throw new TaroUnexpectedException(new org.aldevan.taro.model.errors.Error(30012, msg, null));
            } else if (response.hasErrors()) {
                throw new TaroUnexpectedException(response.getResponseError());
            } else if (jobGetResponse != null) {
                logJobGetResponse(jobGetResponse);
                // createRequestJSONObject reads this "timestamp" key back as lastSync on the next
                // request.
                Taro.getInstance().setPreferenceString("timestamp", jobGetResponse.getTimeStamp());
                Taro.getInstance().setPreferenceString("username", jobGetResponse.getUserLastName());
                Taro.getInstance().setCompanyName(jobGetResponse.getOrganizationName());
            }
            return response;
        } catch (MalformedURLException e) {
            throw new TaroException(e);
        } catch (JsonSyntaxException e) {
            throw new TaroException(e);
        } catch (JSONException e) {
            throw new TaroException(e);
        }
    }

    /**
     * Each call queries the job and record DAOs and the stored timestamp afresh, so the request
     * reflects local state at the moment of the call.
     */
    public JSONObject createRequestJSONObject() throws JSONException {
        JobsDao jobsDao = new JobsDao();
        JSONArray jobsArray = JSONBuilder.convertToJsonArray(jobsDao.getJobsInfoForRequest());

        RecordsDao recordsDao = new RecordsDao();
        JSONArray recordsArray = JSONBuilder.convertToJsonArray(recordsDao.getRecordsList());

        JSONObject jsonRequest = new JSONObject();

        String timestamp = Taro.getInstance().getTaroSharedPreferences().getString("timestamp", null);


        // JSONObject.NULL keeps the lastSync key present as JSON null on a first sync; putting a
        // plain null would remove the key instead.
        jsonRequest.put("lastSync", timestamp == null ? JSONObject.NULL : timestamp);
        jsonRequest.put("instances", recordsArray);
        jsonRequest.put("jobTemplates", jobsArray);

        return jsonRequest;
    }

    private void logJobGetResponse(JobGetResponse getResponse){
        // Only fields marked with @Expose are logged, and DrillDown values go through their own
        // serializer.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(DrillDown.class, new DrillDownSerializer())
                    .create();
        String jobGetResponseTxt = gson.toJson(getResponse, getResponse.getClass());
        mTaroLogger.info(TAG, jobGetResponseTxt);
    }
}
