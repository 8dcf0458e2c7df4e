package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen. A screen opened from a notification clears that notification's active
 * alerts, once.
 */
public class PLActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("fromNotification", false)) {
            DatabaseUtil.clearActiveNotifications(intent.getIntExtra("notificationID", -1));
            intent.removeExtra("fromNotification");
        }
    }
}
