/*
 * Turns a fling into one of four swipe directions and passes it to onSwipe, which subclasses
 * override. The base returns false, so the fling is reported as unhandled.
 */
package com.sollazo.assistivetouch.service

import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.atan2

open class GestureListener : GestureDetector.SimpleOnGestureListener() {

    private fun computeAngle(x1: Float, y1: Float, x2: Float, y2: Float): Double {
        // Y is inverted because screen y grows downward. Adding pi and then 180 degrees totals
        // 360, so the modulo maps atan2's range onto 0 up to 360. A drag from (0,100) to (0,0)
        // gives 90, which is up.
        val rad = atan2((y1 - y2).toDouble(), (x2 - x1).toDouble()) + Math.PI
        return (rad * 180 / Math.PI + 180) % 360
    }

    fun getDirection(x1: Float, y1: Float, x2: Float, y2: Float): Direction = Direction.fromAngle(computeAngle(x1, y1, x2, y2))

    enum class Direction {
        up,
        down,
        left,
        right;

        companion object {
            fun fromAngle(angle: Double): Direction {
                return when {
                    inRange(angle, 45f, 135f) -> Direction.up
                    inRange(angle, 0f, 45f) || inRange(angle, 315f, 360f) -> Direction.right
                    inRange(angle, 225f, 315f) -> Direction.down
                    else -> Direction.left
                }
            }

            private fun inRange(angle: Double, init: Float, end: Float): Boolean = angle >= init && angle < end
        }
    }

    open fun onSwipe(direction: Direction): Boolean {
        return false
    }

    override fun onFling(
        event1: MotionEvent,
        event2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return onSwipe(getDirection(event1.x, event1.y, event2.x, event2.y))
    }
}
