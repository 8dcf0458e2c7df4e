/*
 * Shows the name and status of one organization, read from the local database on every resume and
 * again on each "ORGS_UPDATED" broadcast while resumed.
 */
package net.dorrilin.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.dorrilin.common.model.Organization;

/**
 * Name and status of the organization in extra "orgID", from the local database.
 */
public class OrganizationInfo extends PLActivity {
    /**
     * True only between onResume and onPause, so other code can tell this screen is in front.
     */
    public static boolean isOnScreen = false;

    private final BroadcastReceiver mOrgsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showOrganization();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before onResume, since showOrganization looks up its text views.
        setContentView(R.layout.organization_info);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnScreen = true;
        ContextCompat.registerReceiver(this, mOrgsUpdatedReceiver, new IntentFilter("ORGS_UPDATED"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        showOrganization();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isOnScreen = false;
        unregisterReceiver(mOrgsUpdatedReceiver);
    }

    private void showOrganization() {
        // Absent when the organizations download failed.
        Organization org = Organization.get(getIntent().getIntExtra("orgID", 0));
        if (org == null)
            return;
        ((TextView) findViewById(R.id.org_name)).setText(org.getName());
        ((TextView) findViewById(R.id.org_status)).setText(org.getStatus());
    }
}
