/*
 * A frame layout that never intercepts touches but watches them, raising resizeTouch when a press
 * lands on any ImageView child and clearing it when a release does.
 */
package com.sollazo.assistivetouch.customview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView

class WindowPreview : FrameLayout {

    var resizeTouch = false

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val x = Math.round(ev.x)
        val y = Math.round(ev.y)

        val count = childCount

        if (count > 0) {
            for (i in 0 until count) {
                val child = getChildAt(i)
                if (child is ImageView) {

                    // Child bounds and the event are both in this layout's coordinates, with the
                    // edges counted as inside; a release outside every ImageView leaves
                    // resizeTouch true.
                    if (x >= child.left && x <= child.right
                            && y >= child.top && y <= child.bottom) {

                        when (ev.action) {
                            MotionEvent.ACTION_DOWN -> resizeTouch = true
                            MotionEvent.ACTION_UP -> resizeTouch = false
                        }

                    }
                }
            }
        }

        return false
    }
}
