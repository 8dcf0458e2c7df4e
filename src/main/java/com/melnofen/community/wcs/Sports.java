/*
 * Inherits PLActivity unchanged: no layout, only clearing alerts when opened from a notification.
 */
package com.melnofen.community.wcs;

import net.dorrilin.common.PLActivity;

public class Sports extends PLActivity {
}
