/*
 * Converts a dp value to pixels by scaling it by the display density.
 */
package net.dorrilin.audioplayer.utils

import android.content.Context

object Utils {
    // dp to pixels
    fun dp(context: Context, dp: Int): Float = dp * context.resources.displayMetrics.density
}
