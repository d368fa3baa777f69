/*
 * Quick settings tile that toggles TouchIconService, using its static instance as the running
 * flag. A click stops or starts the service, asks the system to rebind the tile so
 * onStartListening repaints it, and closes the system dialogs.
 */
package com.sollazo.assistivetouch.service

import android.content.ComponentName
import android.content.Intent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import app.util.AppPreferences
import androidx.core.content.ContextCompat

class AssistiveTouchFastEnable : TileService() {

    private val appSettings by lazy { AppPreferences.getInstance(this) }

    private fun updateTile() {
        // Inside apply this call resolves to Tile.updateTile, which publishes the new state to the
        // system.
        qsTile?.apply {
            state = if (TouchIconService.instance != null) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
            updateTile()
        }
    }

    override fun onClick() {
        super.onClick()
        if (TouchIconService.instance != null) {
            stopService(Intent(this, TouchIconService::class.java))
        } else {
            // This is the same choice as the boot receiver makes: a foreground start only when the
            // notification is shown.
            if (appSettings.showNotification) {
                ContextCompat.startForegroundService(this, Intent(this, TouchIconService::class.java))
            } else {
                startService(Intent(this, TouchIconService::class.java))
            }
        }

        requestListeningState(this, ComponentName(this, AssistiveTouchFastEnable::class.java.name))
        sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    }

    override fun onStartListening() {
        super.onStartListening()
        updateTile()
    }
}
