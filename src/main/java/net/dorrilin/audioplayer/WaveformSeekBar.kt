/*
 * A custom View that draws an integer sample as a row of rounded bars and lets touches set its
 * progress. Every drawing property, progress included, is backed by a delegate that invalidates
 * the view on each assignment, so a touch or any setter schedules a redraw. onProgressChanged
 * hears only of changes made by touch.
 */
package net.dorrilin.audioplayer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import net.dorrilin.audioplayer.utils.WaveGravity
import kotlin.properties.Delegates

/**
 * Draws [sample] as rounded bars; bars left of [progress] (0..100 % of the width) use [waveProgressColor].
 */
class WaveformSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private fun <T> redraw(initial: T) = Delegates.observable(initial) { _, _, _ -> invalidate() }

    var progress: Float by redraw(0f)
    var waveWidth: Float by redraw(0f)
    var waveGap: Float by redraw(0f)
    var waveMinHeight: Float by redraw(0f)
    var waveCornerRadius: Float by redraw(0f)
    var waveGravity: WaveGravity by redraw(WaveGravity.CENTER)
    var waveBackgroundColor: Int by redraw(0)
    var waveProgressColor: Int by redraw(0)
    var sample: IntArray? by redraw(null)
    var onProgressChanged: SeekBarOnProgressChanged? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bars = sample ?: return
        // Floored at 1 so an all-zero sample does not divide by zero; its bars then all take
        // waveMinHeight.
        val max = (bars.maxOrNull() ?: 0).coerceAtLeast(1).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        val edge = width * progress / 100
        // The sample is stretched over the width, so the wave spans the whole seek range.
        val count = ((width - paddingLeft - paddingRight) / (waveWidth + waveGap)).toInt()
        for (i in 0 until count) {
            // Picks evenly spaced samples: 200 values over 50 bars reads indices 0, 4, 8 and so
            // on.
            val v = bars[i * bars.size / count]
            val x = paddingLeft + i * (waveWidth + waveGap)
            // Scaled to the largest value: h 100, v 30 and max 60 give 50, never below
            // waveMinHeight.
            val barHeight = maxOf(h * v / max, waveMinHeight)
            val top = paddingTop + when (waveGravity) {
                WaveGravity.TOP -> 0f
                WaveGravity.CENTER -> (h - barHeight) / 2
                WaveGravity.BOTTOM -> h - barHeight
            }
            // A bar takes its colour from where it starts.
            paint.color = if (x < edge) waveProgressColor else waveBackgroundColor
            rect.set(x, top, x + waveWidth, top + barHeight)
            canvas.drawRoundRect(rect, waveCornerRadius, waveCornerRadius, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // A touch at x 100 on a 400-pixel view gives 25; dragging past either edge clamps
                // to 0 or 100.
                progress = (event.x / width * 100).coerceIn(0f, 100f)
                onProgressChanged?.onProgressChanged(this, progress, true)
            }
        }
        // Returning true for ACTION_DOWN is what makes the view receive the ACTION_MOVE events
        // that follow.
        return true
    }
}
