package com.sollazo.assistivetouch.taskscreenrecorder.service

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import app.util.getMediaProjectionManager

/**
 * The one MediaProjection of the app, shared by the recorder sessions and the screenshot taker.
 */
object MediaProjectionHolder {

    var projection: MediaProjection? = null
        private set

    /**
     * Whether the overlay permission was held when capture was last requested.
     */
    private var overlayGranted = false

    fun hasProjection(): Boolean = projection != null

    fun setProjection(context: Context, resultCode: Int, data: Intent) {
        projection = context.getMediaProjectionManager().getMediaProjection(resultCode, data)
    }

    /**
     * Stops the projection and drops it, so screen capture ends with the recording service.
     */
    fun release() {
        projection?.stop()
        projection = null
    }

    fun setHasOverlay(hasOverlay: Boolean) {
        overlayGranted = hasOverlay
    }
}
