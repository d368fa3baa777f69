/*
 * Tests RecordingButton. Its place and text colour come from the preferences, and startTimer shows
 * the time and sets RecordingButton.instance to the button. Each gesture runs the action its
 * stored code picks, and the action is sent as a broadcast. Tap, double tap, long press and swipe
 * are each followed by a looper idle, so delayed gesture handling has run before actions() is
 * read. destroy removes the window and clears instance.
 */
package app.floating

import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.floating.OverlayTestSupport.app
import app.floating.OverlayTestSupport.broadcasts
import app.floating.OverlayTestSupport.doubleTap
import app.floating.OverlayTestSupport.drag
import app.floating.OverlayTestSupport.idle
import app.floating.OverlayTestSupport.params
import app.floating.OverlayTestSupport.prefs
import app.floating.OverlayTestSupport.tap
import app.floating.OverlayTestSupport.touch
import app.floating.OverlayTestSupport.windowManager
import app.floating.OverlayTestSupport.windows
import app.util.AppPreferences
import com.sollazo.assistivetouch.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingButtonTest {

    /**
     * ACTION_UPDATE_TIME is dropped, so counts and order cover only the gesture actions.
     */
    private fun actions() = broadcasts().filter { it != "ACTION_UPDATE_TIME" }

    private fun longPress(view: View) {
        val t = SystemClock.uptimeMillis()
        touch(view, MotionEvent.ACTION_DOWN, 20f, 20f, t)
        // 1000 ms of looper time pass while the finger is down. The up is stamped with the
        // advanced clock, so the press lasts about a second.
        idle(1000)
        touch(view, MotionEvent.ACTION_UP, 20f, 20f, t, SystemClock.uptimeMillis())
    }

    private fun swipe(view: View, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        touch(view, MotionEvent.ACTION_DOWN, 20f, 20f, t)
        // Each of the four moves, 10 ms apart, covers another quarter of the distance, and the up
        // at 50 ms ends at the full offset.
        for (i in 1..4) touch(view, MotionEvent.ACTION_MOVE, 20f + dx * i / 4, 20f + dy * i / 4, t, t + 10L * i)
        touch(view, MotionEvent.ACTION_UP, 20f + dx, 20f + dy, t, t + 50)
        idle(400)
    }

    @Test
    fun showsTheTimeOrAPauseMarkRunsTheStoredGestureActionsAndStoresItsPlace() {
        prefs().edit().putInt("SIMPLE_MAGIC_BUTTON_TEXT_COLOR", Color.YELLOW)
            .putInt("LAST_SIMPLE_MAGIC_BUTTON_X", 15).putInt("LAST_SIMPLE_MAGIC_BUTTON_Y", 25).commit()
        val button = RecordingButton(app, windowManager(), AppPreferences(app))
        val root = windows().single()
        assertEquals(15 to 25, params(root).x to params(root).y)
        button.startTimer()
        // After startTimer, instance points at this button.
        assertEquals(button, RecordingButton.instance)

        val time = root.findViewById<TextView>(R.id.txtCountDuration)
        var waited = 0
        // Polls with real sleeps, for at most 2000 ms, until the label reads 00:00.
        while (time.text.toString() != "00:00" && waited < 2000) {
            Thread.sleep(20)
            waited += 20
            idle()
        }
        assertEquals("00:00", time.text.toString())
        assertEquals(Color.YELLOW, time.currentTextColor)

        // By default a tap pauses (the pause mark replaces the time) and the next tap resumes.
        tap(root, 20f, 20f)
        idle(400)
        // While paused, the label has no text and a start drawable marks the pause.
        assertEquals("", time.text.toString())
        assertNotNull(time.compoundDrawablesRelative[0])
        tap(root, 20f, 20f)
        idle(400)
        assertNull(time.compoundDrawablesRelative[0])
        // With no stored gesture codes, a tap pauses and the next tap resumes.
        assertEquals(listOf("ACTION_PAUSE_RECORDING", "ACTION_RESUME_RECORDING"), actions())

        drag(root, 20f, 20f, 40f, 50f)
        // The place 15, 25 moved by 40, 50 is stored as 55, 75.
        assertEquals(55, prefs().getInt("LAST_SIMPLE_MAGIC_BUTTON_X", -1))
        assertEquals(75, prefs().getInt("LAST_SIMPLE_MAGIC_BUTTON_Y", -1))

        button.setButtonVisible(false)
        assertEquals(View.GONE, root.visibility)
        button.setButtonVisible(true)
        assertEquals(View.VISIBLE, root.visibility)
        button.destroy()
        assertFalse(windows().contains(root))
        assertNull(RecordingButton.instance)
    }

    @Test
    fun gestureCodesPickTheAction() {
        // 0 pause/resume, 1 stop, 2 draw, anything else nothing; only sideways swipes count.
        prefs().edit().putInt("GESTURE_SINGLE_TAP", 2).putInt("GESTURE_DOUBLE_TAP", 0)
            .putInt("GESTURE_LONG_PRESS", 7).putInt("GESTURE_SWIPE", 1).commit()
        val button = RecordingButton(app, windowManager(), AppPreferences(app))
        val root = windows().single()

        tap(root, 20f, 20f)
        idle(400)
        assertEquals(listOf("ACTION_DRAW_PAINT_RECORDING"), actions())
        doubleTap(root, 20f, 20f)
        idle(400)
        // The double tap's action is pause, from code 0.
        assertEquals("ACTION_PAUSE_RECORDING", actions().last())
        longPress(root)
        swipe(root, 0f, -200f)
        // The count is still 2. The double tap added only the pause, not a second draw, and
        // neither the long press (code 7) nor the upward swipe sent anything.
        assertEquals(2, actions().size)
        swipe(root, 200f, 0f)
        assertEquals("ACTION_STOP_RECORDING", actions().last())
        // The sideways swipe sent stop as the third action.
        assertEquals(3, actions().size)
        button.destroy()
    }
}
