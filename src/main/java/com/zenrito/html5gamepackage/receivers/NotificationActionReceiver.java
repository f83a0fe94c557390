/*
 * A broadcast receiver that removes a posted notification. It reads an int id from the intent it
 * receives and cancels that id through the system notification manager.
 */
package com.zenrito.html5gamepackage.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The notification's "Later" action: dismisses the notification whose notificationId it is given.
 */
public class NotificationActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // If the extra is missing, the id defaults to 0, so the receiver then cancels notification
        // id 0.
        int notificationId = intent.getIntExtra("notificationId", 0);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }
}
