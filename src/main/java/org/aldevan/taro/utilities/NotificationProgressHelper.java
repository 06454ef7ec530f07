/*
 * Shows one download notification and updates its text and progress bar in place.
 * createNotification must run first, since it sets up the notification manager and builder that
 * progressUpdate and completed reuse. Every post uses the same progress id, so each update
 * replaces the previous notification, and completed removes it. The success id is only cancelled
 * by this class, never posted.
 */
package org.aldevan.taro.utilities;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.aldevan.taro.R;

public class NotificationProgressHelper {

    private static final int DOWNLOAD_PROGRESS_NOTIFICATION_ID = 1;
    private static final int DOWNLOAD_SUCCESS_NOTIFICATION_ID = 80015;
    private Context mContext;
    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationManager mNotificationManager;

    public NotificationProgressHelper(Context context) {
        mContext = context;
    }

    @TargetApi(16)
    public void createNotification() {
        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // This intent is fired when notification is clicked
        Intent notificationIntent = new Intent();
        notificationIntent.setPackage(mContext.getPackageName());

        // Set the intent that will fire when the user taps the notification.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                notificationIntent, 0);

        // The builder is kept in a field so later updates change only the text and progress and
        // keep the title, icon and tap intent set here.
        mNotificationBuilder = new NotificationCompat.Builder(mContext);
        mNotificationBuilder
                .setContentTitle(
                        mContext.getString(R.string.notification_content_name))
                .setContentInfo(mContext.getString(R.string.notification_title))
                .setContentText(
                        mContext.getString(
                                R.string.notification_percent_completed, 0))
                .setSmallIcon(R.drawable.download_icon)
                .setContentIntent(contentIntent).build();

        mNotificationBuilder.build().flags = Notification.FLAG_ONGOING_EVENT;

        mNotificationManager.notify(
                DOWNLOAD_PROGRESS_NOTIFICATION_ID,
                mNotificationBuilder.build());
    }

    /**
     * Requires createNotification to have run first, because otherwise the builder and manager
     * fields are still null.
     */
    public void progressUpdate(int percentageComplete) {
        mNotificationBuilder
                .setContentText(mContext.getString(
                        R.string.notification_percent_completed,
                        percentageComplete));
        // A maximum of 100 makes the argument a percentage. False keeps the bar determinate, so 40
        // fills 40 of 100.
        mNotificationBuilder.setProgress(100, percentageComplete, false);
        mNotificationManager.notify(DOWNLOAD_PROGRESS_NOTIFICATION_ID,
                mNotificationBuilder.build());
    }

    public void completed() {
        // Only the notification is removed; the builder is kept, so a later progressUpdate would
        // post it again.
        mNotificationManager.cancel(DOWNLOAD_PROGRESS_NOTIFICATION_ID);
    }

    public void removeDownloadSuccessNotification() {
        mNotificationManager.cancel(DOWNLOAD_SUCCESS_NOTIFICATION_ID);
    }
}
