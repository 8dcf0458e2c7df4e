/*
 * An activity whose behaviour comes entirely from its PLActivity superclass.
 */
package com.melnofen.community.wcs;

import net.dorrilin.common.PLActivity;

public class Calendar extends PLActivity {
}
