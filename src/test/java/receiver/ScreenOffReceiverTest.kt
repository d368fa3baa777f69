/*
 * Sends ACTION_SCREEN_OFF straight to ScreenOffReceiver and checks which recording broadcast it
 * sends for each settings combination: stop by default, pause when pausing is on, and nothing when
 * both pause and stop are off.
 */
package receiver

import android.content.Intent
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.app
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.freshSettings
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenOffReceiverTest {

    private fun screenOff(): List<String?> {
        // Clears earlier broadcasts, so the list returned holds only what this onReceive sent.
        shadowOf(app).clearBroadcastIntents()
        ScreenOffReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_OFF))
        return shadowOf(app).broadcastIntents.map { it.action }
    }

    @Test
    fun screenOffPausesWhenSetElseStopsWhenSetElseNothing() {
        val settings = freshSettings()
        // Fresh settings stop the recording on screen off.
        assertEquals(listOf("ACTION_STOP_RECORDING"), screenOff())

        settings.pauseRecordingWhenScreenOff = true
        // When both are enabled, pausing wins over stopping.
        assertEquals(listOf("ACTION_PAUSE_RECORDING"), screenOff())

        settings.pauseRecordingWhenScreenOff = false
        prefs().edit().putBoolean("STOP_WHEN_SCREEN_OFF", false).commit()
        assertEquals(emptyList<String?>(), screenOff())
    }
}
