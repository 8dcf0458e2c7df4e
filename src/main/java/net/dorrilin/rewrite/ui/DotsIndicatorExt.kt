package net.dorrilin.rewrite.ui

import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator
import java.util.WeakHashMap

// dotsindicator 5.1.0 only has a setter for this colour; the getter gives the colour last set here.
private val dotIndicatorColors = WeakHashMap<SpringDotsIndicator, Int>()

var SpringDotsIndicator.dotIndicatorColor: Int
    get() = dotIndicatorColors[this] ?: dotsColor
    set(v) {
        dotIndicatorColors[this] = v
        setDotIndicatorColor(v)
    }
