/*
 * Holds one alert's fields as callers set them through the setters, with no checks on any value.
 * Sorting a list of these puts the earliest arrival first.
 */
package net.dorrilin.common.model;

import org.joda.time.DateTime;

/**
 * An alert that is still shown in a notification. Ordered by when it arrived.
 */
public class ActiveNotification implements Comparable<ActiveNotification> {
    private int notificationID;
    private String alertType;
    private String accountID;
    private String alertBody;
    private DateTime when;

    public int getNotificationID() {
        return notificationID;
    }

    public void setNotificationID(int notificationID) {
        this.notificationID = notificationID;
    }

    public String getAlertType() {
        return alertType;
    }

    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getAlertBody() {
        return alertBody;
    }

    public void setAlertBody(String alertBody) {
        this.alertBody = alertBody;
    }

    public DateTime getWhen() {
        return when;
    }

    public void setWhen(DateTime when) {
        this.when = when;
    }

    /**
     * Compares by arrival time only, so two alerts that arrive at the same instant compare equal
     * even when their other fields differ; a missing time on either side throws
     * NullPointerException.
     */
    @Override
    public int compareTo(ActiveNotification other) {
        return when.compareTo(other.when);
    }
}
