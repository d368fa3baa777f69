/*
 * A foreground service that starts a ScreenshotTaker for each start intent. An observer registered
 * in init reacts to the service's own lifecycle. On create it posts the foreground notification on
 * Android 10 and later. On destroy it removes the notification and cancels the current taker's
 * scope. A null intent stops the service at once, and START_NOT_STICKY keeps the system from
 * restarting it after it is killed.
 */
package com.sollazo.assistivetouch.taskscreenrecorder.service

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.OnLifecycleEvent
import screenshot.ScreenshotTaker
import com.sollazo.assistivetouch.R
import app.util.MediaFileUtils

class TakeScreenShotService : LifecycleService() {

    private var screenshotTaker: ScreenshotTaker? = null

    /**
     * Registered in init, before onCreate runs, so the observer still receives ON_CREATE.
     */
    init {
        lifecycle.addObserver(TakeScreenShotServiceObserver())
    }

    @SuppressLint("InlinedApi")
    private fun startForegroundNotification() {
        // Below Android 10 the method returns without calling startForeground, so the service runs
        // as a plain started service there.
        if (!MediaFileUtils.isAndroid10OrLater()) {
            return
        }
        val notificationBuilder =
            NotificationCompat.Builder(this, "com.example.assistivetouch")
                .setContentTitle(getString(R.string.screen_capture))
                .setSmallIcon(R.drawable.ic_lens_white_24dp)
        // Notification channels exist only from Oreo; on older versions the builder's channel id
        // is simply ignored.
        if (MediaFileUtils.isOreoOrLater()) {
            val channelName = getString(R.string.screenshot_channel_name)
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                "com.example.assistivetouch", channelName, NotificationManager.IMPORTANCE_LOW
            )
            // Low importance, with sound, vibration and badge all turned off, keeps the capture
            // notification silent.
            channel.setSound(null, null)
            channel.enableVibration(false)
            channel.setShowBadge(false)
            notificationManager.createNotificationChannel(channel)
        }
        // Declares the media projection foreground type, which screen capture from a foreground
        // service needs on Android 10 and later.
        startForeground(1237, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A null intent carries no capture request, so the service stops instead of creating a
        // taker.
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }

        val screenshotTaker = ScreenshotTaker(this)
        screenshotTaker.startCommand(intent)
        // Each start replaces the taker; only the latest one is cancelled on destroy.
        this.screenshotTaker = screenshotTaker
        return START_NOT_STICKY
    }

    inner class TakeScreenShotServiceObserver : LifecycleObserver {
        @Suppress("unused")
        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        fun create() {
            startForegroundNotification()
        }

        @Suppress("unused")
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun destroy() {
            // Passing true also removes the notification, not just the foreground state.
            stopForeground(true)
            screenshotTaker?.cancelScope()
        }
    }
}
