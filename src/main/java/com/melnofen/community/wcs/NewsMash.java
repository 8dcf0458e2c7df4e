/*
 * Adds nothing to PLActivity; shows no layout and only inherits alert clearing.
 */
package com.melnofen.community.wcs;

import net.dorrilin.common.PLActivity;

public class NewsMash extends PLActivity {
}
