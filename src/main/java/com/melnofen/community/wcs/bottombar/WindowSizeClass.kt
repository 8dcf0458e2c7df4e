package com.melnofen.community.wcs.bottombar

/**
 * The window size classes.
 */
enum class WindowSizeClass {
    /**
     * Declared narrowest to widest; reordering changes ordinal values.
     */
    COMPACT,
    MEDIUM,
    EXPANDED
 }
