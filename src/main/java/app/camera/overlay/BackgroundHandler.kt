/*
 * Owns one looper thread and the Handler bound to it, so camera work can run off the main thread;
 * call start before reading handler, and stop to end the thread.
 */
package app.camera.overlay

import android.annotation.TargetApi
import android.os.Build
import android.os.Handler
import android.os.HandlerThread

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BackgroundHandler {
    private var thread: HandlerThread? = null

    var handler: Handler? = null
        private set

    /**
     * Starts a background thread and its [Handler].
     */
    fun startBackgroundThread() {
        thread = HandlerThread("CameraBackground").also { it.start() }
        handler = Handler(thread!!.looper)
    }

    /**
     * Stops the background thread and its [Handler].
     */
    fun stopBackgroundThread() {
        try {
            thread?.apply {
                quitSafely()
                // quitSafely lets messages already due run, and join waits for the thread to end
                // before both fields are cleared.
                join()
            }
            thread = null
            handler = null
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }
}
