/*
 * Empty screen with no layout; it runs only PLActivity's inherited notification-clearing onCreate.
 */
package com.melnofen.community.wcs;

import net.dorrilin.common.PLActivity;

public class Flyers extends PLActivity {
}
