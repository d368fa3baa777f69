/*
 * Checks that GestureListener.getDirection sorts a swipe into one of four directions by the angle
 * from its first point (x1, y1) to its last (x2, y2), where y grows downward.
 */
package com.sollazo.assistivetouch.service

import com.sollazo.assistivetouch.service.GestureListener.Direction
import org.junit.Assert.assertEquals
import org.junit.Test

class GestureListenerTest {

    @Test
    fun swipeDirectionFollowsTheAngleOfTheFirstAndLastPoints() {
        val listener = GestureListener()
        val swipes = listOf(
            floatArrayOf(0f, 100f, 10f, 0f),    // about 84 degrees
            floatArrayOf(0f, 10f, 100f, 0f),    // about 6
            floatArrayOf(0f, 0f, 100f, 10f),    // about 354
            floatArrayOf(0f, 0f, 10f, 100f),    // about 276
            floatArrayOf(100f, 10f, 0f, 0f),    // about 174
            floatArrayOf(100f, 0f, 0f, 10f)     // about 186
        ).map { listener.getDirection(it[0], it[1], it[2], it[3]) }

        // The pairs sit near the boundaries: 84 gives up, 6 and 354 give right, 276 gives down,
        // and 174 and 186 give left.
        assertEquals(
            listOf(Direction.up, Direction.right, Direction.right, Direction.down, Direction.left, Direction.left),
            swipes
        )
    }
}
