/*
 * Vertical placement of each WaveformSeekBar bar within the padded height.
 */
package net.dorrilin.audioplayer.utils

enum class WaveGravity { TOP, CENTER, BOTTOM }
