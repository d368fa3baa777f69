/*
 * Starts TouchIconService on any broadcast it receives, but only when the startOnBoot setting is
 * on. It uses a foreground start when the notification setting is on and a plain start otherwise.
 */
package com.sollazo.assistivetouch.receiver

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import app.util.AppPreferences
import com.sollazo.assistivetouch.service.TouchIconService

class BootReceiver : BroadcastReceiver() {

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    override fun onReceive(context: Context?, intent: Intent?) {

        if (context == null) {
            return
        }

        val settings = AppPreferences.getInstance(context)
        if (!settings.startOnBoot) {
            return
        }

        if (settings.showNotification) {
            ContextCompat.startForegroundService(context, Intent(context, TouchIconService::class.java))
        } else {
            // A plain start can throw when the app may not start background services. That
            // exception is dropped and the icon service stays off.
            try {
                context.startService(Intent(context, TouchIconService::class.java))
            } catch (e: Exception) {
            }
        }
    }
}
