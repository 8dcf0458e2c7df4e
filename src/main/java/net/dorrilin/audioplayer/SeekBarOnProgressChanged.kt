/*
 * Callback WaveformSeekBar calls when a touch changes its progress, with fromUser true.
 */
package net.dorrilin.audioplayer

interface SeekBarOnProgressChanged {
    fun onProgressChanged(waveformSeekBar: WaveformSeekBar, progress: Float, fromUser: Boolean)
}
