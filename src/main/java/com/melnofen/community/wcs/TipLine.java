/*
 * Bare screen; PLActivity clears its notification's active alerts once on create.
 */
package com.melnofen.community.wcs;

import net.dorrilin.common.PLActivity;

public class TipLine extends PLActivity {
}
