/*
 * Treats a screen as a tablet when its smaller dimension is at least 600 dp.
 */
package net.dorrilin.rewrite.util

import android.content.Context

object DeviceUtil {
    fun isTablet(context: Context) = context.resources.configuration.smallestScreenWidthDp >= 600
}
