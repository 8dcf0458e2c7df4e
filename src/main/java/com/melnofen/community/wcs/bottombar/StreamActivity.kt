/*
 * Shows a stream screen by inflating a layout that hosts a navigation fragment, then navigating it
 * straight to the stream destination. It also offers helpers that style a waveform seek bar.
 * setupWaveSeekbar sets sizes, colors and a fixed peak sample, and installs a listener that
 * ignores progress. updateWaveSeekbarProgress only resets progress to zero.
 */
package com.melnofen.community.wcs.bottombar

import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

import com.melnofen.community.wcs.R

import net.dorrilin.audioplayer.SeekBarOnProgressChanged
import net.dorrilin.audioplayer.WaveformSeekBar
import net.dorrilin.audioplayer.utils.Utils
import net.dorrilin.audioplayer.utils.WaveGravity
import net.dorrilin.common.PLActivity
import net.dorrilin.common.PLApplication

class StreamActivity : PLActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rewrite_stream_parent_activity)
        // The layout must contain a NavHostFragment with id fragment_nav_stream, or the !! on the
        // next line throws.
        val navHost = supportFragmentManager.findFragmentById(R.id.fragment_nav_stream) as NavHostFragment?
        val navController : NavController = navHost!!.navController
        // This runs on every onCreate, including recreation with saved state, so the navigate call
        // is issued each time.
        navController.navigate(R.id.fragment_stream)
    }

    fun setupWaveSeekbar(seekbarView : WaveformSeekBar) {
        seekbarView.progress = 0f
        // The 3, 2, 5 and 2 dp sizes are converted through Utils.dp with the application context
        // rather than this activity's context.
        seekbarView.waveWidth = Utils.dp(PLApplication.getContext(), 3)
        seekbarView.waveGap = Utils.dp(PLApplication.getContext(), 2)
        seekbarView.waveMinHeight = Utils.dp(PLApplication.getContext(), 5)
        seekbarView.waveCornerRadius = Utils.dp(PLApplication.getContext(), 2)
        seekbarView.waveGravity = WaveGravity.CENTER
        seekbarView.waveBackgroundColor = ContextCompat.getColor(PLApplication.getContext(), R.color.pl_light_gray_new)
        seekbarView.waveProgressColor = ContextCompat.getColor(PLApplication.getContext(), R.color.stream_seekbar_wave)
        // The 22 values fix the bar's shape and are not derived from any audio.
        seekbarView.sample = intArrayOf(12, 16, 8, 4, 12, 12, 16, 24, 12, 8, 4, 12, 16, 8, 4, 8, 12, 16, 24, 16, 12, 8) // Initialize the wave peak data, which is hardcoded.
        // Ignores progress in the same way as BottomBarWaveSeekbarListener, but as an anonymous
        // object.
        seekbarView.onProgressChanged = object : SeekBarOnProgressChanged {
            override fun onProgressChanged(
                waveformSeekBar: WaveformSeekBar,
                progress: Float,
                fromUser: Boolean
            ) {
                // no-op
            }
        }
    }

    /**
     * The bar is not given any playback position and is always set back to 0.
     */
    fun updateWaveSeekbarProgress(seekbarView : WaveformSeekBar) {
        seekbarView.progress = 0f
    }
}
