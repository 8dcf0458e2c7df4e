/*
 * Turns each Firebase data push into a posted system notification, or into an in-app broadcast
 * when the matching screen is already showing. A message first has to belong to the logged-in
 * account, carry a usable alert type and not repeat a cached one. It is then stored as an
 * ActiveNotification, and all active notifications of that type are read back so grouped
 * notifications can list every body. A switch per alert type sets the style, priority, channel and
 * click PendingIntent, and a notification with no click intent is dropped. Posting cancels and
 * re-notifies under the alert type's name as tag, so a newer alert replaces the older one in the
 * same slot.
 */
package com.melnofen.community.wcs.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.melnofen.community.wcs.AlertList;
import com.melnofen.community.wcs.Api;
import com.melnofen.community.wcs.CommunityDataUtil;
import com.melnofen.community.wcs.Directory;
import com.melnofen.community.wcs.MessageViewPager;
import com.melnofen.community.wcs.R;
import com.melnofen.community.wcs.ReachParentActivity;
import com.melnofen.community.wcs.bottombar.BottomBarActivity;
import com.melnofen.community.wcs.bottombar.NotificationsFragment;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.NotificationClearedReceiver;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.AlertTrigger;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.reach.ReachUtils;
import net.dorrilin.common.services.FirebaseMessageServiceBase;
import net.dorrilin.common.util.VolleyFuture;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

public class FirebaseMessageServiceCommunity extends FirebaseMessageServiceBase {
    /**
     * A new token is registered with the server, and triggers are flagged as needing an update so
     * they are sent again on the new registration.
     */
    @Override public void onNewToken(String token) {
        super.onNewToken(token);

        SettingsManager.setBoolean(Setting.AlertTriggersNeedUpdating, true);
        Api.GcmTokenRegister(this);
    }

    @Override public void onMessageReceived(final RemoteMessage message) {
        // Only messages whose data map has entries are handled here; an empty data map does
        // nothing.
        if (message.getData().size() > 0) {
            // Runs before any of the database reads or writes further down in this method.
            Data.resetDatabaseOnUpgrade();

            String alertBody;
            AlertTrigger.AlertType alertType;
            Map<String, String> data = message.getData();
            PLLog.debug(TAG, "*** Push Notification Received");
            PLLog.debug(TAG, String.format(Locale.US, "*** Remote Message Data: %s", data.toString()));

            alertBody = data.get("alertBody");
            alertType = AlertTrigger.AlertType.fromString(data.get("alertType"));

            String accountIDStr = data.get("accountID");
            if (accountIDStr != null) {
                // The isLoggedIn check comes first, so the account IDs are compared only for a
                // logged-in user. A non-numeric accountID makes parseInt throw here, and nothing
                // catches it. When accountID is absent the whole check is skipped, the message is
                // treated as the current user's, and accountIDStr stays null.
                if (!PLUtil.isLoggedIn() || Integer.parseInt(accountIDStr) != PLUtil.getMyAccountID()) {
                    /* User is not logged in.
                       Or user is logged in as a different account.
                       Send GcmTokenRegister.
                     */
                    PLLog.debug(TAG, String.format(Locale.US, "*** Received push for person not logged in." +
                            " curAccountID: %s. account from notification: %s", PLUtil.getMyAccountID(), accountIDStr));
                    // The token is registered again and the message is dropped without storing or
                    // posting anything.
                    Api.GcmTokenRegister(this);
                    return;
                }
            }

            if (alertType == AlertTrigger.AlertType.Other) {
                PLLog.debug(TAG, "*** Received notification with no alertType.");
                return;
            }

            // The notification is valid and should be posted.
            // Dedupe to protect against multiple copies of the same notification.
            String clientUID = String.format("%s-%s: %s", accountIDStr, alertType.name(), alertBody);
            // The key joins the account, type and body; for example account "42", type NewMessage
            // and body "Hello" give "42-NewMessage: Hello". Two pushes with the same three values
            // count as one, even if they come from separate server events.
            if (isDuplicateNotification(clientUID)) {
                PLLog.debug(TAG, "*** Received duplicate notification.");
                return;
            }
            // Cache the notification
            cacheNotification(clientUID);

            // The ID comes from the alert type, so all alerts of one type share one notification
            // slot and one PendingIntent request code. The ReachNotification case overrides it
            // later.
            int notificationID = alertType.notificationID();
            final ActiveNotification notification = new ActiveNotification();
            notification.setNotificationID(notificationID);
            notification.setAlertType(alertType.name());
            notification.setAccountID(accountIDStr);
            notification.setAlertBody(alertBody);
            notification.setWhen(DateTime.now(DateTimeZone.UTC));

            // The new row is stored before the query, so the list below includes it and has at
            // least one entry.
            DatabaseUtil.create(notification);
            final List<ActiveNotification> activeNotifications = DatabaseUtil.getActiveNotifications(alertType.name());
            // The list is sorted in descending order of ActiveNotification's natural ordering.
            // That order sets the InboxStyle line order.
            Collections.sort(activeNotifications, Collections.reverseOrder());

            Intent deleteIntent = new Intent(this, NotificationClearedReceiver.class);
            deleteIntent.setAction("net.dorrilin.common.action.NotificationCleared");
            deleteIntent.putExtra("notificationID", notificationID);
            // The request code is the type's notificationID, and FLAG_UPDATE_CURRENT refreshes the
            // extras of any existing intent with that code. The ID is fixed at this point, so a
            // ReachNotification's later ID change does not reach this delete intent.
            PendingIntent pendingIntentDelete = PendingIntent.getBroadcast(this,
                    notificationID, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Build a basic notification for this trigger using the default style and click behavior
            NotificationCompat.Builder notBuilder = getDefaultBuilder(this)
                    .setContentTitle(PLUtil.getOrgName())
                    .setContentText(alertBody)
                    .setDeleteIntent(pendingIntentDelete)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(alertBody))
                    .setTicker(alertBody)
                    .setSmallIcon(R.drawable.ic_mca_fav);
            notBuilder.setChannelId("channelNotificationImportant");

            notBuilder.setLargeIcon(Icon.createWithResource(this, R.drawable.ic_app_logo));

            // The value stays null in three cases: a NewMessage without messageID, and an
            // OrgStatusChange with neither orgID nor directoryID. In those cases the check after
            // the switch returns without posting.
            PendingIntent pendingIntent = null;

            // Each trigger type can have its own unique notification style and click behavior
            switch (alertType) {
                case NewMessage: {
                    notBuilder.setCategory(NotificationCompat.CATEGORY_EMAIL);
                    if (!data.containsKey("messageID")) {
                        // With no messageID nothing is downloaded and no click intent is made, so
                        // the notification is not posted.
                        break;
                    }
                    // If Inbox is on screen, just tell inbox to refresh. No need to post a
                    // notification here.
                    if (NotificationsFragment.isOnScreen) {
                        PLLog.debug(TAG, "*** Inbox is on screen. Sending broadcast instead of posting notification.");
                        Intent messageReceivedIntent = new Intent("BROADCAST_INBOX_CHANGED");
                        messageReceivedIntent.setPackage(PLApplication.getContext().getPackageName());
                        sendBroadcast(messageReceivedIntent);
                        // The ActiveNotification row and the dedupe cache entry written above stay
                        // in place even though nothing is posted.
                        return;
                    }

                    long messageID = Long.parseLong(data.get("messageID"));
                    VolleyFuture<JSONObject> future = new VolleyFuture<>();
                    // The response is read through the future, and a null result means the message
                    // could not be fetched.
                    JSONObject result = Api.InboxMessageGet(messageID, future).getOrNull();
                    // Return if there's no inbox message yet. Avoids posting notification without a message.
                    if (result == null) {
                        PLLog.error(TAG, "*** Message download failed. Not posting notification.");
                        return;
                    }
                    // Insert this message in the local db.
                    CommunityDataUtil.insertInboxMessage(result);

                    // Build the InboxStyle notification for multiple messages.
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    // Each active notification of this type becomes one line of the expanded view,
                    // in the sorted order.
                    for (ActiveNotification activeNotif : activeNotifications) {
                        inboxStyle.addLine(activeNotif.getAlertBody());
                    }

                    // If there are multiple notifications active, use the "multiple messages"
                    // style.
                    if (activeNotifications.size() > 1) {
                        // For example, three active alerts give a summary from
                        // multipleAlertsTickerText(this, 3), and a click opens BottomBarActivity.
                        // With one alert the click opens MessageViewPager at that message's id
                        // instead.
                        String summaryText = alertType.multipleAlertsTickerText(this, activeNotifications.size());
                        notBuilder.setContentText(summaryText).setTicker(summaryText);

                        Intent returnIntent = new Intent(this, BottomBarActivity.class);
                        returnIntent.putExtra("fromNotification", true);
                        returnIntent.putExtra("notificationID", notificationID);
                        // Building the stack with the parent of BottomBarActivity means Back from
                        // the opened screen goes to BottomBarActivity rather than leaving the app.
                        pendingIntent = TaskStackBuilder.create(PLApplication.getContext())
                                .addParentStack(BottomBarActivity.class)
                                .addNextIntentWithParentStack(returnIntent)
                                .getPendingIntent(notificationID, PendingIntent.FLAG_UPDATE_CURRENT |
                                        PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        // Only one message is active. Go to the message itself.
                        Intent returnIntent = new Intent(this, MessageViewPager.class);
                        returnIntent.putExtra("id", (int)messageID);
                        returnIntent.putExtra("fromNotification", true);
                        returnIntent.putExtra("notificationID", notificationID);
                        pendingIntent = TaskStackBuilder.create(PLApplication.getContext())
                                .addParentStack(BottomBarActivity.class)
                                .addNextIntentWithParentStack(returnIntent)
                                .getPendingIntent(notificationID, PendingIntent.FLAG_UPDATE_CURRENT |
                                        PendingIntent.FLAG_IMMUTABLE);
                    }
                    // This replaces the BigTextStyle set on the default builder, so the expanded
                    // view lists every active alert.
                    notBuilder.setStyle(inboxStyle);
                    break;
                }
                case OrgStatusChange:
                    notBuilder.setCategory(NotificationCompat.CATEGORY_STATUS);
                    // Make this notification heads-up.
                    notBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    notBuilder.setChannelId("channelNotificationImportant");

                    // In case there's an updated set of directory or organization records, fetch
                    // them from the server.
                    Organization.fetchAllFromServer();

                    // Show directory or org intent
                    Intent returnIntent = null;

                    // If the directory or organization screen is open, tell it to refresh instead
                    if (Directory.isOnScreen || OrganizationInfo.isOnScreen) {
                        PLLog.debug(TAG, "*** Directory or Org Info is on screen. Sending broadcast instead of posting notification.");
                        Intent schoolsUpdatedIntent = new Intent("ORGS_UPDATED");
                        schoolsUpdatedIntent.setPackage(PLApplication.getContext().getPackageName());
                        sendBroadcast(schoolsUpdatedIntent);
                        // The screen showing is told to refresh, and nothing is posted.
                        return;
                    }

                    // The most specific notification is tied to the orgID.
                    // If it's not present, use the directoryID instead.
                    if (data.containsKey("orgID")) {
                        returnIntent = new Intent(this, OrganizationInfo.class);
                        returnIntent.putExtra("orgID", Integer.parseInt(data.get("orgID")));
                    } else if (data.containsKey("directoryID")) {
                        returnIntent = new Intent(this, Directory.class);
                        returnIntent.putExtra("extraID", Integer.parseInt(data.get("directoryID")));
                    }

                    // Indicate that the activity is being resumed via a notification.
                    if (returnIntent != null) {
                        returnIntent.putExtra("fromNotification", true);
                        returnIntent.putExtra("notificationID", notificationID);
                        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request
                        // code before a new one is made. Other cases use FLAG_UPDATE_CURRENT,
                        // which updates the existing one instead.
                        pendingIntent = TaskStackBuilder.create(PLApplication.getContext()).
                                addParentStack(BottomBarActivity.class).
                                addNextIntentWithParentStack(returnIntent).
                                getPendingIntent(notificationID, PendingIntent.FLAG_CANCEL_CURRENT |
                                        PendingIntent.FLAG_IMMUTABLE);
                    }
                    break;
                case ReachNotification:
                    notBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                    notBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

                    String orgName = data.get("orgName");
                    String userChannelName = data.get("channelName");
                    String userName = data.get("userName");

                    // Scenarios being handled:
                    // All three valid: title "OrgName | ChannelName", text "@UserName: message"
                    // OrgName and UserName valid: title "OrgName | @UserName", text message
                    // Otherwise: title OrgName, text message
                    if (PLUtil.validateString(orgName) && PLUtil.validateString(userChannelName) &&
                        PLUtil.validateString(userName)) {
                        notBuilder.setContentTitle(orgName + " | " + userChannelName);
                        String msgTxt = String.format("@%s: %s", userName, alertBody);
                        notBuilder.setContentText(msgTxt);
                        notBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msgTxt));
                        notBuilder.setTicker(msgTxt);
                    } else if (PLUtil.validateString(orgName) && PLUtil.validateString(userName)) {
                        notBuilder.setContentTitle(orgName + " | @" + userName);
                        notBuilder.setContentText(alertBody);
                    } else {
                        notBuilder.setContentTitle(orgName);
                        notBuilder.setContentText(alertBody);
                    }
                    notBuilder.setChannelId("channelNotificationImportant");
                    // badgeCount must be present and numeric; parseInt throws on null or on any
                    // other text.
                    int newBadgeCount = Integer.parseInt(data.get("badgeCount"));
                    // The badge count is stored and Reach views are told to refresh before the
                    // notification is built. This happens even if the later messageID parse
                    // throws.
                    PLUtil.setReachBadgeCount(newBadgeCount);

                    // Tell Reach views to refresh
                    Intent broadcastReachUpdated = new Intent("BROADCAST_COMMUNITY_REACH_UPDATED");
                    broadcastReachUpdated.setPackage(PLApplication.getContext().getPackageName());
                    sendBroadcast(broadcastReachUpdated);

                    // Intent to launch Reach when notification click is performed.
                    // The message ID is also used as the notification ID.
                    notificationID = Integer.parseInt(data.get("messageID"));

                    final Intent twoWayCommsIntent = new Intent(this, ReachParentActivity.class);
                    twoWayCommsIntent.putExtra("id", notificationID);
                    twoWayCommsIntent.putExtra("title", "Reach");
                    // String.valueOf turns a null URL into the text "null" rather than passing
                    // null as the extra.
                    String webUrl = String.valueOf(ReachUtils.getTwoWayCommsWebUrl(data.get("redirectUrl")));
                    twoWayCommsIntent.putExtra("url",webUrl);
                    twoWayCommsIntent.putExtra("notificationID", notificationID);
                    twoWayCommsIntent.putExtra("fromNotification", true);
                    PLLog.debug(TAG, "AlertID=>" + notificationID);

                    pendingIntent = TaskStackBuilder.create(PLApplication.getContext()).
                            addParentStack(BottomBarActivity.class).
                            addNextIntentWithParentStack(twoWayCommsIntent).
                            getPendingIntent(notificationID, PendingIntent.FLAG_UPDATE_CURRENT |
                                    PendingIntent.FLAG_IMMUTABLE);

                    break;
                default:
                    // If Inbox is on screen, just tell inbox to refresh. No need to post a
                    // notification here.
                    if (NotificationsFragment.isOnScreen) {
                        PLLog.debug(TAG, "*** Inbox is on screen. Sending broadcast instead of posting notification.");
                        Intent messageReceivedIntent = new Intent("BROADCAST_INBOX_CHANGED");
                        messageReceivedIntent.setPackage(PLApplication.getContext().getPackageName());
                        sendBroadcast(messageReceivedIntent);
                        return;
                    }

                    notBuilder.setCategory(NotificationCompat.CATEGORY_STATUS);
                    // Make this notification heads-up.
                    notBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    notBuilder.setChannelId("channelNotificationImportant");

                    // Build the InboxStyle notification listing all active alerts of this type.
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    for (ActiveNotification activeNotif : activeNotifications) {
                        inboxStyle.addLine(activeNotif.getAlertBody());
                    }

                    // If there are multiple notifications active, change the body text to
                    // the summary text.
                    if (activeNotifications.size() > 1) {
                        String summaryText = alertType.multipleAlertsTickerText(this, activeNotifications.size());
                        notBuilder.setContentText(summaryText).setTicker(summaryText);
                    }
                    notBuilder.setStyle(inboxStyle);

                    // Open the alert list activity for this alert type
                    Intent backIntent = new Intent(this, AlertList.class);
                    backIntent.putExtra("alertType", alertType.name());
                    backIntent.putExtra("fromNotification", true);
                    backIntent.putExtra("notificationID", notificationID);
                    pendingIntent = TaskStackBuilder.create(PLApplication.getContext())
                            .addParentStack(BottomBarActivity.class)
                            .addNextIntentWithParentStack(backIntent)
                            .getPendingIntent(notificationID, PendingIntent.FLAG_CANCEL_CURRENT |
                                    PendingIntent.FLAG_IMMUTABLE);
                    break;
            }

            // All notification types involve being clicked to present an intent.
            if (pendingIntent != null) {
                notBuilder.setContentIntent(pendingIntent);
            } else {
                PLLog.warn(TAG, "*** No contentIntent. Notification not posted.");
                return;
            }

            Notification postedNotification = notBuilder.build();
            PLLog.debug(TAG, String.format(Locale.US, "*** Posting notification. Type: %s. ID: %d. %s", alertType, notificationID, postedNotification));
            NotificationManager nm = PLApplication.getNotificationManager();
            // Cancelling first with the same tag and ID removes the shown notification, so notify
            // posts a new one instead of updating it in place.
            nm.cancel(alertType.name(), notificationID);
            nm.notify(alertType.name(), notificationID, postedNotification);
        }
    }
}
