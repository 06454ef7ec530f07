package org.aldevan.taro.async.asynctasks;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

import org.aldevan.taro.async.listeners.AsyncTaskListener;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.network.SimpleWebAgent;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebUtils;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * Asynchronous http request task.
 */
public class HttpRequestAsyncTask extends AsyncTask<String, Void, Response> {
    /** Simple class name used for logging purposes. */
    private final static String TAG = HttpRequestAsyncTask.class.getSimpleName();

    /**
     * Logger used to record request failures.
     */
    private Logger mLogger;

    /** Asynchronous task listener. */
    private AsyncTaskListener mAsyncTaskListener;

    /** Responsible for sending get requests. */
    private WebAgent mWebAgent;

    /**
     * Creates new instance of <code>HttpRequestAsyncTask</code>.
     *
     * @param asyncTaskListener Asynchronous task listener.
     * @param webAgent          Responsible for sending get requests.
     */
    public HttpRequestAsyncTask(AsyncTaskListener asyncTaskListener, WebAgent webAgent) {
        mLogger = TaroLoggerManager.getLogger();
        mAsyncTaskListener = asyncTaskListener;
        mWebAgent = webAgent;
    }

    /**
     * Creates new instance of <code>HttpRequestAsyncTask</code> with default params.
     *
     * @param asyncTaskListener Asynchronous task listener.
     */
    public HttpRequestAsyncTask(AsyncTaskListener asyncTaskListener) {
        // Default agent for plain GET requests.
        this(asyncTaskListener, new SimpleWebAgent());
    }

    @Override
    protected Response doInBackground(String... url) {
        // Stays null on any failure other than the authentication case, so the listener must
        // handle a null response.
        Response response = null;
        try {
            // Only the first URL argument is used; any others are ignored.
            URL urlObject = new URL(url[0]);
            response = mWebAgent.sendGetRequest(urlObject, WebUtils.getEmptyHeaders(), String.class);
        } catch (Exception e) {
            mLogger.logAction(TAG, "Exception was thrown during performing HttpRequest");
            mLogger.logException(TAG, e);
            // getMessage may be null, hence the check before matching the text.
            if (e.getMessage() != null && e.getMessage().contains("authentication challenge")) {
                // A missing authentication challenge is treated as an unauthorized 401 response.
                response = Response.onlyStatusCode(HttpURLConnection.HTTP_UNAUTHORIZED);
            }
        }
        return response;
    }

    @Override
    protected void onPostExecute(Response response) {
        // The listener is optional; with none set the result is dropped.
        if (mAsyncTaskListener != null) {
            mAsyncTaskListener.onTaskCompleted(response);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Cancelling the task also tries to abort the open connection so the background thread is
        // not held by a stalled request.
        mWebAgent.stopConnectionIfPossible();
    }

    /**
     * Base for listeners that need a typed context and a way to post notifications.
     */
    public abstract static class HttpRequestAsyncTaskListener<T extends Context> implements AsyncTaskListener {

        /**
         * Application context.
         */
        protected T mContext;


        /**
         * Notification manager for displaying any notifications.
         */
        protected NotificationManager mNotificationManager;

        public HttpRequestAsyncTaskListener(T context) {
            mContext = context;
            // Resolved once on construction, so the context must be non-null here.
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }
}
