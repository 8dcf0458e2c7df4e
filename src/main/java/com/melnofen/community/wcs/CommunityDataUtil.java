/*
 * Reads and writes inbox messages in the local "inbox_messages" table, converting between JSON
 * objects and rows. insertInboxMessage takes a message as the server sends it, and
 * getInboxMessages rebuilds objects with the same five keys, so a message comes back in the same
 * shape. Keys missing on insert are stored as 0 or an empty string.
 */
package com.melnofen.community.wcs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.dorrilin.common.DatabaseUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The inbox messages in the local database.
 */
public class CommunityDataUtil {
    /**
     * Column order fixes the cursor indices 0 to 4 that getInboxMessages reads.
     */
    private static final String[] COLUMNS = {"id", "subject", "body", "sender", "sent"};

    /** Stores the message, replacing a stored one with the same id. */
    public static void insertInboxMessage(JSONObject message) {
        ContentValues values = new ContentValues();
        values.put("id", message.optInt("id"));
        values.put("subject", message.optString("subject"));
        values.put("body", message.optString("body"));
        values.put("sender", message.optString("sender"));
        values.put("sent", message.optLong("sent"));
        // id is the primary key, so a message the server sends again overwrites its old row
        // instead of adding a duplicate.
        DatabaseUtil.getDatabase().insertWithOnConflict("inbox_messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored messages, newest first. */
    public static List<JSONObject> getInboxMessages() {
        List<JSONObject> messages = new ArrayList<>();
        try (Cursor c = DatabaseUtil.getDatabase().query("inbox_messages", COLUMNS, null, null, null, null, "sent DESC")) {
            while (c.moveToNext()) {
                try {
                    messages.add(new JSONObject().put("id", c.getInt(0)).put("subject", c.getString(1))
                            .put("body", c.getString(2)).put("sender", c.getString(3)).put("sent", c.getLong(4)));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return messages;
    }
}
