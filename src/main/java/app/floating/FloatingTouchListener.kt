/*
 * Base for touch listeners on floating FrameLayout windows. It supplies the scaled touch slop,
 * fields that subclasses use to record where a drag started, an optional double-tap detector and a
 * lookup of the per-extension lock preference. windowManager and curParams are plain constructor
 * parameters and are not kept as properties.
 */
package app.floating

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import app.util.AppPreferences

abstract class FloatingTouchListener(
    windowManager: WindowManager,
    curParams: WindowManager.LayoutParams,
    val view: FrameLayout,
    private val extension: FloatingExtension,
    open val appSettings: AppPreferences,
    private val tapCallBack: DoubleTapCallback?
) : View.OnTouchListener {
    protected val touchSlop = ViewConfiguration.get(view.context).scaledTouchSlop

    protected var startX = 0
    protected var startY = 0
    protected var startRawX = 0f
    protected var startRawY = 0f

    /**
     * Stays null when no callback is given, so subclasses must null-check it before feeding it
     * events.
     */
    protected var gestureDetector: GestureDetector? = null

    init {
        tapCallBack?.let {
            gestureDetector = GestureDetector(view.context, DoubleTapListener(it))
        }
    }

    // Whether the position of this extension is locked
    protected fun isPositionLocked(): Boolean {
        // OTHER, or any extension without its own preference, is never locked.
        return when (extension) {
            FloatingExtension.BANNER_TEXT -> appSettings.lockPositionBannerText
            FloatingExtension.LOGO -> appSettings.lockPositionLogo
            FloatingExtension.FACECAM -> appSettings.lockPositionCamera
            else -> false
        }
    }

    private class DoubleTapListener(private val doubleTapCallBack: DoubleTapCallback) :
        GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true marks the double tap as consumed once the callback has run.
         */
        override fun onDoubleTap(e: MotionEvent): Boolean {
            doubleTapCallBack.onTap()
            return true
        }
    }

    interface DoubleTapCallback {
        fun onTap()
    }

    enum class FloatingExtension {
        BANNER_TEXT,
        LOGO,
        FACECAM,
        OTHER
    }
}
