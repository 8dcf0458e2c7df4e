/*
 * Hosts a NotificationsFragment as the whole activity content.
 */
package com.melnofen.community.wcs;

import android.os.Bundle;

import com.melnofen.community.wcs.bottombar.NotificationsFragment;

import net.dorrilin.common.PLActivity;

public class Inbox extends PLActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new NotificationsFragment()).commit();
    }
}
