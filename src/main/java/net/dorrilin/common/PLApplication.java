package net.dorrilin.common;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The application: gives static access to its context and creates the notification channel that
 * pushes are posted on.
 */
public class PLApplication extends Application {
    private static PLApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        getNotificationManager().createNotificationChannel(new NotificationChannel("channelNotificationImportant",
                getString(R.string.notification_channel_important), NotificationManager.IMPORTANCE_HIGH));
    }

    public static Context getContext() {
        return sInstance;
    }

    public static NotificationManager getNotificationManager() {
        return (NotificationManager) sInstance.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
