/*
 * An activity that adds nothing to the PLActivity it extends.
 */
package com.melnofen.community.wcs;

import net.dorrilin.common.PLActivity;

public class BusinessTypes extends PLActivity {
}
