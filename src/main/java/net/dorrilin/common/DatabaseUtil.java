/*
 * Owns the app's single SQLite file, "community.db", through a lazily created open helper, and
 * stores incoming alerts in active_notifications. create adds an alert row marked active.
 * getActiveNotifications reads back the active rows of one type in insertion order.
 * clearActiveNotifications marks every row of one notification id inactive without deleting it.
 * Both reset and a schema version bump drop all tables and rebuild them from SCHEMA, losing every
 * stored row.
 */
package net.dorrilin.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.dorrilin.common.model.ActiveNotification;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's local SQLite database: the inbox, the organizations and the alerts received, those
 * still shown in a notification marked active.
 */
public class DatabaseUtil {
    /**
     * Must name every table SCHEMA creates; otherwise reset leaves an old table in place and its
     * CREATE then fails because the table already exists.
     */
    private static final String[] TABLES = {"inbox_messages", "organizations", "active_notifications"};
    /**
     * active defaults to 1, so create need not set it; the AUTOINCREMENT id records insertion
     * order.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE inbox_messages (id INTEGER PRIMARY KEY, subject TEXT, body TEXT, sender TEXT, sent INTEGER)",
            "CREATE TABLE organizations (id INTEGER PRIMARY KEY, directory_id INTEGER, name TEXT, status TEXT)",
            "CREATE TABLE active_notifications (id INTEGER PRIMARY KEY AUTOINCREMENT, notification_id INTEGER, "
                    + "alert_type TEXT, account_id TEXT, alert_body TEXT, time INTEGER, active INTEGER DEFAULT 1)"};
    private static Helper sHelper;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Version 1; raising it makes onUpgrade wipe every table.
            super(context, "community.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String sql : SCHEMA)
                db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            reset(db);
        }
    }

    /**
     * synchronized so that concurrent first calls create only one helper.
     */
    public static synchronized SQLiteDatabase getDatabase() {
        if (sHelper == null)
            sHelper = new Helper(PLApplication.getContext());
        return sHelper.getWritableDatabase();
    }

    /** Drops every table and creates the schema anew. */
    public static void reset() {
        reset(getDatabase());
    }

    private static void reset(SQLiteDatabase db) {
        for (String table : TABLES)
            db.execSQL("DROP TABLE IF EXISTS " + table);
        for (String sql : SCHEMA)
            db.execSQL(sql);
    }

    /**
     * time is stored as the epoch milliseconds of getWhen.
     */
    public static void create(ActiveNotification notification) {
        ContentValues values = new ContentValues();
        values.put("notification_id", notification.getNotificationID());
        values.put("alert_type", notification.getAlertType());
        values.put("account_id", notification.getAccountID());
        values.put("alert_body", notification.getAlertBody());
        values.put("time", notification.getWhen().getMillis());
        getDatabase().insert("active_notifications", null, values);
    }

    public static List<ActiveNotification> getActiveNotifications(String alertType) {
        List<ActiveNotification> list = new ArrayList<>();
        try (Cursor c = getDatabase().query("active_notifications",
                new String[]{"notification_id", "alert_type", "account_id", "alert_body", "time"},
                "alert_type = ? AND active = 1", new String[]{alertType}, null, null, "id")) {
            while (c.moveToNext()) {
                ActiveNotification n = new ActiveNotification();
                n.setNotificationID(c.getInt(0));
                n.setAlertType(c.getString(1));
                n.setAccountID(c.getString(2));
                n.setAlertBody(c.getString(3));
                // Milliseconds carry no zone, so reading them back in UTC keeps the same instant
                // that was stored.
                n.setWhen(new DateTime(c.getLong(4), DateTimeZone.UTC));
                list.add(n);
            }
        }
        return list;
    }

    /** The alerts shown in the notification with this id are no longer active; they stay stored. */
    public static void clearActiveNotifications(int notificationID) {
        // Rows stay in the table, which is why AlertList, querying without an active filter, still
        // lists them.
        ContentValues values = new ContentValues();
        values.put("active", 0);
        // Updates every row with that notification id; an id that matches no row changes nothing.
        getDatabase().update("active_notifications", values, "notification_id = ?",
                new String[]{String.valueOf(notificationID)});
    }
}
