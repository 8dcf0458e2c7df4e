package com.melnofen.community.wcs.bottombar

import androidx.navigation.ui.AppBarConfiguration

/**
 * This is used to provide the OnNavigateUpListener as needed.
 */
class NavigateUpListener(private val function : ()->Boolean) : AppBarConfiguration.OnNavigateUpListener {
    /**
     * Returns whatever the wrapped function returns; true means up-navigation was handled.
     */
    override fun onNavigateUp(): Boolean {
        return function()
    }
}
