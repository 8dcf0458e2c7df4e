/*
 * Shows the inbox as a list of subject and sender lines, refilled from the local database whenever
 * it resumes or a "BROADCAST_INBOX_CHANGED" broadcast arrives while resumed. loadMessages first
 * shows what is stored. When a server response arrives, it stores each message and shows the list
 * again, so the list is always drawn from the database. A tap maps the list position to mMessages
 * and opens MessageViewPager at that message's id.
 */
package com.melnofen.community.wcs.bottombar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.melnofen.community.wcs.Api
import com.melnofen.community.wcs.CommunityDataUtil
import com.melnofen.community.wcs.MessageViewPager
import com.melnofen.community.wcs.R

import net.dorrilin.common.PLLog
import net.dorrilin.common.PLUtil

import org.json.JSONObject

/**
 * The inbox: stored messages, newest first, refreshed from the server on each load. A tap opens the message.
 */
class NotificationsFragment : Fragment() {
    companion object {
        @JvmField var isOnScreen = false
    }

    private lateinit var mList: ListView
    private var mMessages: List<JSONObject> = emptyList()

    private val mInboxChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = loadMessages()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_notifications, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mList = view.findViewById(R.id.notifications_list)
        // showMessages sets mMessages and the adapter together, so position indexes the list that
        // is shown.
        mList.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(requireContext(), MessageViewPager::class.java).putExtra("id", mMessages[position].optInt("id")))
        }
    }

    override fun onResume() {
        super.onResume()
        isOnScreen = true
        ContextCompat.registerReceiver(requireContext(), mInboxChangedReceiver,
            IntentFilter("BROADCAST_INBOX_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED)
        loadMessages()
    }

    override fun onPause() {
        super.onPause()
        isOnScreen = false
        // Must use the same context it was registered with in onResume.
        requireContext().unregisterReceiver(mInboxChangedReceiver)
    }

    // Shows what is stored, then stores and shows what the server holds.
    private fun loadMessages() {
        showMessages()
        if (PLUtil.isNetworkOn())
            Api.InboxMessagesGet({ messages ->
                for (i in 0 until messages.length()) CommunityDataUtil.insertInboxMessage(messages.getJSONObject(i))
                // The response can arrive after the view is destroyed, and showMessages would then
                // touch a torn-down list and context.
                if (view != null) showMessages()
            }, { error -> PLLog.warn("NotificationsFragment", "Inbox refresh failed: $error") })
    }

    private fun showMessages() {
        mMessages = CommunityDataUtil.getInboxMessages()
        mList.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
            mMessages.map { it.optString("subject") + "\n" + it.optString("sender") })
    }
}
