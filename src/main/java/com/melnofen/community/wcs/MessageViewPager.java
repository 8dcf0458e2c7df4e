/*
 * Opens a horizontal pager over the inbox messages stored at creation time, one page per message
 * showing subject, sender and body. It then jumps to the message whose id arrives in the intent
 * extra "id". The list is read once in onCreate, so messages stored later are not paged until the
 * activity is created again.
 */
package com.melnofen.community.wcs;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import net.dorrilin.common.PLActivity;

import org.json.JSONObject;

import java.util.List;

/**
 * Pages through the stored inbox messages, opened at the message of extra "id".
 */
public class MessageViewPager extends PLActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<JSONObject> messages = CommunityDataUtil.getInboxMessages();
        ViewPager2 pager = new ViewPager2(this);
        pager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // ViewHolder is abstract, hence the empty anonymous subclass; the text views are
                // looked up again on every bind.
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.message_page, parent, false)) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                JSONObject message = messages.get(position);
                View page = holder.itemView;
                ((TextView) page.findViewById(R.id.message_subject)).setText(message.optString("subject"));
                ((TextView) page.findViewById(R.id.message_sender)).setText(message.optString("sender"));
                ((TextView) page.findViewById(R.id.message_body)).setText(message.optString("body"));
            }

            @Override
            public int getItemCount() {
                return messages.size();
            }
        });
        setContentView(pager);

        // With no extra the id is -1, and if no message matches, the pager stays on the first
        // page.
        int id = getIntent().getIntExtra("id", -1);
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).optInt("id") == id)
                pager.setCurrentItem(i, false);
        }
    }
}
