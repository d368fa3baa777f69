/*
 * A single-column grid layout whose smoothScrollToPosition builds a LinearSmoothScroller with its
 * own speed, aims it at the requested position and starts it. The scroll direction comes from this
 * manager's computeScrollVectorForPosition.
 */
package com.sollazo.assistivetouch.customview

import android.content.Context
import android.graphics.PointF
import android.util.DisplayMetrics

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSmoothScroller

class SmoothLinearLayoutManager protected constructor(context: Context) : GridLayoutManager(context, 1) {

    private var context: Context? = context

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val smoothScroller = object : LinearSmoothScroller(context) {
            override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                // Delegates the target-position lookup to the enclosing manager.
                return this@SmoothLinearLayoutManager.computeScrollVectorForPosition(targetPosition)
            }

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                // Returns milliseconds per pixel, so a larger factor scrolls slower; at densityDpi
                // 480 this is 50/480, about 0.104 ms per pixel, or roughly 104 ms for 1000 px.
                return SCROLL_SPEED_FACTOR / displayMetrics.densityDpi
            }
        }

        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
    }

    companion object {
        private val SCROLL_SPEED_FACTOR = 50f
    }
}
