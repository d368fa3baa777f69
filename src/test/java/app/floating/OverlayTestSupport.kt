/*
 * Holds the Robolectric steps the floating-window tests share. These are the preference file the
 * overlays read, camera1 shadow setup, the views added through the window manager, driving the
 * paused main looper, the list of sent broadcasts and synthetic touches. Every touch helper goes
 * through touch, which builds each MotionEvent with an explicit down time and event time from
 * SystemClock.uptimeMillis. Gestures are thus timed on the same clock that idle moves forward.
 */
package app.floating

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** Shared steps of the floating-window tests: settings, windows, clock and touches. */
object OverlayTestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Tests write settings here before building an overlay and read back the places the overlays
     * store.
     */
    fun prefs(): SharedPreferences = app.getSharedPreferences("assistive_touch_preference", Context.MODE_PRIVATE)

    /** Camera1 devices as on most phones: the back camera first, then the front one. */
    fun twoCameras() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // Clearing first keeps ids 0 and 1 as the only cameras, however often this is called.
        ShadowCamera.clearCameraInfo()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
    }

    fun windowManager() = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    /**
     * PaintOverlayTest reads the first of these views as the canvas and the second as the menu.
     */
    fun windows(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(windowManager()).views

    fun params(view: View) = view.layoutParams as WindowManager.LayoutParams

    /**
     * idleFor moves the main looper's clock forward by ms and runs every task due by then. With 0,
     * only tasks already due run.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun broadcasts(): List<String?> = shadowOf(app).broadcastIntents.map { it.action }

    /**
     * down is the gesture's start time, at is this event's time, and the meta state is 0. The
     * event is recycled right after dispatch.
     */
    fun touch(view: View, action: Int, x: Float, y: Float, down: Long, at: Long = down) {
        val event = MotionEvent.obtain(down, at, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        touch(view, MotionEvent.ACTION_DOWN, x, y, t)
        // The up comes 50 ms after the down.
        touch(view, MotionEvent.ACTION_UP, x, y, t, t + 50)
    }

    fun doubleTap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        touch(view, MotionEvent.ACTION_DOWN, x, y, t)
        touch(view, MotionEvent.ACTION_UP, x, y, t, t + 50)
        // The second down comes 150 ms after the first, which is 100 ms after the first up.
        touch(view, MotionEvent.ACTION_DOWN, x, y, t + 150)
        touch(view, MotionEvent.ACTION_UP, x, y, t + 150, t + 200)
    }

    /** Presses at (x, y), moves by (dx, dy) in two steps and lifts. */
    fun drag(view: View, x: Float, y: Float, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        touch(view, MotionEvent.ACTION_DOWN, x, y, t)
        // Every event keeps the first down time. The move to the midpoint at 20 ms gives listeners
        // a position between start and end, and the up at 60 ms repeats the end point.
        touch(view, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, t, t + 20)
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy, t, t + 40)
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy, t, t + 60)
    }
}
