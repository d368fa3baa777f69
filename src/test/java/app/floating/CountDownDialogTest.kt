package app.floating

import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import app.floating.OverlayTestSupport.app
import app.floating.OverlayTestSupport.idle
import app.floating.OverlayTestSupport.params
import app.floating.OverlayTestSupport.windowManager
import app.floating.OverlayTestSupport.windows
import app.util.AppPreferences
import com.sollazo.assistivetouch.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CountDownDialogTest {

    @Test
    fun countsTheStoredSecondsDownInACentredWindowThenRecordingStarts() {
        val settings = AppPreferences(app)
        settings.countDownTime = 3
        val scope = CoroutineScope(Dispatchers.Main)
        var recordingStarted = false

        // As the recording service does: count down, dismiss, then start the recorder.
        scope.launch {
            val dialog = CountDownDialog(app, windowManager(), settings, settings.countDownTime, this)
            dialog.countDown()
            dialog.dismiss()
            recordingStarted = true
        }
        idle()

        val root = windows().single()
        val lp = params(root)
        assertEquals(Gravity.CENTER, lp.gravity)
        assertTrue(lp.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        val text = root.findViewById<TextView>(R.id.txtCountDownTime)

        val shown = mutableListOf(text.text.toString())
        var elapsed = 0
        while (!recordingStarted && elapsed < 5000) {
            idle(50)
            elapsed += 50
            if (text.text.toString() != shown.last()) shown += text.text.toString()
        }

        assertEquals(listOf("3", "2", "1"), shown)
        assertTrue(recordingStarted)
        // About one second per number.
        assertTrue("took $elapsed ms", elapsed in 2500..3600)
        assertFalse(windows().contains(root))
        scope.cancel()
    }
}
