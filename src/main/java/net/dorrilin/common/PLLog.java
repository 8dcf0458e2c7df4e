/*
 * Thin wrappers over android.util.Log; the one-argument debug logs under the fixed tag "PL", while
 * the others use the caller's own tag.
 */
package net.dorrilin.common;

import android.util.Log;

public class PLLog {
    private static final String TAG = "PL";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
