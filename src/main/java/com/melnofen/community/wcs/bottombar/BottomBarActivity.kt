package com.melnofen.community.wcs.bottombar

import android.os.Bundle
import android.view.ViewGroup

import com.melnofen.community.wcs.R

import net.dorrilin.common.PLActivity

/**
 * The launcher: shows the inbox and keeps the window size classes current.
 */
class BottomBarActivity : PLActivity() {
    lateinit var widthWindowSizeClass: WindowSizeClass
    lateinit var heightWindowSizeClass: WindowSizeClass

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bottom_bar_activity)
        // Receives the configuration changes this activity handles itself (see the manifest).
        addContentView(ConfigurationAwareView(this), ViewGroup.LayoutParams(0, 0))
        computeWindowSizeClasses()
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.bottom_bar_content, NotificationsFragment()).commit()
        }
    }

    /**
     * Sets the size classes from the window size in dp.
     */
    fun computeWindowSizeClasses() {
        val config = resources.configuration
        widthWindowSizeClass = when {
            config.screenWidthDp < 600 -> WindowSizeClass.COMPACT
            config.screenWidthDp < 840 -> WindowSizeClass.MEDIUM
            else -> WindowSizeClass.EXPANDED
        }
        heightWindowSizeClass = when {
            config.screenHeightDp < 480 -> WindowSizeClass.COMPACT
            config.screenHeightDp < 900 -> WindowSizeClass.MEDIUM
            else -> WindowSizeClass.EXPANDED
        }
    }
}
