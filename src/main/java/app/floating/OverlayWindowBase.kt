/*
 * Shared window parameters for overlays: a wrap-content, non-focusable, translucent window that
 * also gets outside-touch events, typed as an application overlay from Android O on.
 */
package app.floating

import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.WindowManager

/**
 * Base class that holds the parameters used while popup overlay
 */

abstract class OverlayWindowBase {
    protected var layoutParams: WindowManager.LayoutParams =
        WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT
        )
            .apply {
                // Anchors x and y at the top-left corner, so saved positions are offsets from that
                // corner.
                gravity = Gravity.START or Gravity.TOP
            }
}
