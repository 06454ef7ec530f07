package org.aldevan.taro.async.asynctasks;

import android.os.AsyncTask;

import org.aldevan.taro.application.logs.TaroLogsManager;
import org.aldevan.taro.async.listeners.AsyncTaskListener;

/**
 * Asynchronous task used for saving Taro Logs.<br>
 * Taro logs are not stored in file until some process explicitly calls it.
 *
 */
public class SaveLogsAsyncTask extends AsyncTask<Void, Void, Void> {
    /**
     * Asynchronous task listener.
     */
    private AsyncTaskListener mAsyncTaskListener;

    /**
     * Creates instance of SaveLogsAsyncTask.
     * @param asyncTaskListener Asynchronous task listener.
     */
    public SaveLogsAsyncTask(AsyncTaskListener asyncTaskListener) {
        // Must be non-null; onPostExecute calls it without a check.
        mAsyncTaskListener = asyncTaskListener;
    }

    @Override
    protected Void doInBackground(Void... args) {
        /// Explicitly call to dump Taro logs.
        TaroLogsManager.dumpLogs();

        // No result; completion is signalled through the listener only.
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        mAsyncTaskListener.onTaskCompleted();
    }
}
