/*
 * A base for services that use the network. It adds a connection check, a shared SyncResultDao,
 * and helpers that broadcast outcomes and raise notifications whose taps open specific activities.
 * Every helper broadcasts first, then raises a notification only when unbounded() returns true.
 * Each notification uses a fixed id, so a new one replaces the old and cancelNotifications can
 * remove it later. The pending intents reuse the notification id as their request code with
 * FLAG_UPDATE_CURRENT, so the extras of a newer result replace those of an older pending intent
 * with the same id.
 */
package org.aldevan.taro.async.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.DashboardActivity;
import org.aldevan.taro.activities.LastSyncResultActivity;
import org.aldevan.taro.activities.SettingsActivity;
import org.aldevan.taro.async.threads.TaroThread;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.dao.SyncResultDao;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.netServices.NetService;
import org.aldevan.taro.utilities.NotificationHelper;

/**
 * Service that uses Internet connection.
 *
 * @param <T> class that extends {@link TaroThread}.
 */
public abstract class NetConnectionService<T extends TaroThread> extends TaroService<T> {

    private static final String SERVICE_UNBOUNDED_RAISING_NOTIFICATION = "Service unbounded. Raising notification.";

    /**
     * Passed to NetService as the number of connection attempts before it reports no connection.
     */
    private static final int INTERNET_CONNECTION_ATTEMPTS = 3;

    /**
     * Created with each service instance. Subclasses and their handlers save results through it.
     */
    protected SyncResultDao mSyncResultDao = new SyncResultDao();

    /**
     * Checks Internet connection.
     * @return <code>true</code> if connection exists and <code>false</code> otherwise.
     */
    protected boolean isInternetConnectionAvailable() {
        return new NetService().isInternetConnectionAvailable(INTERNET_CONNECTION_ATTEMPTS);
    }

    /**
     * Broadcasts no connection message.
     */
    protected void broadcastNoInternetConnectionMessage() {
        Message message = new Message();
        message.what = 6;
        Bundle bundle = new Bundle();
        // One error object is used twice: on its own in the broadcast bundle, and inside a
        // one-element list in the saved ProcessResultBundle.
        ResponseError syncConnectionError = TaroUnexpectedException.createNoInternetConnectionException().getResponseError();

        // list of errors
        List<ResponseError> errors = new ArrayList<ResponseError>();
        errors.add(syncConnectionError);

        // The broadcast carries only this single error under singleErrorKey, not the whole result
        // bundle.
        bundle.putSerializable("singleErrorKey", syncConnectionError);

        // creating result object
        ProcessResultBundle syncResult = new ProcessResultBundle();
        syncResult.putSyncErrors(errors);

        // save it
        mSyncResultDao.saveSyncResult(syncResult);

        // broadcast it!
        message.setData(bundle);
        broadcastMessage(message);

        // Earlier notifications are cleared first, so the failure notification raised below is the
        // only one left from this set.
        if (unbounded()) {
            // clean and others
            cancelNotifications();

            mLogger.logAction(mTag, SERVICE_UNBOUNDED_RAISING_NOTIFICATION);
            raiseSyncFailedNotification(syncResult);
        }
    }

    /**
     * Raise notification indicating that application update is required.
     * @param data bundle of results.
     */
    protected void raiseAppUpdateIsRequiredNotification(ProcessResultBundle data) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("threadResultKey", data);
        Notification notification = getNotification(getString(R.string.notification_sync_process_cancelled));
        // The tap opens DashboardActivity with the result under threadResultKey; subclasses may
        // override this method to open another activity.
        PendingIntent intentBack = getDashboardIntent(80016, bundle);
        notification.setLatestEventInfo(getApplicationContext(), getString(R.string.notification_sync_process_cancelled), getString(R.string.notification_application_update_required), intentBack);
        mManager.notify(80016, notification);
    }

    /**
     * Raise notification indicating that application downgrade is required.
     * @param data bundle of results.
     */
    protected void raiseAppDowngradeIsRequiredNotification(ProcessResultBundle data) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("threadResultKey", data);
        Notification notification = getNotification(getString(R.string.notification_sync_process_cancelled));
        // Uses id 80017, so it does not replace an update notification under 80016.
        PendingIntent intentBack = getDashboardIntent(80017, bundle);
        notification.setLatestEventInfo(getApplicationContext(), getString(R.string.notification_sync_process_cancelled), getString(R.string.notification_application_update_required), intentBack);
        mManager.notify(80017, notification);
    }

    /**
     * Raises sync processes notification.
     *
     * @param data bundle with extras.
     */
    protected void raiseSyncFailedNotification(ProcessResultBundle data) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("threadResultKey", data);
        // Tapping opens LastSyncResultActivity with the result bundle as extras.
        PendingIntent intent = getLastSyncResultIntent(80002, bundle);
        Notification notification = getNotification(getString(R.string.notification_sync_ended_errors));
        notification.setLatestEventInfo(getApplicationContext(), getString(R.string.notification_sync_process_ended), getString(R.string.notification_sync_ended_errors), intent);
        mManager.notify(80002, notification);
    }

    /**
     * Broadcasts the message, raises notification 80018 only when no client is bound, and always
     * stops the service. Tapping the notification uses the helper's bring-to-foreground intent.
     */
    protected void handleAuthenticationError(Message msg) {
        broadcastMessage(msg);
        if (unbounded()) {
            Notification notification = getNotification(getString(R.string.notification_authorization_error));
            notification.setLatestEventInfo(getApplicationContext(),
                    getString(R.string.notification_authorization_error),
                    getString(R.string.notification_authorization_error_text),
                    NotificationHelper.getBringToForegroundIntent(getApplicationContext()));

            mManager.notify(80018, notification);
        }
        stopSelf();
    }

    /**
     * Intend to {@link org.aldevan.taro.activities.DashboardActivity}
     * @param id unique notification id.
     * @param data bundle with extras.
     * @return new pending intent.
     */
    protected PendingIntent getDashboardIntent(int id, Bundle data) {
        return getIntent(DashboardActivity.class, id, data);
    }

    /**
     * A null bundle means the launched activity gets no extras.
     */
    protected PendingIntent getDashboardIntent(int id) {
        return getDashboardIntent(id, null);
    }

    /**
     * Intend to {@link SettingsActivity}
     * @param id unique notification id.
     * @param data bundle with extras.
     * @return new pending intent.
     */
    protected PendingIntent getSettingsIntent(int id, Bundle data) {
        return getIntent(SettingsActivity.class, id, data);
    }

    protected PendingIntent getLastSyncResultIntent(int id) {
        return getLastSyncResultIntent(id, null);
    }

    protected PendingIntent getLastSyncResultIntent(int id, Bundle bundle) {
        Intent toLaunch = new Intent(getApplicationContext(), LastSyncResultActivity.class);
        if (bundle != null) {
            toLaunch.putExtras(bundle);
        }
        // CLEAR_TOP means that if LastSyncResultActivity is already in the task, the activities
        // above it are closed so it comes to the front.
        toLaunch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(getApplicationContext(), id, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    /**
     * Creates pending intent with given parameters.
     * @param activityClass class of activity to launch.
     * @param id unique notification id.
     * @param data bundle with extras.
     * @return new pending intent.
     */
    protected PendingIntent getIntent(Class activityClass, int id, Bundle data) {
        // The intent has no flags; unlike getLastSyncResultIntent, no CLEAR_TOP is set.
        Intent toLaunch = new Intent(getApplicationContext(), activityClass);
        if (data != null) {
            toLaunch.putExtras(data);
        }
        return PendingIntent.getActivity(getApplicationContext(), id, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Creates new {@link Notification} object.
     *
     * @param tickerText text to display in status bar.
     * @return new notification object.
     */
    protected Notification getNotification(String tickerText) {
        return NotificationHelper.getNotification(tickerText);
    }

    /**
     * Cancels the ids this base class manages. Subclasses with their own ids, like LogoutService,
     * override it with their own list.
     */
    protected void cancelNotifications() {
        if (mManager != null) {
            mManager.cancel(80001);
            mManager.cancel(80002);
            mManager.cancel(80018);
        }
    }
}
