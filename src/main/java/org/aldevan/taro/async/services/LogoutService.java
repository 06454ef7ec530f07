/*
 * Runs a logout in the background and reports the outcome to bound clients by broadcast. When no
 * client is bound, it also reports through notifications. onStartCommand starts a plain thread
 * that builds a LogoutThread wired to a LogoutHandler. If there is no Internet connection, that
 * thread broadcasts the no-connection message and stops the service instead of starting the
 * LogoutThread. LogoutHandler dispatches incoming messages on their what value: it finalizes the
 * logout, saves results through the inherited mSyncResultDao, broadcasts, raises notifications and
 * stops the service. Notification ids 80013, 80014 and 80016 are separate from those of the base
 * class, and cancelNotifications is overridden to match.
 */
package org.aldevan.taro.async.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.DashboardActivity;
import org.aldevan.taro.activities.SettingsActivity;
import org.aldevan.taro.application.Directory;
import org.aldevan.taro.async.threads.LogoutThread;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.exceptions.TaroExceptionHandler;

/**
 * Logout service.
 */
public class LogoutService extends NetConnectionService {

    private static final String SERVICE_UNBOUNDED_RAISING_NOTIFICATION = "Service unbounded. Raising notification.";
    private static final String THERE_IS_NO_INTERNET_CONNECTION_SENDING_MESSAGE_RIGHT_NOW = "There is no internet connection. Sending message right now.";

    /**
     * Created when the service is constructed, which happens on the main thread, so handleMessage
     * runs there too.
     */
    private final LogoutHandler mLogoutHandler = new LogoutHandler(this);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The connection check, which may make several network attempts, runs on this thread and
        // not on the main thread.
        mWorkerThread = new Thread() {
            @Override
            public void run() {
                // Built before the connection check, so mTaroThread is assigned even when it is
                // never started.
                mTaroThread = new LogoutThread(new TaroExceptionHandler(Directory.getInstance().getStacktracesPath()), mLogoutHandler);
                // need to check connection
                if (!isInternetConnectionAvailable()) {
                    mLogger.logAction(mTag, THERE_IS_NO_INTERNET_CONNECTION_SENDING_MESSAGE_RIGHT_NOW);
                    broadcastNoInternetConnectionMessage();
                    // Stops the service from the worker thread, after the no-connection result has
                    // been saved and broadcast.
                    stopSelf();
                } else {
                    mTaroThread.start();
                }
            }
        };
        mWorkerThread.start();
        // Delegates to the base class; its return value decides the restart behaviour.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Order: the result is saved, then broadcast, then notifications are raised only if no client
     * is bound, then the service stops.
     */
    private void finalizeLogout(ProcessResultBundle result) {
        Message message = new Message();
        // This is the same what value that LogoutHandler routes into this method, so clients see
        // the final result under that value.
        message.what = 4;
        Bundle bundle = new Bundle();
        bundle.putSerializable("threadResultKey", result);

        // saving result object
        mSyncResultDao.saveSyncResult(result);

        message.setData(bundle);
        broadcastMessage(message);

        if (unbounded()) {
            // clean and others
            cancelNotifications();

            mLogger.logAction(mTag, SERVICE_UNBOUNDED_RAISING_NOTIFICATION);
            // hasSyncErrors picks between the two notifications: the failure one opens
            // SettingsActivity with the result, the success one opens DashboardActivity.
            if (result.hasSyncErrors()) {
                raiseLogoutFailedNotification(result);
            } else {
                raiseLogoutSuccessNotification();
            }
        }

        stopSelf();
    }

    private void raiseLogoutFailedNotification(ProcessResultBundle result) {
        //intent
        Intent toLaunch = new Intent(getApplicationContext(), SettingsActivity.class);
        toLaunch.putExtra("threadResultKey", result);
        // The request code equals notification id 80013. FLAG_UPDATE_CURRENT replaces the extras
        // of an existing pending intent with that code, so a tap always shows the latest result.
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 80013, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);

        // notification
        Notification notification = getNotification(getString(R.string.notification_logout_ended));
        notification.setLatestEventInfo(getApplicationContext(), getString(R.string.notification_logout_ended), getString(R.string.notification_logout_ended_errors), intent);

        // raise it
        mManager.notify(80013, notification);
    }

    private void raiseLogoutSuccessNotification() {
        //intent
        Intent toLaunch = new Intent(getApplicationContext(), DashboardActivity.class);
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 80014, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);

        // notification
        Notification notification = getNotification(getString(R.string.notification_logout_ended));
        notification.setLatestEventInfo(getApplicationContext(), getString(R.string.notification_logout_ended), getString(R.string.notification_logout_ended_success), intent);

        // raise it
        mManager.notify(80014, notification);
    }

    /**
     * Overrides the base version to open SettingsActivity instead of DashboardActivity. It keeps
     * id 80016 and the same texts.
     */
    @Override
    protected void raiseAppUpdateIsRequiredNotification(ProcessResultBundle data) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("threadResultKey", data);
        Notification notification = getNotification(getString(R.string.notification_sync_process_cancelled));
        PendingIntent intentBack = getSettingsIntent(80016, bundle);
        notification.setLatestEventInfo(getApplicationContext(), getString(R.string.notification_sync_process_cancelled), getString(R.string.notification_application_update_required), intentBack);
        mManager.notify(80016, notification);
    }

    @Override
    protected void cancelNotifications() {
        // Removes the two logout notifications and id 80018, which the base class uses for
        // authentication errors. Ids 80016 and 80017 are left in place.
        if (mManager != null) {
            mManager.cancel(80014);
            mManager.cancel(80013);
            mManager.cancel(80018);
        }
    }

    /**
     * Implementation of mechanism that supports communication between {@link LogoutService} and {@link LogoutThread}
     */
    private static class LogoutHandler extends Handler {

        /**
         * A weak reference, so queued messages do not hold the service strongly. When the service
         * is gone, handleMessage does nothing.
         */
        private final WeakReference<LogoutService> mLogoutService;
        private LogoutService logoutService;

        /**
         * @param logoutService service.
         */
        public LogoutHandler(LogoutService logoutService) {
            mLogoutService = new WeakReference<LogoutService>(logoutService);
        }

        @Override
        public void handleMessage(Message msg) {
            logoutService = mLogoutService.get();
            if (logoutService != null) {
                // Read before the switch for every message; it is null when the message has no
                // bundle entry under that key.
                ProcessResultBundle syncResult = (ProcessResultBundle) msg.getData().getSerializable("threadResultKey");
                switch (msg.what) {
                    case 4:
                        logoutService.finalizeLogout(syncResult);
                        break;
                    case 5: {
                        logoutService.broadcastMessage(msg);
                    }
                    break;
                    // Saves the result, broadcasts it and stops the service without raising a
                    // notification.
                    case 7: {
                        // save
                        logoutService.mSyncResultDao.saveSyncResult(syncResult);
                        logoutService.broadcastMessage(msg);
                        logoutService.stopSelf();
                    }
                    break;
                    // The result is broadcast first, then a notification is raised only if no
                    // client is bound, then the result is saved and the service stops.
                    case 9: {
                        logoutService.broadcastMessage(msg);
                        if (logoutService.unbounded()) {
                            logoutService.mLogger.logAction(logoutService.mTag, SERVICE_UNBOUNDED_RAISING_NOTIFICATION);
                            logoutService.raiseAppUpdateIsRequiredNotification(syncResult);
                        }
                        //save
                        logoutService.mSyncResultDao.saveSyncResult(syncResult);
                        logoutService.stopSelf();
                    }
                    break;
                    // Same order as the case above, but it raises the downgrade notification.
                    case 10: {
                        logoutService.broadcastMessage(msg);
                        if (logoutService.unbounded()) {
                            logoutService.mLogger.logAction(logoutService.mTag, SERVICE_UNBOUNDED_RAISING_NOTIFICATION);
                            logoutService.raiseAppDowngradeIsRequiredNotification(syncResult);
                        }
                        //save
                        logoutService.mSyncResultDao.saveSyncResult(syncResult);
                        logoutService.stopSelf();
                    }
                    break;
                    // Any other value is only forwarded to clients, and the service keeps running.
                    default: {
                        logoutService.broadcastMessage(msg);
                    }
                }
            }
        }

    }

}
