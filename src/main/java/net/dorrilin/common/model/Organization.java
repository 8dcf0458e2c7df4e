/*
 * Reads organizations from the local "organizations" table and refreshes that table from the
 * server's list. Both lookups share one query helper that maps the columns by position and sorts
 * by name; the refresh blocks on a Volley request through VolleyFuture, then rewrites the whole
 * table in one transaction.
 */
package net.dorrilin.common.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.toolbox.JsonArrayRequest;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An organization (a school or office) of a directory, as stored in the local database.
 */
public class Organization {
    /**
     * Order matters: query reads the cursor by position, so id is column 0, directory_id 1, name 2
     * and status 3.
     */
    private static final String[] COLUMNS = {"id", "directory_id", "name", "status"};
    private int id;
    private int directoryID;
    private String name;
    private String status;

    public int getId() {
        return id;
    }

    public int getDirectoryID() {
        return directoryID;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Null when no row has this id; if several rows did, the one first by name is returned.
     */
    public static Organization get(int id) {
        List<Organization> list = query("id = ?", String.valueOf(id));
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<Organization> getForDirectory(int directoryID) {
        return query("directory_id = ?", String.valueOf(directoryID));
    }

    private static List<Organization> query(String selection, String arg) {
        List<Organization> list = new ArrayList<>();
        // The try-with-resources closes the cursor even if reading throws; no match gives an empty
        // list.
        try (Cursor c = DatabaseUtil.getDatabase().query("organizations", COLUMNS, selection,
                new String[]{arg}, null, null, "name")) {
            while (c.moveToNext()) {
                Organization org = new Organization();
                org.id = c.getInt(0);
                org.directoryID = c.getInt(1);
                org.name = c.getString(2);
                org.status = c.getString(3);
                list.add(org);
            }
        }
        return list;
    }

    /**
     * Fetches every organization from the server and replaces the stored ones. Blocks until they
     * are stored, so it must not run on the main thread. A failed fetch keeps the stored rows.
     */
    public static void fetchAllFromServer() {
        VolleyFuture<JSONArray> future = new VolleyFuture<>();
        PLUtil.getRequestQueue().add(new JsonArrayRequest(PLUtil.getServerUrl() + "organizations", future, future));
        JSONArray orgs = future.getOrNull();
        if (orgs == null) {
            PLLog.error("Organization", "Organizations download failed.");
            return;
        }
        SQLiteDatabase db = DatabaseUtil.getDatabase();
        // Deleting and inserting inside one transaction means readers see either the old rows or
        // the full new set; if an insert throws, endTransaction without setTransactionSuccessful
        // rolls back and the old rows stay.
        db.beginTransaction();
        try {
            db.delete("organizations", null, null);
            for (int i = 0; i < orgs.length(); i++) {
                JSONObject org = orgs.optJSONObject(i);
                ContentValues values = new ContentValues();
                // Missing keys fall back to 0 from optInt or an empty string from optString rather
                // than failing; the server's key is directoryID while the column is directory_id.
                values.put("id", org.optInt("id"));
                values.put("directory_id", org.optInt("directoryID"));
                values.put("name", org.optString("name"));
                values.put("status", org.optString("status"));
                db.insert("organizations", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
