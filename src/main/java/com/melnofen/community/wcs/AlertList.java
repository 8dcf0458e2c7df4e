/*
 * Lists the stored alerts of the type named by the intent extra "alertType", newest first, each as
 * its body above its formatted time, in a ListView built in code.
 */
package com.melnofen.community.wcs;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The stored alerts of extra "alertType", newest first.
 */
public class AlertList extends PLActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> alerts = new ArrayList<>();
        // No active filter is applied, so alerts whose notification was swiped away still appear
        // here.
        try (Cursor c = DatabaseUtil.getDatabase().query("active_notifications", new String[]{"alert_body", "time"},
                "alert_type = ?", new String[]{getIntent().getStringExtra("alertType")}, null, null, "time DESC")) {
            while (c.moveToNext())
                alerts.add(c.getString(0) + "\n" + DateFormat.getDateTimeInstance().format(new Date(c.getLong(1))));
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, alerts));
        setContentView(list);
    }
}
