/*
 * Feeds synthetic push messages to the app's messaging service and checks what follows:
 * notifications, broadcasts, stored data, device registration, and the screens that notification
 * taps open. Each test gets a local backend server on a free port serving a temporary folder. It
 * also gets a logged-in account 7 with a push token, two inbox messages, one closed organization
 * in directory 9, and a freshly created service. Messages are handled on a worker thread while the
 * main looper keeps running, so work the service posts back to the main thread can complete.
 * Registration bodies are read back from devices/register in the same folder.
 */
package com.melnofen.community.wcs.services;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.google.firebase.messaging.RemoteMessage;
import com.melnofen.community.wcs.*;
import com.melnofen.community.wcs.R;
import com.melnofen.community.wcs.bottombar.BottomBarActivity;
import com.melnofen.community.wcs.bottombar.NotificationsFragment;

import net.dorrilin.common.*;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.model.Organization;

import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    BackendServer server;
    FirebaseMessageServiceCommunity svc;
    ShadowNotificationManager nm;

    @Before public void setUp() throws Exception {
        // The static on-screen flags are cleared so each test starts with none of these screens
        // counted as shown.
        OrganizationInfo.isOnScreen = Directory.isOnScreen = NotificationsFragment.isOnScreen = false;
        server = new BackendServer(tmp.getRoot().toPath(), 0);
        SettingsManager.setString(Setting.ServerUrl, server.url());
        SettingsManager.setString(Setting.PushToken, "tok");
        SettingsManager.setBoolean(Setting.LoggedIn, true);
        SettingsManager.setInt(Setting.AccountID, 7);
        // Sent times 5 and 6 make S6 the newer message.
        file("inbox/5", "{id:5,subject:'S5',sent:5}");
        file("inbox/6", "{id:6,subject:'S6',sent:6}");
        file("organizations", "[{id:3,directoryID:9,name:'North',status:'Closed'}]");
        svc = Robolectric.buildService(FirebaseMessageServiceCommunity.class).create().get();
        // The shadow records posted notifications by tag and id, which note() and size checks
        // read.
        nm = shadowOf(PLApplication.getNotificationManager());
    }

    @After public void tearDown() {
        server.close();
        // Closing the database and clearing the static helper makes the next test open a fresh
        // database.
        DatabaseUtil.getDatabase().close();
        ReflectionHelpers.setStaticField(DatabaseUtil.class, "sHelper", null);
    }

    void file(String path, String text) throws Exception {
        Path p = tmp.getRoot().toPath().resolve(path);
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    /**
     * Returns empty text while nothing has been posted, so checks on the body fail until the
     * registration file exists.
     */
    String posted() {
        try {
            return Files.readString(tmp.getRoot().toPath().resolve("devices/register"));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Pumps the main looper for up to 500 rounds of 10 ms, about five seconds. It then runs one
     * final idle and fails the test if the condition still does not hold.
     */
    void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * The work runs on a new thread while the main looper keeps being idled, so a worker that
     * waits on main-thread results cannot stall. f.get() rethrows any worker failure into the
     * test.
     */
    void onWorker(Runnable r) throws Exception {
        Future<?> f = Executors.newSingleThreadExecutor().submit(r);
        until(f::isDone);
        f.get();
    }

    /**
     * Arguments are key and value pairs, so an odd count fails when the missing value is read.
     */
    void push(String... kv) throws Exception {
        RemoteMessage.Builder b = new RemoteMessage.Builder("x");
        for (int i = 0; i < kv.length; i += 2)
            b.addData(kv[i], kv[i + 1]);
        RemoteMessage m = b.build();
        onWorker(() -> svc.onMessageReceived(m));
    }

    void alert(String body) throws Exception {
        push("alertType", "EmergencyAlert", "accountID", "7", "alertBody", body);
    }

    /**
     * Notifications are looked up by tag, which is the alert type, and by numeric id.
     */
    Notification note(String type, int id) {
        return nm.getNotification(type, id);
    }

    static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    static String lines(Notification n) {
        return String.join(",", n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }

    <T extends Activity> ActivityController<T> start(Notification n, Class<T> c) {
        // The tap intent can hold several intents, and the last one is the screen on top. Its
        // class is asserted before the activity is built from it.
        Intent[] saved = shadowOf(n.contentIntent).getSavedIntents();
        Intent target = saved[saved.length - 1];
        assertEquals(c.getName(), target.getComponent().getClassName());
        return Robolectric.buildActivity(c, target).setup();
    }

    <T extends Activity> T open(Notification n, Class<T> c) {
        return start(n, c).get();
    }

    /**
     * Returns the first child of the content frame, which the directory and alert tests cast to a
     * ListView.
     */
    static View root(Activity a) {
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Matches any broadcast with the action sent at any time in the test, not only the latest one.
     */
    boolean sent(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> action.equals(i.getAction()));
    }

    /**
     * The registration body must carry the new token, account 7 and the stored triggers.
     */
    @Test public void newTokenRegistersAlertTriggers() throws Exception {
        SettingsManager.setString(Setting.AlertTriggers, "['EmergencyAlert']");
        onWorker(() -> svc.onNewToken("new"));
        // The default true means a missing flag still counts as not done, so the wait ends only
        // once the flag has been stored as false.
        until(() -> !SettingsManager.getBoolean(Setting.AlertTriggersNeedUpdating, true));
        JSONObject body = new JSONObject(posted());
        assertEquals("new", body.getString("token"));
        assertEquals(7, body.getInt("accountID"));
        assertEquals("EmergencyAlert", body.getJSONArray("alertTriggers").get(0));
    }

    @Test public void newMessages() throws Exception {
        // Each new message uses the same notification id, 1000. The second replaces the first with
        // a count and lines listed newest first.
        push("alertType", "NewMessage", "accountID", "7", "alertBody", "Hi", "messageID", "5");
        Notification one = note("NewMessage", 1000);
        assertEquals("Hi", text(one, Notification.EXTRA_TEXT));
        push("alertType", "NewMessage", "accountID", "7", "alertBody", "Yo", "messageID", "6");
        Notification n = note("NewMessage", 1000);
        assertEquals("2 new messages", text(n, Notification.EXTRA_TEXT));
        assertEquals("Yo,Hi", lines(n));
        assertEquals(2, CommunityDataUtil.getInboxMessages().size());
        // The first notification's tap opens the pager on message 5, while the summary tap opens
        // the launcher's inbox list.
        MessageViewPager pager = open(one, MessageViewPager.class);
        assertEquals("S5", ((TextView) pager.findViewById(R.id.message_subject)).getText().toString());
        ListView inbox = open(n, BottomBarActivity.class).findViewById(R.id.notifications_list);

        // With the inbox now on screen, a third message sends the inbox-changed broadcast and
        // leaves the notification at its two-message text. The open list then reloads to three
        // items with S7 first.
        file("inbox/7", "{id:7,subject:'S7',sent:7}");
        push("alertType", "NewMessage", "accountID", "7", "alertBody", "Hey", "messageID", "7");
        assertTrue(sent("BROADCAST_INBOX_CHANGED"));
        assertEquals("2 new messages", text(note("NewMessage", 1000), Notification.EXTRA_TEXT));
        until(() -> inbox.getCount() == 3);
        assertTrue(inbox.getItemAtPosition(0).toString().startsWith("S7\n"));
    }

    @Test public void orgStatusChange() throws Exception {
        // A push with an organization id refreshes that organization and posts id 1001 with a tap
        // into its info screen. The directory-id push replaces it with a tap into directory 9's
        // list.
        push("alertType", "OrgStatusChange", "alertBody", "North closed", "orgID", "3");
        assertEquals("Closed", Organization.get(3).getStatus());
        Notification one = note("OrgStatusChange", 1001);
        push("alertType", "OrgStatusChange", "alertBody", "Dir", "directoryID", "9");
        ListView dir = (ListView) root(open(note("OrgStatusChange", 1001), Directory.class));
        assertEquals("North", dir.getItemAtPosition(0));
        OrganizationInfo info = open(one, OrganizationInfo.class);
        assertEquals("Closed", ((TextView) info.findViewById(R.id.org_status)).getText().toString());
        // With the info screen shown, the status push broadcasts ORGS_UPDATED and leaves the Dir
        // notification in place. Idling lets the screen show the new status.
        file("organizations", "[{id:3,directoryID:9,name:'North',status:'Open'}]");
        push("alertType", "OrgStatusChange", "alertBody", "North open", "orgID", "3");
        assertTrue(sent("ORGS_UPDATED"));
        assertEquals("Dir", text(note("OrgStatusChange", 1001), Notification.EXTRA_TEXT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Open", ((TextView) info.findViewById(R.id.org_status)).getText().toString());
    }

    @Test public void reachNotification() throws Exception {
        // The messageID becomes the notification id, so these three messages post ids 77, 78 and
        // 79.
        push("alertType", "ReachNotification", "alertBody", "A", "orgName", "Org", "channelName", "Ch",
                "userName", "Ann", "badgeCount", "4", "messageID", "77", "redirectUrl", "/reach/77");
        push("alertType", "ReachNotification", "alertBody", "B", "orgName", "Org", "userName", "Ann",
                "badgeCount", "5", "messageID", "78");
        push("alertType", "ReachNotification", "alertBody", "C", "orgName", "Org", "channelName", "Ch",
                "badgeCount", "6", "messageID", "79");
        // Title and text pairs for ids 77 to 79 cover three cases: channel with user, user without
        // channel, and channel without user. The last case drops the channel from the title.
        String[] expected = {"Org | Ch", "@Ann: A", "Org | @Ann", "B", "Org", "C"};
        for (int i = 0; i < 3; i++) {
            Notification n = note("ReachNotification", 77 + i);
            assertEquals(expected[2 * i], text(n, Notification.EXTRA_TITLE));
            assertEquals(expected[2 * i + 1], text(n, Notification.EXTRA_TEXT));
        }
        // The badge count holds the value from the last message received.
        assertEquals(6, SettingsManager.getInt(Setting.ReachBadgeCount, 0));
        assertTrue(sent("BROADCAST_COMMUNITY_REACH_UPDATED"));
        ActivityController<ReachParentActivity> reach = start(note("ReachNotification", 77), ReachParentActivity.class);
        WebView web = (WebView) ((WebViewFragment) reach.get().getSupportFragmentManager().findFragmentById(android.R.id.content)).getFragmentView();
        // The tap loads the redirect path against the server URL.
        assertEquals(server.url() + "reach/77", shadowOf(web).getLastLoadedUrl());
        // While the reach screen is resumed, a new message reloads the earlier URL over the blank
        // page. After the pause, the page stays blank.
        for (boolean shown : new boolean[]{true, false}) {
            web.loadUrl("about:blank");
            push("alertType", "ReachNotification", "alertBody", "D", "orgName", "Org", "badgeCount", "7", "messageID", "80");
            assertEquals(shown ? server.url() + "reach/77" : "about:blank", shadowOf(web).getLastLoadedUrl());
            if (shown) reach.pause();
        }
    }

    @Test public void alertsListUntilCleared() throws Exception {
        alert("Fire");
        // Emergency alerts share id 1003, and repeated alerts merge into a count with lines listed
        // newest first.
        Notification n = note("EmergencyAlert", 1003);
        assertEquals("Fire", text(n, Notification.EXTRA_TEXT));
        alert("Flood");
        n = note("EmergencyAlert", 1003);
        assertEquals("2 new alerts", text(n, Notification.EXTRA_TEXT));
        assertEquals("Flood,Fire", lines(n));
        ListView list = (ListView) root(open(n, AlertList.class));
        assertTrue(list.getItemAtPosition(0).toString().startsWith("Flood\n"));
        assertEquals(2, list.getCount());
        // Opening the alert list clears the collected lines, so the next alert starts a fresh
        // list.
        alert("Quake");
        n = note("EmergencyAlert", 1003);
        assertEquals("Quake", lines(n));
        alert("Storm");
        // Firing the delete intent, as a dismissal would, also clears the lines before the next
        // alert.
        note("EmergencyAlert", 1003).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        alert("Snow");
        assertEquals("Snow", lines(note("EmergencyAlert", 1003)));
    }

    @Test public void alertTriggersStayPendingWhileServerIsDown() throws Exception {
        // Flags when any queued request finishes. With the server closed, this is the failed
        // registration.
        boolean[] done = {false};
        PLUtil.getRequestQueue().addRequestFinishedListener(r -> done[0] = true);
        server.close();
        onWorker(() -> svc.onNewToken("new"));
        until(() -> done[0]);
        // The default false means the flag must have been stored as true for the check to pass.
        assertTrue(SettingsManager.getBoolean(Setting.AlertTriggersNeedUpdating, false));
    }

    @Test public void guards() throws Exception {
        // An empty message, an unknown type, a NewMessage without an id and one whose id the
        // server lacks must each post nothing.
        push();
        push("alertType", "Bogus", "accountID", "7", "alertBody", "x");
        push("alertType", "NewMessage", "accountID", "7", "alertBody", "no id");
        push("alertType", "NewMessage", "accountID", "7", "alertBody", "gone", "messageID", "404");
        assertEquals(0, nm.size());
        alert("Fire");
        // A repeated identical alert does not add a second line.
        alert("Fire");
        assertEquals("Fire", lines(note("EmergencyAlert", 1003)));
        // The push for another account, and the one sent after logging out, each trigger a fresh
        // registration post with the token. The notification count afterwards is still one.
        for (String account : new String[]{"8", "7"}) {
            Files.deleteIfExists(tmp.getRoot().toPath().resolve("devices/register"));
            push("alertType", "EmergencyAlert", "accountID", account, "alertBody", account);
            until(() -> posted().contains("tok"));
            SettingsManager.setBoolean(Setting.LoggedIn, false);
        }
        assertEquals(1, nm.size());
    }

    @Test public void upgradeResetsDatabase() throws Exception {
        alert("Fire");
        // Storing a different app version makes the next push reset the database, so the earlier
        // alert drops out of the lines.
        SettingsManager.setString(Setting.AppVersion, "0.9");
        alert("Flood");
        assertEquals("Flood", lines(note("EmergencyAlert", 1003)));
    }
}
