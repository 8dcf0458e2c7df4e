package com.melnofen.community.wcs;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the community backend, whose base URL is PLUtil.getServerUrl().
 */
public class Api {
    private static final String TAG = "Api";

    /**
     * Registers the push token for this device (and account, when logged in). While the alert
     * triggers need updating they are sent along, and the flag clears once the server took them.
     */
    public static void GcmTokenRegister(Context context) {
        final boolean sendTriggers = SettingsManager.getBoolean(Setting.AlertTriggersNeedUpdating, false);
        JSONObject body = new JSONObject();
        try {
            body.put("token", SettingsManager.getString(Setting.PushToken, null));
            body.put("platform", "android");
            if (PLUtil.isLoggedIn())
                body.put("accountID", PLUtil.getMyAccountID());
            if (sendTriggers)
                body.put("alertTriggers", new JSONArray(SettingsManager.getString(Setting.AlertTriggers, "[]")));
        } catch (JSONException e) {
            PLLog.error(TAG, "Bad alert triggers: " + e);
            return;
        }
        PLUtil.getRequestQueue().add(new JsonObjectRequest(Request.Method.POST, PLUtil.getServerUrl() + "devices/register", body,
                response -> {
                    if (sendTriggers)
                        SettingsManager.setBoolean(Setting.AlertTriggersNeedUpdating, false);
                },
                error -> PLLog.error(TAG, "Token registration failed: " + error)));
    }

    public static VolleyFuture<JSONObject> InboxMessageGet(long messageID, VolleyFuture<JSONObject> future) {
        PLUtil.getRequestQueue().add(new JsonObjectRequest(Request.Method.GET,
                PLUtil.getServerUrl() + "inbox/" + messageID, (JSONObject) null, future, future));
        return future;
    }

    /** Asks for the inbox's messages; the listener gets them as a JSON array. */
    public static void InboxMessagesGet(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        PLUtil.getRequestQueue().add(new JsonArrayRequest(PLUtil.getServerUrl() + "inbox", listener, errorListener));
    }
}
