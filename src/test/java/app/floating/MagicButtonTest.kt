/*
 * Exercises MagicButton from end to end. The window is placed from stored coordinates and
 * startTimer drives a time label. A tap at (10, 10) opens a control panel whose buttons each send
 * one broadcast and fold the panel, and a drag stores the new place. The broadcasts pile up across
 * the test and are compared once, in click order, after five clicks. dispose removes the window.
 */
package app.floating

import android.content.Intent
import android.view.View
import android.widget.TextView
import app.floating.OverlayTestSupport.app
import app.floating.OverlayTestSupport.broadcasts
import app.floating.OverlayTestSupport.drag
import app.floating.OverlayTestSupport.idle
import app.floating.OverlayTestSupport.params
import app.floating.OverlayTestSupport.prefs
import app.floating.OverlayTestSupport.tap
import app.floating.OverlayTestSupport.windowManager
import app.floating.OverlayTestSupport.windows
import app.util.AppPreferences
import com.sollazo.assistivetouch.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MagicButtonTest {

    @Test
    fun showsTheElapsedTimeOpensControlsThatSendTheirBroadcastsAndStoresItsPlace() {
        prefs().edit().putInt("LAST_X_POSITION_OF_MAGIC_BUTTON", 20).putInt("LAST_Y_POSITION_OF_MAGIC_BUTTON", 30)
            .putInt("MAGIC_BUTTON_OPACITY", 60).commit()
        // The window is added during construction, so windows().single() needs no looper idle
        // first.
        val button = MagicButton(app, windowManager(), AppPreferences(app))
        val root = windows().single()
        assertEquals(20 to 30, params(root).x to params(root).y)
        button.startTimer()

        val time = root.findViewById<TextView>(R.id.btnOpenMagicButton)
        var waited = 0
        // Polls the label with real sleeps between looper idles, so real time passes as well as
        // looper time. It stops at 00:01 or after 3000 ms.
        while (time.text.toString() != "00:01" && waited < 3000) {
            Thread.sleep(50)
            waited += 50
            idle()
        }
        assertEquals("00:01", time.text.toString())
        // The stored opacity 60 is checked on wrapperLayout only after 400 ms of looper time.
        idle(400)
        assertEquals(0.6f, root.findViewById<View>(R.id.wrapperLayout).alpha, 0.01f)

        val controls = root.findViewById<View>(R.id.magicButtonControlLayout)
        // Each round opens the panel with a tap, waits 400 ms of looper time, clicks one button
        // and checks the panel is hidden again.
        fun openAndClick(id: Int) {
            tap(root, 10f, 10f)
            idle(400)
            assertEquals(View.VISIBLE, controls.visibility)
            root.findViewById<View>(id).performClick()
            assertEquals(View.GONE, controls.visibility)
        }
        openAndClick(R.id.btnPauseRecording)
        openAndClick(R.id.btnStopRecording)
        openAndClick(R.id.btnPaint)
        openAndClick(R.id.btnFaceCam)
        // While paused the panel offers resume instead of pause.
        button.setPaused(true)
        tap(root, 10f, 10f)
        idle(400)
        assertEquals(View.GONE, root.findViewById<View>(R.id.btnPauseRecording).visibility)
        root.findViewById<View>(R.id.btnResumeRecording).performClick()
        assertEquals(
            listOf(
                "ACTION_PAUSE_RECORDING", "ACTION_STOP_RECORDING", "ACTION_DRAW_PAINT_RECORDING",
                "ACTION_FACECAM_RECORDING", "ACTION_RESUME_RECORDING"
            ),
            broadcasts().filter { it != "ACTION_UPDATE_TIME" }
        )

        // Closing the system dialogs folds the panel away.
        tap(root, 10f, 10f)
        idle(400)
        // The panel was opened just before, so the close-dialogs broadcast has something to fold.
        app.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        idle()
        assertEquals(View.GONE, controls.visibility)

        // The place 20, 30 moved by 40, 50 is stored as 60, 80.
        drag(root, 5f, 5f, 40f, 50f)
        assertEquals(60, prefs().getInt("LAST_X_POSITION_OF_MAGIC_BUTTON", -1))
        assertEquals(80, prefs().getInt("LAST_Y_POSITION_OF_MAGIC_BUTTON", -1))

        button.dispose()
        assertFalse(windows().contains(root))
    }
}
