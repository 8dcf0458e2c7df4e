/*
 * Checks the launcher and inbox flow against a local backend server that listens on a free port.
 * Three inbox messages are stored before each test. The launcher must list them newest first, open
 * the tapped one in a pager, pick up a fourth message after an inbox-changed broadcast, and report
 * window size classes across a configuration change. Each test points the ServerUrl setting at its
 * own server before starting activities. Other tests start every activity in the feature key map
 * and check several small helpers.
 */
package com.melnofen.community.wcs

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import backend.BackendServer
import com.melnofen.community.wcs.bottombar.*
import com.melnofen.community.wcs.bottombar.WindowSizeClass.*
import net.dorrilin.audioplayer.WaveformSeekBar
import net.dorrilin.common.DatabaseUtil
import net.dorrilin.common.Setting
import net.dorrilin.common.SettingsManager
import net.dorrilin.rewrite.ui.SuperintendentActivity
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class MainScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The sent time is id times 1000, so ordering by time follows the id. Subject s is what the
     * inbox list shows first.
     */
    private fun store(id: Int, s: String) = CommunityDataUtil.insertInboxMessage(JSONObject()
        .put("id", id).put("subject", s).put("sender", "x").put("body", "b").put("sent", id * 1000L))

    /**
     * Keeps the text before the first newline of each adapter item, which the assertions compare
     * with the stored subjects.
     */
    private fun inbox(a: Activity) = a.findViewById<ListView>(R.id.notifications_list).adapter.let { l ->
        (0 until l.count).map { l.getItem(it).toString().substringBefore("\n") } }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The reset empties the database so each test sees exactly these three messages. They are
     * inserted as 2, 1, 3 so that the expected c, b, a order can only come from sorting by sent
     * time.
     */
    @Before fun setUp() { DatabaseUtil.reset(); store(2, "b"); store(1, "a"); store(3, "c") }

    /**
     * Port 0 lets the server pick a free port, and url() then reports the address to store in the
     * setting.
     */
    @Test fun inboxOnLauncher() = BackendServer(tmp.root.toPath(), 0).use { server ->
        SettingsManager.setString(Setting.ServerUrl, server.url())
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(BottomBarActivity::class.java.name, intent.component!!.className)
        val c = Robolectric.buildActivity(BottomBarActivity::class.java, intent).setup()
        val a = c.get()
        assertEquals(listOf("c", "b", "a"), inbox(a))
        assertTrue(NotificationsFragment.isOnScreen)
        assertEquals(listOf(COMPACT, MEDIUM), listOf(a.widthWindowSizeClass, a.heightWindowSizeClass))

        val list = a.findViewById<ListView>(R.id.notifications_list)
        // Position 1 is message b once sorted, so the pager must open at index 1.
        list.performItemClick(null, 1, 0)
        val open = shadowOf(a).nextStartedActivity
        assertEquals(MessageViewPager::class.java.name, open.component!!.className)
        val p = Robolectric.buildActivity(MessageViewPager::class.java, open).setup().get()
        val pager = p.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewPager2
        assertEquals(1, pager.currentItem)
        // Pages 2 and 0 must show a and c, read from "cba" by index. Jumping without smooth
        // scrolling and then idling binds the view holder for that position.
        for (i in listOf(2, 0)) {
            pager.setCurrentItem(i, false)
            idle()
            val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(i)!!.itemView
            assertEquals("cba"[i].toString(), page.findViewById<TextView>(R.id.message_subject).text)
        }

        // Writes message 4 into the server's data folder. The broadcast makes the open inbox
        // reload, and the loop polls for up to 201 rounds of 10 ms until four items appear.
        tmp.newFolder("inbox").resolve("4").writeText("{id:4,subject:'d',sent:4000}")
        app.sendBroadcast(Intent("BROADCAST_INBOX_CHANGED").setPackage(app.packageName))
        for (i in 0..200) if (inbox(a).size < 4) { idle(); Thread.sleep(10) }
        assertEquals(listOf("d", "c", "b", "a"), inbox(a))

        // 700 dp wide by 400 dp high gives MEDIUM width and COMPACT height. assertSame shows the
        // activity handles the change in place instead of being recreated.
        RuntimeEnvironment.setQualifiers("w700dp-h400dp")
        c.configurationChange()
        assertSame(a, c.get())
        assertEquals(listOf(MEDIUM, COMPACT), listOf(a.widthWindowSizeClass, a.heightWindowSizeClass))
        c.pause()
        assertFalse(NotificationsFragment.isOnScreen)
    }

    @Test fun everyFeatureKeyOpens() {
        BackendServer(tmp.root.toPath(), 0).use { server ->
            SettingsManager.setString(Setting.ServerUrl, server.url())
            val map = ActivityClassMap()
            assertEquals(SuperintendentActivity::class.java, map["SUPERCORNER"])
            assertEquals(StreamActivity::class.java, map["STREAM"])
            assertEquals(CafeteriaMenus::class.java, map["CAFETERIA"])
            for (cls in map.values) {
                // Throws if the class has no activity entry in the manifest, so every mapped class
                // is shown to be declared.
                app.packageManager.getActivityInfo(ComponentName(app, cls), 0)
                val a = Robolectric.buildActivity(cls.asSubclass(Activity::class.java)).setup().get()
                idle()
                if (cls == Inbox::class.java) assertEquals(listOf("c", "b", "a"), inbox(a))
            }
        }
    }

    @Test fun smallPieces() {
        // The set is compared exactly and case-sensitively, so a lower-case type is not a member.
        assertEquals(setOf("DISTRICT", "HIGH", "MIDDLE", "ELEMENTARY"), WizardOrgTypes())
        assertFalse(WizardOrgTypes().contains("high"))
        // The listener returns whatever its handler returns: false with NavigateUpDefault and true
        // with the lambda.
        assertFalse(NavigateUpListener(NavigateUpDefault).onNavigateUp())
        assertTrue(NavigateUpListener { true }.onNavigateUp())
        val bar = WaveformSeekBar(app)
        bar.progress = 30f
        // A reported change to 80 leaves the bar at 30, so the listener does not write progress
        // back into the bar.
        BottomBarWaveSeekbarListener().onProgressChanged(bar, 80f, true)
        assertEquals(30f, bar.progress)
    }
}
