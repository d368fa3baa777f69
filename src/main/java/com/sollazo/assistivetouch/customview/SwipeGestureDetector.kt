/*
 * Turns a fling into one of four directions: onFling passes the start and end points to angle,
 * fromAngle buckets the result, and the direction goes to onSwipe. The base onSwipe throws, so a
 * subclass must override it for a fling to be handled.
 */
package com.sollazo.assistivetouch.customview

import android.view.GestureDetector
import android.view.MotionEvent

import kotlin.math.atan2

open class SwipeGestureDetector : GestureDetector.SimpleOnGestureListener() {

    private fun angle(x1: Float, y1: Float, x2: Float, y2: Float): Double {
        // Screen y grows downward, so y1 - y2 makes upward positive; the added constants and mod
        // 360 put the result in [0, 360). Moving from (0,100) to (0,0) gives 90 (up), and a move
        // straight right gives 0.
        val rad = atan2((y1 - y2).toDouble(), (x2 - x1).toDouble()) + Math.PI
        return (rad * 180 / Math.PI + 180.0) % 360
    }

    fun detectDirection(x1: Float, y1: Float, x2: Float, y2: Float): SwipeDirection {
        val angle = angle(x1, y1, x2, y2)
        return SwipeDirection.DirectionFactory.fromAngle(angle)
    }

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return onSwipe(detectDirection(e1.x, e1.y, e2.x, e2.y))
    }

    open fun onSwipe(direction: SwipeDirection): Boolean {
        throw NullPointerException()
    }

    @Suppress("EnumEntryName")
    enum class SwipeDirection {
        up,
        down,
        left,
        right;

        companion object DirectionFactory {

            fun fromAngle(angle: Double): SwipeDirection {
                return when {
                    // Bins are half-open, and anything in [135, 225) falls through to left.
                    inRange(angle, 45f, 135f) -> up
                    inRange(angle, 0f, 45f) || inRange(angle, 315f, 360f) -> right
                    inRange(angle, 225f, 315f) -> down
                    else -> left
                }
            }

            private fun inRange(angle: Double, init: Float, end: Float): Boolean {
                return angle >= init && angle < end
            }
        }
    }
}
