/*
 * Builds the notification shown in the drawer and the pending intent that opens the dashboard.
 */
package org.aldevan.taro.utilities;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.DashboardActivity;

/**
 * Notification Helper helper for updating or creating notifications in notification drawer.
 */
public final class NotificationHelper {

    private NotificationHelper() {
    }

    @SuppressWarnings("deprecation")
    public static Notification getNotification(String notificationText) {
        Notification notification = new Notification(R.drawable.icon, notificationText, System.currentTimeMillis());
        // Auto-cancel removes the notification when tapped, insistent repeats its sound until it
        // is handled, and show-lights turns on the device light.
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT | Notification.FLAG_SHOW_LIGHTS;
        return notification;
    }

    public static PendingIntent getBringToForegroundIntent(Context applicationContext) {
        Intent intentToLaunch = new Intent(applicationContext, DashboardActivity.class);
        intentToLaunch.setAction("android.intent.action.MAIN");
        intentToLaunch.addCategory("android.intent.category.LAUNCHER");
        // MAIN with LAUNCHER makes the intent match the one the launcher sends. Fixed request code
        // 80018 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent and update
        // its extras.
        PendingIntent intent = PendingIntent.getActivity(applicationContext, 80018,
                intentToLaunch, PendingIntent.FLAG_UPDATE_CURRENT);

        return intent;
    }

}
