package com.zalvera.nativeservices;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts notifications when their alarms fire, and schedules the saved ones again after a reboot,
 * since alarms do not survive it.
 */
public class BackgroundReceiver extends BroadcastReceiver {
    /**
     * Only actions starting with this prefix are handled as fired alarms; the rest of the action
     * varies per notification.
     */
    private static final String NOTIFY_ACTION_PREFIX = "com.zalvera.nativeservices.NOTIFY.";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            NotificationManager.restoreNotificationData(context);
        } else if (action != null && action.startsWith(NOTIFY_ACTION_PREFIX)) {
            // The id is 0 when the extra is missing.
            int id = intent.getIntExtra("notification_id", 0);
            Notification notification = intent.getParcelableExtra("notification");
            if (notification != null) {
                NotificationManager.notify(context, id, notification);
            }
            // The saved entry is removed even when no notification arrived, so a fired alarm is
            // never restored after a later reboot.
            NotificationManager.removeNotificationData(context, id);
        }
    }
}
