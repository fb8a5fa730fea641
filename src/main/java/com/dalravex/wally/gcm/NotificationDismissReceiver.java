package com.dalravex.wally.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Dismiss button of a push notification: removes the notification whose id is in the
 * "notificationId" extra.
 */
public class NotificationDismissReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("notificationId")) {
            NotificationManagerCompat.from(context).cancel(intent.getIntExtra("notificationId", 0));
        }
    }
}
