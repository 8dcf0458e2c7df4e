/*
 * Keeps the local database in step with the installed app version, using the stored version name
 * as the marker of which build last ran.
 */
package net.dorrilin.common.model;

import android.content.Context;
import android.content.pm.PackageManager;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

public class Data {
    /** Resets the local database when the app's version differs from the one that wrote it. */
    public static void resetDatabaseOnUpgrade() {
        Context context = PLApplication.getContext();
        String version;
        try {
            version = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        // A first run has no stored version, so nothing is reset; only a change, such as "1.2"
        // stored and "1.3" installed, clears the database.
        String stored = SettingsManager.getString(Setting.AppVersion, null);
        if (stored != null && !stored.equals(version))
            DatabaseUtil.reset();
        SettingsManager.setString(Setting.AppVersion, version);
    }
}
