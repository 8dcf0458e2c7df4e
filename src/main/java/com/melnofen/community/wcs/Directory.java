/*
 * Shows the names of the organizations in the directory whose id comes in the intent extra
 * "extraID". The list reloads from the database on every resume, and again on each "ORGS_UPDATED"
 * broadcast while the screen is in front. A tap looks up the tapped position in mOrgs and opens
 * OrganizationInfo with that organization's id.
 */
package com.melnofen.community.wcs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.model.Organization;

import java.util.ArrayList;
import java.util.List;

/**
 * The organizations of the directory in extra "extraID"; a tap opens OrganizationInfo.
 */
public class Directory extends PLActivity {
    /**
     * True only between onResume and onPause, so other code can see whether this screen is
     * showing.
     */
    public static boolean isOnScreen = false;

    private ListView mList;
    private List<Organization> mOrgs;

    private final BroadcastReceiver mOrgsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadOrganizations();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mList = new ListView(this);
        // The adapter's names are built from mOrgs in the same order, so position indexes mOrgs
        // directly.
        mList.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, OrganizationInfo.class).putExtra("orgID", mOrgs.get(position).getId())));
        setContentView(mList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnScreen = true;
        // Registered only while resumed and removed in onPause; not exported, so only this app's
        // broadcasts reach it.
        ContextCompat.registerReceiver(this, mOrgsUpdatedReceiver, new IntentFilter("ORGS_UPDATED"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        loadOrganizations();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isOnScreen = false;
        unregisterReceiver(mOrgsUpdatedReceiver);
    }

    private void loadOrganizations() {
        mOrgs = Organization.getForDirectory(getIntent().getIntExtra("extraID", 0));
        List<String> names = new ArrayList<>();
        for (Organization org : mOrgs)
            names.add(org.getName());
        mList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }
}
