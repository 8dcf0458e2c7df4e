/*
 * Robolectric tests that run SuperintendentActivity against a local BackendServer whose data
 * folder is a temporary directory. setUp starts the server, points the ServerUrl setting at it and
 * writes two PNGs and a news list. Each test then stores the superintendent JSON, starts the
 * activity with start, and polls with until while idling the main looper. The helpers read views,
 * the current navigation tab and its arguments, and intents the activity started; tearDown stops
 * the server.
 */
package net.dorrilin.rewrite

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import backend.BackendServer
import com.melnofen.community.wcs.R
import net.dorrilin.common.Setting
import net.dorrilin.common.SettingsManager
import net.dorrilin.rewrite.ui.GalleryDetailActivity
import net.dorrilin.rewrite.ui.SuperintendentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SuperintendentTest {
    /**
     * The server's data folder: a file written here at path P is answered for a GET of the server
     * URL plus P.
     */
    @get:Rule val tmp = TemporaryFolder()
    lateinit var server: BackendServer
    lateinit var u: String
    lateinit var a: SuperintendentActivity
    /**
     * Sixty repeats make the bio long enough to be cut short with "View more" in bioSections.
     */
    val bio = "Many words here. ".repeat(60)
    /**
     * A getter rather than a stored value, because u is lateinit and only set in setUp. The
     * picture URLs use c.png and p.png, so a loaded picture's width tells which file it came from.
     */
    val full get() = """{"plainText":"$bio","coverImage":"${u}c.png","profileImage":"${u}p.png",
        "personalDetailName":"Ann","personalDetailTitle":"Chief","messageFromSuperintendent":"Hi","twitterURL":"t.co/x",
        "highlightMedia":[{"image":"${u}c.png","title":"H1"},{"title":"H2","url":"l.org","type":"link"}],
        "isBioEnabled":true,"isUpdatesEnabled":true,"isGalleryEnabled":true,"galleryImages":["${u}c.png"]}"""

    @Before fun setUp() {
        server = BackendServer(tmp.root.toPath(), 0)
        u = server.url()
        SettingsManager.setString(Setting.ServerUrl, u)
        // c.png is 4 px wide and p.png 6 px, so px can check which picture a view shows.
        for ((n, s) in listOf("c" to 4, "p" to 6)) tmp.newFile("$n.png").outputStream()
            .use { Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        tmp.newFolder("news")
        // The news tab is opened with "mash" 3, and this file is what a GET of news/3 answers.
        File(tmp.root, "news/3").writeText("""[{"title":"Vote"}]""")
    }

    @After fun tearDown() = server.close()

    fun start(json: String?) {
        // With null no superintendent file is written, so the server answers that request with
        // 404.
        json?.let { File(tmp.root, "superintendent").writeText(it) }
        a = Robolectric.buildActivity(SuperintendentActivity::class.java, Intent().putExtra("title", "Corner")).setup().get()
    }

    fun until(c: () -> Boolean) {
        // Tries up to 301 times, idling the main looper and sleeping 10 ms between tries so
        // network threads can finish. If the condition still fails, the final assertTrue fails the
        // test.
        for (i in 0..300) if (c()) return else { idle(); Thread.sleep(10) }
        assertTrue(c())
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    fun <T : View> v(id: Int): T = a.findViewById(id)
    fun text(id: Int) = v<TextView>(id).text.toString()
    fun shown(id: Int) = v<View>(id).visibility == View.VISIBLE
    /**
     * Width of the bitmap the view shows: 4 for c.png, 6 for p.png.
     */
    fun px(id: Int) = (v<ImageView>(id).drawable as BitmapDrawable).bitmap.width
    fun host() = a.supportFragmentManager.findFragmentById(R.id.tabContainer) as NavHostFragment
    fun nav() = host().navController
    fun tab() = nav().currentDestination!!.id
    fun page() = nav().currentBackStackEntry!!.arguments
    /**
     * Root view of the fragment now shown in the tab container; tests look at its first child.
     */
    fun frag() = host().childFragmentManager.primaryNavigationFragment!!.view as ViewGroup
    /**
     * Takes the next intent the activity started, or null if it started none.
     */
    fun opened() = shadowOf(a).nextStartedActivity
    /**
     * Idles after the click so its effects run before the started intent is read.
     */
    fun click(id: Int) = v<View>(id).performClick().let { idle(); opened() }
    fun pull() = v<SwipeRefreshLayout>(R.id.swipeContainer).let { s ->
        s.isRefreshing = true
        // Reads SwipeRefreshLayout's private listener by reflection and calls it directly, which
        // is what a user's pull triggers.
        val l = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (l.get(s) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test fun headerTabsRefreshAndPictures() {
        start(full)
        until { text(R.id.txtName) == "Ann" && px(R.id.coverPicture) == 4 && px(R.id.profileImage) == 6 }
        assertEquals("Corner Chief", text(R.id.toolbar_title) + " " + text(R.id.txtTitle))
        assertEquals(R.id.fragment_bio, tab())
        click(R.id.txtUpdates)
        assertEquals(R.id.fragment_news, tab())
        // 3 matches the news/3 file written in setUp.
        assertEquals(3, page()!!.getInt("mash"))
        until { (frag().getChildAt(0) as? TextView)?.text == "Vote" }
        pull()
        // A refresh shows up as the newSuperRefresh argument on the current back stack entry.
        until { page()!!.getBoolean("newSuperRefresh") }
        assertEquals(R.id.fragment_news, tab())
        click(R.id.btnGallery)
        assertEquals(R.id.fragment_gallery, tab())
        // Starts a detail activity; the loop's first pair, with id 0, reads it through opened()
        // rather than click.
        frag().getChildAt(0).performClick()
        // Each pair is a picture file and the view that opens it. Each click must open
        // GalleryDetailActivity with that picture's URL and "Ann" as title.
        for ((i, id) in listOf("c" to 0, "c" to R.id.coverPicture, "p" to R.id.profileImage)) {
            val o = if (id == 0) opened() else click(id)
            assertEquals(GalleryDetailActivity::class.java.name, o.component!!.className)
            assertEquals("${u}$i.png Ann", o.getStringExtra("imageUrl") + " " + o.getStringExtra("title"))
        }
    }

    @Test fun zeroStateWhenAllTabsOff() {
        start("""{"isBioEnabled":false,"isUpdatesEnabled":false,"isGalleryEnabled":false}""")
        until { shown(R.id.zeroStateContainer) }
        assertTrue(listOf(R.id.tabSelectionContainer, R.id.tabContainer, R.id.txtName, R.id.txtTitle).none(::shown))
    }

    @Test fun offlineShowsAlertAndSavedResponse() {
        SettingsManager.setString(Setting.SuperintendentResponse, full)
        // With no active network the app treats the device as offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        start(null)
        assertEquals(a.getString(R.string.internet_not_available), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // Read without polling: the saved response fills the header at once.
        assertEquals("Ann", text(R.id.txtName))
        pull()
        // While offline a pull ends the refresh straight away.
        assertFalse(v<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing)
    }

    @Test fun serverErrorLeavesScreenUsable() {
        start(null)
        until { shown(R.id.swipeContainer) && !shown(R.id.loading_overlay) }
        // With nothing loaded, clicking the cover starts no activity.
        assertEquals(null, click(R.id.coverPicture))
        File(tmp.root, "superintendent").writeText(full)
        pull()
        until { text(R.id.txtName) == "Ann" }
        assertTrue(shown(R.id.tabContainer) && !shown(R.id.zeroStateContainer) && v<View>(R.id.btnBio).isSelected)
        assertEquals(R.id.fragment_bio, tab())
        click(R.id.btnUpdates)
        assertEquals(R.id.fragment_news, tab())
    }

    @Test fun bioSections() {
        start(full)
        until { text(R.id.txtBioContent).endsWith("View more") }
        val t = v<TextView>(R.id.txtBioContent)
        (t.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java)[0].onClick(t) }
        assertEquals(bio, text(R.id.txtBioContent))
        assertEquals("Hi", text(R.id.messageContent))
        assertTrue(shown(R.id.dots_indicator))
        val rv = v<ViewPager2>(R.id.highlightsViewPager).getChildAt(0) as RecyclerView
        until { rv.childCount == 2 }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Starts the detail activity from the captured intent to check that the title reaches its
        // view.
        val d = Robolectric.buildActivity(GalleryDetailActivity::class.java, opened()).setup().get()
        assertEquals("H1", d.findViewById<TextView>(R.id.galleryTitle).text)
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("http://l.org", opened().dataString)
        assertEquals("http://t.co/x", click(R.id.btnTwitter).dataString)
        assertTrue(listOf(R.id.btnRss, R.id.btnInstagram, R.id.btnYoutube, R.id.btnFacebook).none(::shown))
    }

    @Test fun emptyPartsHideSections() {
        // Only a name and one highlight are given, so every other section must hide.
        start("""{"personalDetailName":"Ann","highlightMedia":[{"image":"x"}]}""")
        until { shown(R.id.sectionHighlights) }
        assertTrue(shown(R.id.txtName))
        assertTrue(listOf(R.id.txtTitle, R.id.dots_indicator, R.id.sectionBio, R.id.sectionMessage, R.id.sectionFollowOn).none(::shown))
    }
}
