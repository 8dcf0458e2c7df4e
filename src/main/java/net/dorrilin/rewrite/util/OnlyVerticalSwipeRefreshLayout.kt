/*
 * Tracks each gesture from its down event and stops intercepting once the gesture proves mostly
 * horizontal, so the children receive the rest of it.
 */
package net.dorrilin.rewrite.util

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.math.abs

/** A SwipeRefreshLayout that leaves horizontal drags (the carousel) to its children. */
class OnlyVerticalSwipeRefreshLayout(context: Context, attrs: AttributeSet?) :
    SwipeRefreshLayout(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var startX = 0f
    private var startY = 0f
    private var horizontal = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = ev.x
                startY = ev.y
                horizontal = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = abs(ev.x - startX)
                // A move counts as horizontal once it passes the touch slop and exceeds the
                // vertical distance: with slop 24, dx 30 and dy 10 it hands off. The flag then
                // holds until the next down event.
                if (horizontal || dx > touchSlop && dx > abs(ev.y - startY)) {
                    horizontal = true
                    return false
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }
}
