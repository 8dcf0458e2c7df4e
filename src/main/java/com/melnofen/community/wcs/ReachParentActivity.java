package com.melnofen.community.wcs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import net.dorrilin.common.PDFViewer;
import net.dorrilin.common.WebViewFragment;

// The reach web page: hosted the same way as PDFViewer (extras url, title). While shown, a reach
// push (BROADCAST_COMMUNITY_REACH_UPDATED) reloads the page.
public class ReachParentActivity extends PDFViewer {

    private final BroadcastReceiver mReachUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((WebViewFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).reload();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        ContextCompat.registerReceiver(this, mReachUpdatedReceiver, new IntentFilter("BROADCAST_COMMUNITY_REACH_UPDATED"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReachUpdatedReceiver);
    }
}
