package com.sollazo.assistivetouch.customview

import android.content.Context
import android.graphics.PointF
import android.util.DisplayMetrics

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.j_2

class SmoothLinearLayoutManager protected constructor(context: Context) : GridLayoutManager(context, 1) {

    private var context: Context? = context

    override fun I1(recyclerView: RecyclerView, state: RecyclerView.c0_2?, position: Int) {
        val smoothScroller = object : j_2(context) {
            override fun a(targetPosition: Int): PointF? {
                // Delegates the target-position lookup to the enclosing manager's a.
                return this@SmoothLinearLayoutManager.a(targetPosition)
            }

            override fun v(displayMetrics: DisplayMetrics): Float {
                // Inversely proportional to screen density: 50 / 160 = 0.3125, while 50 / 480 ≈
                // 0.104.
                return SCROLL_SPEED_FACTOR / displayMetrics.densityDpi
            }
        }

        smoothScroller.p(position)
        J1(smoothScroller)
    }

    companion object {
        private val SCROLL_SPEED_FACTOR = 50f
    }
}
