package net.dorrilin.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Told when the user swipes a notification away: its alerts are no longer active, so the next
 * alert of that type starts a new list.
 */
public class NotificationClearedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DatabaseUtil.clearActiveNotifications(intent.getIntExtra("notificationID", -1));
    }
}
