/*
 * Handles touches on a floating camera preview window, either resizing the preview surface or
 * dragging the window, then passes events to the inherited gesture detector. Resize mode applies
 * while the window's resizeTouch flag is set and ends on every up or cancel. Otherwise, moves drag
 * the window unless its position is locked. The dragged width is kept, the height follows it
 * through the aspect ratio, and the smaller side is stored as the preview size setting.
 */
package app.floating

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import app.util.AppPreferences
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.customview.WindowPreview
import kotlin.math.hypot

internal class ResizableWindowTouchListener(
    private val context: Context,
    private val windowManager: WindowManager,
    private val params: WindowManager.LayoutParams,
    private val window: WindowPreview,
    floatingExtension: FloatingTouchListener.FloatingExtension,
    appSettings: AppPreferences,
    tapCallback: FloatingTouchListener.DoubleTapCallback?,
    private val btnResize: AppCompatImageView,
    private val surfaceView: View,
    private val ratio: Double
) : FloatingTouchListener(
    windowManager,
    params,
    window,
    floatingExtension,
    appSettings,
    tapCallback
) {
    /**
     * The preview surface size is captured on ACTION_DOWN, and resizing adds the drag distance to
     * it.
     */
    private var initialWidth: Float = 0F
    private var initialHeight: Float = 0F
    /**
     * Lower bounds; a dragged width or height below them leaves the surface size unchanged.
     */
    private val minWidth = context.resources.getDimensionPixelSize(R.dimen.camera_width_small)
    private val minHeight = context.resources.getDimensionPixelSize(R.dimen.camera_width_small)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (v != null && event != null) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    initialWidth = surfaceView.width.toFloat()
                    initialHeight = surfaceView.height.toFloat()

                    startX = params.x
                    startY = params.y
                    startRawX = event.rawX
                    startRawY = event.rawY
                    // The resize handle is shown whenever the window is touched.
                    btnResize.visibility = View.VISIBLE
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    appSettings.apply {
                        lastXPositionOfCamera = params.x
                        lastYPositionOfCamera = params.y
                    }

                    btnResize.visibility = View.GONE
                    // Resize mode lasts one gesture only. Clearing the flag here makes the next
                    // drag move the window unless the flag is set again.
                    window.resizeTouch = false
                }
                MotionEvent.ACTION_MOVE -> {
                    if (window.resizeTouch) {
                        btnResize.visibility = View.VISIBLE

                        // For example, a 300 px wide preview dragged 50 px right gives a width of
                        // 350.
                        val width: Int = (initialWidth + event.rawX - startRawX).toInt()
                        val height: Int = (initialHeight + event.rawY - startRawY).toInt()

                        val layoutParams: FrameLayout.LayoutParams = surfaceView.layoutParams as FrameLayout.LayoutParams
                        // Below minWidth, the previous width is kept, so the preview stops
                        // shrinking instead of jumping.
                        if (width >= minWidth) {
                            layoutParams.width = width
                        }

                        // Height is derived from width, not from the drag. With ratio 1.5 and
                        // width 350, portrait gives 525 and landscape gives 233. The raw dragged
                        // height only decides whether the height is updated.
                        if (!context.isLandscape()) {
                            if (height >= minHeight) {
                                layoutParams.height = (layoutParams.width * ratio).toInt()
                            }
                        } else {
                            if (height >= minHeight) {
                                layoutParams.height = (layoutParams.width / ratio).toInt()
                            }
                        }

                        // The smaller side is saved to the setting for whichever camera API is
                        // enabled.
                        val previewCustomSize: Int = Math.min(layoutParams.width, layoutParams.height)
                        if (appSettings.enableCamera2Api) {
                            appSettings.camera2PreviewWidth = previewCustomSize
                        } else {
                            appSettings.camera1PreviewWidth = previewCustomSize
                        }

                        surfaceView.layoutParams = layoutParams
                        // params is unchanged here. Re-applying it lays the window out again
                        // around the resized surface.
                        windowManager.updateViewLayout(window, params)
                    } else if (!isPositionLocked()) {
                        //for moving the window on touch and slide
                        btnResize.visibility = View.GONE

                        val dx: Float = event.rawX - startRawX
                        val dy: Float = event.rawY - startRawY

                        // A plain drag follows the same slop rule: the window stays put until the
                        // finger moves farther than touchSlop from the down point.
                        if (hypot(dx, dy) > touchSlop) {
                            params.x = startX + dx.toInt()
                            params.y = startY + dy.toInt()

                            windowManager.updateViewLayout(window, params)
                        }
                    } else {
                        // With the position locked, the event is returned unhandled and never
                        // reaches the gesture detector.
                        return false
                    }
                }
            }

            // Runs after the resize or move handling. If the detector is null, only the resize and
            // drag apply.
            gestureDetector?.onTouchEvent(event)
            return true
        }

        return false
    }
}
