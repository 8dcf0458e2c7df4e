/*
 * Each call opens the private "settings" preferences file afresh through the application context,
 * so it works only after PLApplication has started. Setters use apply(), which updates the
 * in-memory values at once and writes to disk in the background, so a read right after a set
 * already sees the new value.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to the app's settings, stored in SharedPreferences under each Setting's name.
 */
public class SettingsManager {
    private static SharedPreferences prefs() {
        return PLApplication.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static String getString(Setting setting, String defaultValue) {
        return prefs().getString(setting.name(), defaultValue);
    }

    public static void setString(Setting setting, String value) {
        prefs().edit().putString(setting.name(), value).apply();
    }

    public static boolean getBoolean(Setting setting, boolean defaultValue) {
        return prefs().getBoolean(setting.name(), defaultValue);
    }

    public static void setBoolean(Setting setting, boolean value) {
        prefs().edit().putBoolean(setting.name(), value).apply();
    }

    public static int getInt(Setting setting, int defaultValue) {
        return prefs().getInt(setting.name(), defaultValue);
    }

    public static void setInt(Setting setting, int value) {
        prefs().edit().putInt(setting.name(), value).apply();
    }
}
