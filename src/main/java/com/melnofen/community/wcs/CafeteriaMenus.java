/*
 * A screen activity declaring no members beyond those of PLActivity.
 */
package com.melnofen.community.wcs;

import net.dorrilin.common.PLActivity;

public class CafeteriaMenus extends PLActivity {
}
