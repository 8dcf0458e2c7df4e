/*
 * Static helpers shared across screens: network state, shortcuts to stored settings with their
 * defaults, the server address and one lazily built Volley request queue. Most of them reach the
 * application context through PLApplication, so they work only after its onCreate has run.
 */
package net.dorrilin.common;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class PLUtil {
    private static RequestQueue sRequestQueue;

    /**
     * With no active network at all, getActiveNetworkInfo returns null, and that counts as
     * offline.
     */
    public static boolean isNetworkOn() {
        ConnectivityManager cm = (ConnectivityManager) PLApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isUseDefaultsEnabled() {
        return SettingsManager.getBoolean(Setting.UseDefaults, false);
    }

    public static boolean isLoggedIn() {
        return SettingsManager.getBoolean(Setting.LoggedIn, false);
    }

    public static int getMyAccountID() {
        return SettingsManager.getInt(Setting.AccountID, 0);
    }

    public static String getOrgName() {
        return SettingsManager.getString(Setting.OrgName, PLApplication.getContext().getString(R.string.app_name));
    }

    /** True for a string with something other than white space in it. */
    public static boolean validateString(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public static void setReachBadgeCount(int count) {
        SettingsManager.setInt(Setting.ReachBadgeCount, count);
    }

    /** Trims the url and escapes its spaces, so that java.net.URI accepts it. */
    public static String safeUrl(String url) {
        // For example " my file.pdf " becomes "my%20file.pdf"; only spaces are escaped.
        return url.trim().replace(" ", "%20");
    }

    public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    @SafeVarargs
    public static <P> void executeSerialAsyncTask(AsyncTask<P, ?, ?> task, P... params) {
        // The shared serial executor runs tasks started here one after another, in the order they
        // were queued.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
    }

    /** The backend's base URL, ending in "/"; by default a server on this machine. */
    public static String getServerUrl() {
        String url = SettingsManager.getString(Setting.ServerUrl, "http://127.0.0.1:8080/");
        // Appends a missing slash so callers can add paths directly: a stored value ending in
        // "8080" comes back ending in "8080/".
        return url.endsWith("/") ? url : url + "/";
    }

    public static synchronized RequestQueue getRequestQueue() {
        // Synchronized, so concurrent first calls cannot each build a queue; every later call
        // returns the same one.
        if (sRequestQueue == null)
            sRequestQueue = Volley.newRequestQueue(PLApplication.getContext());
        return sRequestQueue;
    }
}
