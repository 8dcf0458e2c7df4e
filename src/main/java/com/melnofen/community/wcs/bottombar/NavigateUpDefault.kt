package com.melnofen.community.wcs.bottombar

/**
 * Default navigate-up functor that always returns false, kept as a singleton object.
 */
object NavigateUpDefault : ()->Boolean {
    /**
     * Returning false reports up-navigation as not handled here.
     */
    override fun invoke() = false
}
