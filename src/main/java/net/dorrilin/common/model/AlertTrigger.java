package net.dorrilin.common.model;

import android.content.Context;

import net.dorrilin.common.R;

/**
 * Alert triggers: the kinds of alert that the server pushes.
 */
public class AlertTrigger {
    public enum AlertType {
        NewMessage,
        OrgStatusChange,
        ReachNotification,
        EmergencyAlert,
        Other;

        /** The type with this name; an unknown or missing name gives Other. */
        public static AlertType fromString(String name) {
            for (AlertType type : values()) {
                if (type.name().equals(name))
                    return type;
            }
            return Other;
        }

        /** The id of the notification that shows alerts of this type. */
        public int notificationID() {
            return 1000 + ordinal();
        }

        public String multipleAlertsTickerText(Context context, int count) {
            if (this == NewMessage)
                return context.getString(R.string.multiple_messages_ticker, count);
            return context.getString(R.string.multiple_alerts_ticker, count);
        }
    }
}
