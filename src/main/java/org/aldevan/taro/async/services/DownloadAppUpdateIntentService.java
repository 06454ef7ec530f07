/*
 * Downloads an APK from the URL carried as the data of the starting intent and saves it to a fixed
 * file. When that works it posts a notification and opens the system installer for the file; when
 * it fails it posts a failure notification instead. onStartCommand runs before each intent reaches
 * the worker thread: it resets the progress notification and stores the URL in a field that
 * onHandleIntent later reads. onHandleIntent acts only on the first intent in a service lifetime
 * and runs downloadFile through AttemptsRepeatingWebAgentDecorator. It turns the outcome into an
 * AppUpdateDownloadResult and branches on it. The success and failure notifications share id
 * 80015, so each one replaces the other.
 */
package org.aldevan.taro.async.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Directory;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.network.AttemptsRepeatingWebAgentDecorator;
import org.aldevan.taro.network.SimpleWebAgent;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebOperation;
import org.aldevan.taro.utilities.NotificationProgressHelper;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * Downloads app update.
 */
public class DownloadAppUpdateIntentService extends IntentService {

    /**
     * Used both as the name of the IntentService worker thread (through the constructor) and as
     * the log tag.
     */
    private static final String TAG = DownloadAppUpdateIntentService.class.getSimpleName();
    private WebAgent mWebAgent;
    /**
     * OR-ed into every notification this service raises. onCreate sets it to FLAG_NO_CLEAR, so the
     * user cannot swipe those notifications away.
     */
    private int mNotificationFlags;
    private NotificationProgressHelper mNotificationHelper;
    /**
     * Written on the main thread by every onStartCommand and read on the worker thread by the
     * WebOperation in onHandleIntent, so it always holds the URL of the most recently started
     * intent.
     */
    private String mDownloadUrl;
    private Logger mLogger;

    /**
     * Guards onHandleIntent: once it is true, every later intent reaching the worker thread is
     * logged and ignored until onDestroy clears it.
     */
    private boolean mTaskStartedOnceFlag;

    /**
     * Icon of application.
     */
    private int mAppIcon;

    /**
     * IntentService needs a no-argument constructor; TAG becomes the name of its worker thread.
     */
    public DownloadAppUpdateIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        // Everything built here must exist before onStartCommand, which uses mNotificationHelper
        // straight away.
        super.onCreate();
        mLogger = TaroLoggerManager.getLogger();
        mLogger.logAction(TAG, "Service created.");
        mNotificationHelper = new NotificationProgressHelper(this);
        mNotificationFlags = Notification.FLAG_NO_CLEAR;
        // The icon comes from the application info of the Taro singleton, and every notification
        // here uses it as the small icon.
        mAppIcon = Taro.getInstance().getApplicationInfo().icon;
        mWebAgent = new SimpleWebAgent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // log service stopped
        mLogger.logAction(TAG, "Service stopped.");
        mTaskStartedOnceFlag = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start, even while an earlier download is still in progress. It recreates
        // the progress notification and removes a success notification left from an earlier run.
        mNotificationHelper.createNotification();
        mNotificationHelper.removeDownloadSuccessNotification();
        // If the intent has no data this is null; new URL(null) then throws MalformedURLException,
        // which becomes a WebOperationException and so a failed result.
        mDownloadUrl = intent.getDataString();
        // Delegating queues the intent so that IntentService later passes it to onHandleIntent on
        // the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // handling intent
        mLogger.logAction(TAG, "onHandleIntent() called.");
        // Only the first intent starts a download. The flag is set before the work begins, so
        // intents queued behind it are skipped.
        if (!mTaskStartedOnceFlag) {
            mLogger.logAction(TAG, "onHandleIntent() called for first time after task has been started. "
                    + "Keeping service alive till task is finished.");
            // set flag of first intent.
            mTaskStartedOnceFlag = true;

            // downloading
            AppUpdateDownloadResult result;
            TaroLoggerManager.getLogger().logAction(TAG, "Starting application update download");
            try {
                // The operation is handed to the decorator. Every IOException from downloadFile is
                // converted so that the decorator sees only WebOperationException.
                String downloadedFilePath = AttemptsRepeatingWebAgentDecorator.repeatCustomOperation(new WebOperation<String>() {
                    @Override
                    public String execute() throws WebOperationException {
                        try {
                            return downloadFile(mDownloadUrl);
                        } catch (IOException e) {
                            // execute may throw only WebOperationException, so I/O failures such
                            // as a malformed URL or a broken stream are wrapped here.
                            throw new WebOperationException(e);
                        }
                    }
                });

                // downloadFile returns null when there is no connection or the content type is not
                // an APK, and this branch counts that as a failure.
                if ((downloadedFilePath == null) || downloadedFilePath.isEmpty()) {
                    result = AppUpdateDownloadResult.updateDownloadFailed();
                    TaroLoggerManager.getLogger().logAction(TAG, "Finished downloading. App update download failed.");
                } else {
                    result = AppUpdateDownloadResult.updateDownloaded(downloadedFilePath);
                    TaroLoggerManager.getLogger().logAction(TAG, "Finished downloading. App update downloaded successfully.");
                }
            } catch (WebOperationException e) {
                // Both exception types take the same path: the stack trace is written to a file
                // and a failed result is returned.
                result = handleAppUpdateDownloadFail(e);
            } catch (WebAuthorizationException e) {
                result = handleAppUpdateDownloadFail(e);
            }
            // The progress notification is completed on every outcome, before the final success or
            // failure notification is raised.
            mNotificationHelper.completed();

            // checking result
            if (result.isSuccess()) {
                // Success does two things with the same path: it posts a notification that opens
                // the installer when tapped, and it starts the installer at once.
                raiseNotificationAppUpdateDownloadSuccess(result.getDownloadedFilePath());
                createApproveInstallDialog(result.getDownloadedFilePath());
            } else {
                raiseNotificationAppUpdateDownloadFailed();
            }
        }
    }

    /**
     * Raises notification.
     */
    private void raiseNotificationAppUpdateDownloadFailed() {
        Taro context = Taro.getInstance();

        TaroLoggerManager.getLogger().logAction(TAG, "Update download failed.");
        // The context is the Taro application instance, not this service.
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // cancel notification launched earlier
        manager.cancel(80015);

        // notification message
        CharSequence contentTitle = context.getString(R.string.notification_taro_works_update_download_error);
        // The title and text are also joined with a newline into the big-text style, so the
        // expanded view shows both.
        CharSequence contentText = context.getString(R.string.notification_taro_works_update_please_re_sync);
        CharSequence bigText = contentTitle + "\n" + contentText;

        // The intent carries only the package name, with no action or component. Tapping the
        // notification therefore points at no particular activity.
        Intent emptyIntent = new Intent();
        emptyIntent.setPackage(context.getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, emptyIntent, 0);

        // creating style
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(bigText);

        // prepare notification
        Notification notification = new NotificationCompat.Builder(context)
                .setTicker(context.getString(R.string.notification_taro_works_update_error)) // status bar text
                .setContentTitle(contentTitle) // notification panel text
                .setContentText(contentText) // notification panel text
                .setStyle(style) // notification panel text style
                .setSmallIcon(mAppIcon) // application icon
                .setWhen(System.currentTimeMillis()) // time of "construction"
                .setContentIntent(contentIntent) // intent launched by click on notification
                .build();
        // Applied after build(), so FLAG_NO_CLEAR is added on top of whatever flags the builder
        // set.
        notification.flags |= mNotificationFlags;
        // broadcast notification
        manager.notify(80015, notification);
    }

    /**
     * Raises notification.
     * @param appUpdateFilePath apk file path
     */
    private void raiseNotificationAppUpdateDownloadSuccess(String appUpdateFilePath) {
        Taro context = Taro.getInstance();

        TaroLoggerManager.getLogger().logAction(TAG, "Update downloaded successfully.");
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // cancel notification lunched before
        manager.cancel(80015);

        // prepare notification
        Notification notification = new Notification(mAppIcon,
                context.getString(R.string.notification_taro_works_update), // status bar text
                System.currentTimeMillis()); // time of "construction"
        // The same no-clear flag as the failure notification. Because both use id 80015, the
        // notify call below replaces any earlier notification from this service.
        notification.flags |= mNotificationFlags;

        // notification message
        CharSequence contentTitle = context.getString(R.string.notification_taro_works_update_available);// notification panel text
        CharSequence contentText = context.getString(R.string.notification_taro_works_update_select_to_install); // notification panel text

        // creating intent
        Intent notificationIntent = createPackageInstallerIntent(appUpdateFilePath);
        // The tap intent is the same installer intent that createApproveInstallDialog starts, so
        // the user can reopen the installer later from the notification.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        // broadcast notification
        manager.notify(80015, notification);
    }

    /**
     * Creates dialog for apk installation approval.
     * @param appUpdateFilePath apk file path
     */
    private void createApproveInstallDialog(String appUpdateFilePath) {
        Intent intent = createPackageInstallerIntent(appUpdateFilePath);
        // NEW_TASK is required because a Service, not an Activity, starts this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Creates package install intent.
     * @param filePath full apk file path.
     * @return package install intent.
     */
    private Intent createPackageInstallerIntent(String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
        return intent;
    }

    /**
     * Downloads apk update file from server.
     * @param appUpdateUrl url with update archive
     * @return full path of downloaded file if successful, null if operation fails.
     */
    private String downloadFile(String appUpdateUrl) throws WebOperationException, IOException {
        HttpURLConnection connection = null;
        FileOutputStream fos = null;

        // Stays null unless the content-type check passes, and null is what the caller treats as
        // failure.
        String downloadedFilePath = null;
        try {
            // create connection
            URL url = new URL(appUpdateUrl);
            // May return null; the check below then skips the download and the method returns
            // null.
            connection = mWebAgent.sendRequestWithOutputStreaming(url);

            // do not continue if connection will not be create for some reason
            if ((connection != null) &&
                    (connection.getContentType() != null) &&
                    (connection.getContentType().contains("application/vnd.android.package-archive"))) {
                // calculate file path
                String dirName = Directory.getInstance().getTaroRoot();
                // A fixed name, so each download overwrites the APK from the previous one.
                String fileName = "TaroWorksNewVersion.apk";

                // create dir if needed
                new File(dirName).mkdirs();

                // create output stream
                downloadedFilePath = dirName + File.separator + fileName;
                File apkFile = new File(downloadedFilePath);
                // length of file is the parameter for progressUpdate
                int length = connection.getContentLength();
                fos = new FileOutputStream(apkFile);
                InputStream is = connection.getInputStream();
                // buffer for downloaded file
                byte[] buf = new byte[8192];
                int numberRead;
                int count = 0;
                int progress;
                int oldProgress = 0;
                // Each pass reads up to 8192 bytes. For example, with length 81920, the first full
                // read gives count 8192 and progress (8192/81920)*100 = 10. The notification is
                // updated only when the integer percentage changes.
                do {
                    numberRead = is.read(buf);
                    count += numberRead;
                    progress = (int)((((float)count / length) * 100));
                    // Update only when ProgressBar value has
                    // actually changed
                    if (progress != oldProgress) {
                        oldProgress = progress;
                        mNotificationHelper.progressUpdate(progress);
                    }
                    // read returns -1 at end of stream. The loop stops here, before writing, so
                    // only bytes actually read are written.
                    if (numberRead <= 0) {
                        break;
                    }
                    fos.write(buf, 0, numberRead);
                } while (true);
            }
        } finally {
            // Runs on success, on an early exit and on an exception, so the file stream is closed
            // and the connection dropped on every path.
            if (fos != null) {
                fos.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return downloadedFilePath;
    }

    /**
     * Calls when update download fails.
     * @param e exception
     * @return result object, never null.
     */
    private AppUpdateDownloadResult handleAppUpdateDownloadFail(Throwable e) {
        // Writes the stack trace to a file before logging, so every failure leaves a trace
        // whatever its exception type.
        Taro.getInstance().writeStackTraceToFile(e);
        TaroLoggerManager.getLogger().logAction(TAG, "Finished downloading. App update download failed.");
        return AppUpdateDownloadResult.updateDownloadFailed();
    }

    /**
     * Application update download result.
     */
    static final class AppUpdateDownloadResult {
        /**
         * Immutable; it is built only through the two factory methods below.
         */
        private final boolean mSuccess;
        private final String mDownloadedFilePath;

        /**
         * Factory method.
         * @return simple result.
         */
        public static AppUpdateDownloadResult updateDownloadFailed() {
            return new AppUpdateDownloadResult(false, null);
        }

        /**
         * Factory method.
         * @param downloadedFilePath path to downloaded apk.
         * @return simple result.
         */
        public static AppUpdateDownloadResult updateDownloaded(String downloadedFilePath) {
            return new AppUpdateDownloadResult(true, downloadedFilePath);
        }

        /**
         * Default constructor.
         *
         * @param success          if <code>true</code> then result will be successful.
         * @param downloadedFilePath path to downloaded apk.
         */
        private AppUpdateDownloadResult(boolean success, String downloadedFilePath) {
            mSuccess = success;
            mDownloadedFilePath = downloadedFilePath;
        }

        public String getDownloadedFilePath() {
            return mDownloadedFilePath;
        }

        public boolean isSuccess() {
            // Success needs both the flag and a non-null path, so updateDownloaded(null) still
            // reports failure.
            return mSuccess && mDownloadedFilePath != null;
        }
    }

}
