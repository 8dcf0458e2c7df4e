package com.melnofen.community.wcs.bottombar

import android.content.res.Configuration
import android.view.View

/**
 * This view is here to provide the onConfigurationChanged override.
 *
 * It notifies the activity the configuration has changed.
 */
class ConfigurationAwareView(private val activity : BottomBarActivity) : View(activity) {
    /**
     * The superclass runs first. Window size classes are then recomputed on every configuration
     * change, such as a rotation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        activity.computeWindowSizeClasses()
    }
}
