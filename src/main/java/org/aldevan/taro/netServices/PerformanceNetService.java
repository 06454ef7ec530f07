package org.aldevan.taro.netServices;

import android.content.SharedPreferences;

import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dao.PerformanceDao;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.responses.PerformanceGetResponse;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebUtils;

/**
 * A Net Service that downloads the performance data (targets and indicators) from the web server
 * and saves it into the Taro database.
 *
 */
public class PerformanceNetService extends AbstractNetService {

    // *** Fields ***
    private static final String TAG = "PerformanceNetService";
    private static final String URL_SUFFIX = Taro.getApiCommonPart() + "performance/";

    // **********
    // *** Public Methods ***
    // **********

    /**
     * Instantiates a new Performance net service with the default WebAgent.
     */
    public PerformanceNetService() {
        this(WebAgent.newWebAgent());
    }

    /**
     * Instantiates a new Performance net service.
     *
     * @param webAgent the Web Agent
     */
    public PerformanceNetService(WebAgent webAgent) {
        super(webAgent);
    }

    /**
     * Download the performance items.
     *
     * @return the performance json
     * @throws WebOperationException the web operation exception
     * @throws WebAuthorizationException the web authorization exception
     */
    public PerformanceGetResponse downloadPerformanceItems() throws WebOperationException,
            WebAuthorizationException {
        Response<PerformanceGetResponse> responseObject = getResponse();
        PerformanceGetResponse performanceResponse = responseObject.get();

        /*
         * If we received a response with errors from server we abort
         * here and don't consider the download as successful
         */
        if (responseObject.hasErrors()) {
            // A response with errors throws before any preferences are touched, so a failed
            // download never moves the sync times forward.
            throw new TaroUnexpectedException(responseObject.getResponseError());
        }

        // If we actually received some data back.
        if (performanceResponse != null) {
            mTaroLogger.logAction(TAG, "Received performance json.");

            // Always true here, since responses with errors have already thrown above.
            if (!responseObject.hasErrors()) {
                updateLastPerformanceSync();
                // Runs only when a body was received; a null body leaves both stored times
                // unchanged.
                updateIndicatorsUpdateTime(performanceResponse.getUpdateTime());
            }
        }

        return performanceResponse;
    }

    /**
     * Save the performance data to the database.
     *
     * @param received the response generated from the JSON from the server
     */
    public void saveToDB(PerformanceGetResponse received) {
        PerformanceDao performanceDao = new PerformanceDao();

        // Targets and indicators are saved independently, so a response carrying only one of them
        // leaves the other table untouched.
        if (received.getTargets() != null) {
            performanceDao.saveTargets(received.getTargets());
        }

        if (received.getIndicators() != null) {
            performanceDao.saveIndicators(received.getIndicators());
        }
    }

    // **********
    // *** Protected Methods ***
    // **********
    protected Response<PerformanceGetResponse> getResponse() throws WebOperationException,
            WebAuthorizationException {
        try {
            Response<PerformanceGetResponse> responseObject =
                    mWebAgent.sendGetRequest(mWebAgent.getServerURL(URL_SUFFIX),
                            WebUtils.getRequestHeaders(), PerformanceGetResponse.class);
            return responseObject;
        } catch (MalformedURLException e) {
            throw new TaroUnexpectedException(e);
        }

    }

    /**
     * Kept separate from the sync logic so the timestamp source can be replaced, for example with
     * a fixed date.
     */
    protected Date getCurrentDate() {
        return new Date(System.currentTimeMillis());
    }

    // **********
    // *** Private Methods ***
    // **********

    /**
     * Update the performance sync time that is stored in Shared Preferences.
     */
    private void updateLastPerformanceSync() {
        SharedPreferences sharedPrefs =
                Taro.getInstance().getTaroSharedPreferences();
        Date date = getCurrentDate();
        DateFormat dateFormat =
                new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        String dateAsString = dateFormat.format(date);

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("performanceSync", dateAsString);
        // commit() writes synchronously, so this blocks the calling thread until the preferences
        // are on disk.
        editor.commit();
    }

    /**
     * Update the Shared Preferences with the latest indicators update time from the server.
     * 
     * @param updateTime A string containing the indicators update time in the format
     *            "hh:mmZ"; it is stored as "HH:mm".
     */
    private void updateIndicatorsUpdateTime(String updateTime) {
        SharedPreferences sharedPrefs =
                Taro.getInstance().getTaroSharedPreferences();
        // Stored when updateTime is null or cannot be parsed, so readers always find some value
        // under this key.
        String formattedUpdateTime = "N/A";

        if (updateTime != null) {
            // The input uses a 12-hour hour with a zone offset, for example "02:30+0000"; with no
            // am/pm marker, "hh" reads 12 as hour 0.
            DateFormat parse = new SimpleDateFormat("hh:mmZ", Locale.getDefault());
            // Output is 24-hour in the device time zone, so "02:30+0000" on a UTC+3 device becomes
            // "05:30".
            DateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
            try {
                Date parsedDate = parse.parse(updateTime);
                formattedUpdateTime = format.format(parsedDate);
                // With the "HH:mm" pattern there is no am/pm text, so lowercasing changes only
                // locales whose digits have case.
                formattedUpdateTime = formattedUpdateTime.toLowerCase(Locale.getDefault());
            } catch (ParseException e) {
                mTaroLogger.logAction(TAG, "Failed to parse date.");
            }
        }

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("indicatorsUpdateDate", formattedUpdateTime);
        editor.commit();
    }
}
