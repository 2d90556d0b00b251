/*
 * Posts the Notification carried in the alarm's intent under the ID carried with it. The sender
 * must put both extras under the two key constants below.
 */
package com.zaltatra.library;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the alarm set by MainFacade.sendNotification and posts the notification it carries
 * under the carried ID.
 */
public class NotificationReceiver extends BroadcastReceiver {
    public static final String NOTIFICATION_ID = "notification-id";
    public static final String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing ID extra falls back to 0, so all such notifications share ID 0 and replace one
        // another.
        int notificationId = intent.getIntExtra(NOTIFICATION_ID, 0);
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        Log.d(getClass().getSimpleName(), "onReceive : " + notificationId);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
    }
}
