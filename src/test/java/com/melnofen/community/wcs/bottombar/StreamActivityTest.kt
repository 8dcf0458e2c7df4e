/*
 * Draws the stream screen's waveform seek bar into bitmaps and checks single pixels to verify bar
 * placement, colours, touch seeking and gravity. The first test reaches the bar through the stream
 * activity's navigation host. It compares pixels before a touch, after a touch at the middle, and
 * after the activity updates the progress. The second test builds a bar directly with two samples
 * to check minimum height and top or bottom alignment. pixels() draws at the laid-out size, so
 * layout must have run first.
 */
package com.melnofen.community.wcs.bottombar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.NavHostFragment
import com.melnofen.community.wcs.R
import net.dorrilin.audioplayer.SeekBarOnProgressChanged
import net.dorrilin.audioplayer.WaveformSeekBar
import net.dorrilin.audioplayer.utils.WaveGravity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StreamActivityTest {
    /**
     * Uses an ARGB_8888 bitmap that starts transparent, so a pixel of 0 means nothing was drawn
     * there.
     */
    private fun pixels(bar: WaveformSeekBar) =
        Bitmap.createBitmap(bar.width, bar.height, Bitmap.Config.ARGB_8888).also { bar.draw(Canvas(it)) }

    // xhdpi: 8dp padding = 16px, bars 6px wide every 10px, 64px high for the peak 24
    @Test
    fun streamScreenShowsWaveSeekbar() {
        // setup() and the idle that follows let the navigation host attach its start fragment
        // before the view lookup.
        val activity = Robolectric.buildActivity(StreamActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val host = activity.supportFragmentManager.findFragmentById(R.id.fragment_nav_stream) as NavHostFragment
        assertEquals(R.id.fragment_stream, host.navController.currentDestination!!.id)
        val fragment = host.childFragmentManager.primaryNavigationFragment as StreamFragment
        val bar = fragment.requireView().findViewById<WaveformSeekBar>(R.id.waveSeekbar)
        val gray = ContextCompat.getColor(activity, R.color.pl_light_gray_new)
        val wave = ContextCompat.getColor(activity, R.color.stream_seekbar_wave)
        // x 19 is 3 px into the first bar (16..21). x 24 falls in the gap before the next bar at
        // 26. x 689 is 3 px into a bar near the far end, since 689 − 16 = 673 and 673 mod 10 = 3.
        assertEquals(listOf(gray, 0, gray), pixels(bar).let { listOf(it.getPixel(19, 48), it.getPixel(24, 48), it.getPixel(689, 48)) })

        var got: List<Any>? = null
        bar.onProgressChanged = object : SeekBarOnProgressChanged {
            override fun onProgressChanged(waveformSeekBar: WaveformSeekBar, progress: Float, fromUser: Boolean) {
                got = listOf(waveformSeekBar, progress, fromUser)
            }
        }
        // At 720 px wide, a touch at x 360 is halfway, so the callback must get progress 50 with
        // fromUser true.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 360f, 48f, 0))
        assertEquals(listOf(bar, 50f, true), got)
        // first bar (peak 12) spans y 32..64 with rounded corners in the progress colour; bars from x 360 stay grey
        val b = pixels(bar)
        // Rows 30 and 66 lie outside the 32..64 span and are transparent, while rows 34 and 62
        // inside it carry the wave colour. The low alpha at the corner (16, 32) shows rounding. x
        // 349 (333 mod 10 = 3) lies left of the touch point and takes the progress colour, while x
        // 369 lies right of it and stays grey.
        assertEquals(listOf(0, wave, wave, 0, true, wave, gray),
            listOf(30, 34, 62, 66).map { b.getPixel(19, it) } + listOf(Color.alpha(b.getPixel(16, 32)) < 64, b.getPixel(349, 48), b.getPixel(369, 48)))

        activity.updateWaveSeekbarProgress(bar)
        // After the update, the first bar is grey again, so the applied progress no longer reaches
        // x 19.
        assertEquals(gray, pixels(bar).getPixel(19, 48))
    }

    @Test
    fun gravityAndMinHeight() {
        // A 20 px wide bar with 10 px waves holds the two samples side by side. The larger sample
        // fills the full 100 px height, and the small one is raised to the 20 px minimum.
        val bar = WaveformSeekBar(RuntimeEnvironment.getApplication())
        bar.layout(0, 0, 20, 100)
        bar.sample = intArrayOf(1, 10)
        bar.waveWidth = 10f
        bar.waveMinHeight = 20f
        bar.waveBackgroundColor = Color.RED
        bar.waveGravity = WaveGravity.TOP
        // With top gravity, the small bar covers rows 0..20, so (5, 15) is red and (5, 25) is
        // empty. The full bar is red at the bottom row 95.
        assertEquals(listOf(Color.RED, 0, Color.RED), pixels(bar).let { listOf(it.getPixel(5, 15), it.getPixel(5, 25), it.getPixel(15, 95)) })
        bar.waveGravity = WaveGravity.BOTTOM
        // With bottom gravity, the small bar moves to rows 80..100, and the full bar is still red
        // at row 5.
        assertEquals(listOf(0, Color.RED, Color.RED), pixels(bar).let { listOf(it.getPixel(5, 75), it.getPixel(5, 85), it.getPixel(15, 5)) })
    }
}
