package net.dorrilin.common.services;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;

import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.json.JSONArray;

/**
 * Base of the app's push service: keeps the push token and the keys of recent notifications.
 */
public class FirebaseMessageServiceBase extends FirebaseMessagingService {
    protected static final String TAG = "FirebaseMessageService";
    private static final int RECENT_NOTIFICATIONS = 50;

    @Override
    public void onNewToken(String token) {
        SettingsManager.setString(Setting.PushToken, token);
    }

    /** A builder on the app's channel whose notification goes away when tapped. */
    public static NotificationCompat.Builder getDefaultBuilder(Context context) {
        return new NotificationCompat.Builder(context, "channelNotificationImportant").setAutoCancel(true);
    }

    private static JSONArray recentNotifications() {
        try {
            return new JSONArray(SettingsManager.getString(Setting.RecentNotifications, "[]"));
        } catch (org.json.JSONException e) {
            return new JSONArray();
        }
    }

    protected synchronized boolean isDuplicateNotification(String key) {
        JSONArray recent = recentNotifications();
        for (int i = 0; i < recent.length(); i++) {
            if (key.equals(recent.optString(i)))
                return true;
        }
        return false;
    }

    /** Remembers the key among the most recent ones. */
    protected synchronized void cacheNotification(String key) {
        JSONArray recent = recentNotifications();
        recent.put(key);
        while (recent.length() > RECENT_NOTIFICATIONS)
            recent.remove(0);
        SettingsManager.setString(Setting.RecentNotifications, recent.toString());
    }
}
