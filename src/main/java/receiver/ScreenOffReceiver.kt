package receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.util.AppPreferences

/**
 * Registered by the recording service for SCREEN_OFF: pauses the recording when that setting is
 * on, otherwise stops it when stopWhenScreenOff is on. The session's receiver carries it out.
 */
class ScreenOffReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_SCREEN_OFF) return

        val settings = AppPreferences.getInstance(context)

        if (settings.pauseRecordingWhenScreenOff) {
            context.sendBroadcast(Intent("ACTION_PAUSE_RECORDING"))
        } else if (settings.stopWhenScreenOff) {
            context.sendBroadcast(Intent("ACTION_STOP_RECORDING"))
        }
    }
}
