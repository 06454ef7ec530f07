package org.aldevan.taro.async.asynctasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.authentication.OAuthUrlSettingActivity;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.async.listeners.ActivityGoesToBackgroundListener;
import org.aldevan.taro.async.listeners.AsyncTaskListener;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.netServices.NetService;
import org.aldevan.taro.network.SimpleWebAgent;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.utilities.NotificationHelper;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * Asynchronous task responsible for validating entered server url.
 */
public class UrlServerValidatorAsyncTask extends AsyncTask<String, Void, Response> {
    /**
     * Number of connection attempts to make before sending report about connection state.
     */
    private static final int INTERNET_CONNECTION_ATTEMPTS = 2;

    /**
     * Asynchronous task listener.
     */
    private AsyncTaskListener mAsyncTaskListener;

    /**
     * Represents current inactive/active activity in Android system.
     */
    private ActivityGoesToBackgroundListener mActivityGoesToBackgroundListener;

    /**
     * TaroWorks server url.
     */
    private static String sUrl;

    /**
     * Tag used for logging.
     */
    private static final String TAG = UrlServerValidatorAsyncTask.class.getSimpleName();

    /**
     * Instance of Taro class.
     */
    private Taro mContext;

    /**
     * Notification manager responsible for creating user notifications.
     */
    private NotificationManager mNotificationManager;

    /**
     * Logger.
     */
    private Logger mLogger;

    /**
     * Responsible for sending request to the server.
     */
    private WebAgent mWebAgent;

    /**
     * Creates instance of <code>UrlServerValidatorAsyncTask</code>
     *
     * @param asyncTaskListener               Asynchronous task listener.
     * @param activityGoesToBackgroundListener Current activity state information (running in background or in foreground).
     */
    public UrlServerValidatorAsyncTask(AsyncTaskListener asyncTaskListener,
                                       ActivityGoesToBackgroundListener activityGoesToBackgroundListener) {
        mLogger = TaroLoggerManager.getLogger();
        mContext = Taro.getInstance();
        mAsyncTaskListener = asyncTaskListener;
        mActivityGoesToBackgroundListener = activityGoesToBackgroundListener;
        mWebAgent = new SimpleWebAgent();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Runs off the main thread; the url argument is required only when a connection is available.
     */
    @Override
    protected Response doInBackground(String... urls) {
        NetService netService = new NetService();
        Response response;

        // Removes any earlier connection-error notification before a new check so a stale error is
        // not left showing.
        clearNotification();

        // Checks connectivity up to two attempts before giving up.
        if (netService.isInternetConnectionAvailable(INTERNET_CONNECTION_ATTEMPTS)) {
            // Stored in a static field, so concurrent validations share and can overwrite the same
            // URL.
            sUrl = urls[0];

            response = getServerUrlResponse();
        } else {
            mLogger.logAction(TAG, "There is no internet connection. Sending message right now.");
            response = Response.failure(TaroUnexpectedException.createNoInternetConnectionException());
        }

        // The error notification is raised only when the screen is not visible; in the foreground
        // the listener reports the error instead.
        if (mActivityGoesToBackgroundListener.isActivityInBackground() && response.hasErrors()) {
            raiseNotificationNetConnectionError();
        }

        return response;
    }

    @Override
    protected void onPostExecute(Response response) {
        // Delivers every outcome, including failures, to the listener on the main thread.
        super.onPostExecute(response);
        mAsyncTaskListener.onTaskCompleted(response);
    }

    /**
     * Verifies that {@link #sUrl} refers to an existing OAuth TaroWorks server.
     */
    private Response getServerUrlResponse() {
        Response response;
        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(sUrl);
            httpURLConnection = mWebAgent.sendRequestWithOutputStreaming(url);
            response = Response.onlyStatusCode(httpURLConnection.getResponseCode());
        } catch (MalformedURLException e) {
            // A malformed URL is reported as 404, the same as a server path that does not exist.
            response = Response.onlyStatusCode(404);
        } catch (WebOperationException e) {
            response = Response.failure(e);
        } catch (IOException e) {
            // Plain I/O errors are wrapped so callers only see WebOperationException failures.
            response = Response.failure(new WebOperationException(e));
        } finally {
            // The connection is closed on every path, including after exceptions.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }

        return response;
    }

    /**
     * Sends a notification message if an error has occurred during network connection.
     */
    private void raiseNotificationNetConnectionError() {
        // Clearing first keeps a single notification under this id.
        clearNotification();

        // Send notification
        Notification notification = NotificationHelper
                .getNotification(mContext.getString(R.string.notification_connection_error_text));

        notification.setLatestEventInfo(Taro.getInstance(), mContext
                .getString(R.string.notification_connection_error), mContext
                .getString(R.string.notification_connection_error_text), getUrlSettingIntent());

        // Uses the same id as clearNotification so that method can remove it.
        mNotificationManager.notify(80019, notification);
    }

    /**
     * Clears notification.
     */
    private void clearNotification() {
        mNotificationManager.cancel(80019);
    }

    /**
     * @return Pending intent representing url setting activity.
     */
    private PendingIntent getUrlSettingIntent() {
        // Tapping the notification opens the server URL settings screen.
        Intent toLaunch = new Intent(Taro.getInstance(), OAuthUrlSettingActivity.class);
        return PendingIntent.getActivity(Taro.getInstance(), 0, toLaunch, 0);
    }
}
