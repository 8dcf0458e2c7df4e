package com.melnofen.community.wcs.bottombar

import net.dorrilin.audioplayer.SeekBarOnProgressChanged
import net.dorrilin.audioplayer.WaveformSeekBar

/**
 * Progress listener for the waveform seek bar that ignores progress changes.
 */
class BottomBarWaveSeekbarListener : SeekBarOnProgressChanged {
    /**
     * Every change, user-driven or not, is dropped; nothing reacts to seeking.
     */
    override fun onProgressChanged(
        waveformSeekBar: WaveformSeekBar,
        progress: Float,
        fromUser: Boolean
    ) {
        // no-op
    }
}
