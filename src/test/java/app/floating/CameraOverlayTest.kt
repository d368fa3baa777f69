/*
 * Tests CameraOverlay with camera1 shadows. setUp registers a back camera 0 and a front camera 1,
 * and stores size, ratio, orientation, border, opacity and place. show builds the overlay, idles
 * the main looper and returns its one WindowPreview. The tests check the opened camera, the window
 * place, the view sizes, what touches do (a double tap switches camera, a drag moves or resizes)
 * and what is written back to preferences. Each case calls removeOverlay so the next show finds a
 * single window.
 */
package app.floating

import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.floating.OverlayTestSupport.app
import app.floating.OverlayTestSupport.doubleTap
import app.floating.OverlayTestSupport.drag
import app.floating.OverlayTestSupport.idle
import app.floating.OverlayTestSupport.params
import app.floating.OverlayTestSupport.prefs
import app.floating.OverlayTestSupport.twoCameras
import app.floating.OverlayTestSupport.windowManager
import app.floating.OverlayTestSupport.windows
import app.util.AppPreferences
import app.util.ViewUtils
import app.util.getDefaultDisplay
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.customview.WindowPreview
import com.sollazo9.screenrecorder.customview.AutoFitTextureView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CameraOverlayTest {

    @Before
    fun setUp() {
        twoCameras()
        prefs().edit()
            .putInt("CAMERA1_PREVIEW_WIDTH", 300).putInt("FACECAM_RATIO", 0).putInt("CAMERA_ORIENTATION", 0)
            .putInt("BORDER_FACECAM_WIDTH", 4).putInt("BORDER_FACECAM_COLOR", Color.RED)
            .putInt("CAMERA_OPACITY", 50)
            .putInt("LAST_X_POSITION_OF_CAMERA", 40).putInt("LAST_Y_POSITION_OF_CAMERA", 60)
            .commit()
    }

    /**
     * windows().single() fails if an earlier overlay is still added, so every case removes its
     * overlay before building another.
     */
    private fun show(): Pair<CameraOverlay, WindowPreview> {
        val overlay = CameraOverlay(app, windowManager(), AppPreferences(app))
        idle()
        return overlay to windows().single() as WindowPreview
    }

    @Test
    fun bubbleShowsTheFrontCameraInStoredRatioBorderOpacityAndPlaceAndDoubleTapSwitches() {
        // Each camera offers its own preview sizes.
        for ((id, sizes) in listOf(1 to "640x480", 0 to "320x240")) {
            // Written before the overlay exists, so each camera reports its own list: the front
            // camera only 640x480, the back camera only 320x240.
            Camera.open(id).apply { parameters.set("preview-size-values", sizes) }.release()
        }
        val (overlay, root) = show()
        val texture = root.findViewById<AutoFitTextureView>(R.id.surfaceView)

        // The front camera, id 1, opens first even though id 0 is registered first.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        assertEquals(40, params(root).x)
        assertEquals(60, params(root).y)
        assertEquals(300, texture.layoutParams.width)
        // 400 is the stored width 300 × 4 / 3 for ratio 0 in orientation 0.
        assertEquals(400, texture.layoutParams.height)
        val border = root.findViewById<FrameLayout>(R.id.borderLayout)
        assertEquals(ViewUtils.dpToPx(4f).toInt(), (border.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
        // Opacity 50 becomes alpha 0.5 on the texture view.
        assertEquals(0.5f, texture.alpha, 0.01f)

        // The system hands over the surface and the preview starts in the stored size.
        overlay.onSurfaceTextureAvailable(SurfaceTexture(0), 300, 400)
        // Starting the preview keeps the stored 300 px width rather than taking a camera size.
        assertEquals(300, texture.layoutParams.width)

        // The double tap lands in the middle of the 300 by 400 view.
        doubleTap(root, 150f, 200f)
        idle()
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        // The switch leaves the same root view in the window list.
        assertTrue(windows().contains(root))
        // The re-added view's new surface starts the back camera in a size that camera offers.
        overlay.onSurfaceTextureAvailable(SurfaceTexture(0), 300, 400)
        // 320 is the only width camera 0 offers. 640 here would mean the front camera's sizes were
        // used again.
        assertEquals(320, Camera.open(0).parameters.previewSize.width)

        overlay.removeOverlay()
        assertTrue(windows().isEmpty())
    }

    @Test
    fun dragMovesAndStoresThePlaceUnlessLockedAndTheHandleResizes() {
        val (overlay, root) = show()
        val texture = root.findViewById<AutoFitTextureView>(R.id.surfaceView)

        drag(root, 100f, 100f, 50f, 30f)
        // The place 40, 60 moved by 50, 30 gives 90, 90, and the new place is written to the
        // preferences.
        assertEquals(90, params(root).x)
        assertEquals(90, params(root).y)
        assertEquals(90, prefs().getInt("LAST_X_POSITION_OF_CAMERA", -1))
        assertEquals(90, prefs().getInt("LAST_Y_POSITION_OF_CAMERA", -1))

        // With the place locked, the same drag leaves x at 90.
        prefs().edit().putBoolean("LOCK_POSITION_CAMERA", true).commit()
        drag(root, 100f, 100f, 50f, 30f)
        assertEquals(90, params(root).x)

        // A press that starts on the handle resizes: the height follows the 4:3 ratio.
        idle()
        val handle = root.findViewById<View>(R.id.btnResize)
        val startWidth = texture.width
        // The press starts at the handle's centre, worked out from its bounds, and moves 60 px to
        // the right only.
        drag(root, (handle.left + handle.right) / 2f, (handle.top + handle.bottom) / 2f, 60f, 0f)
        assertEquals(startWidth + 60, texture.layoutParams.width)
        // The height follows width × 4 / 3, so a 300 px start gives 360 by 480.
        assertEquals((startWidth + 60) * 4 / 3, texture.layoutParams.height)
        assertEquals(startWidth + 60, prefs().getInt("CAMERA1_PREVIEW_WIDTH", 0))
        assertEquals(View.GONE, handle.visibility)
        overlay.removeOverlay()
    }

    @Test
    fun bubbleSizeAndPlaceFollowTheSettings() {
        // Ratio 1 is 16:9, taller than wide in portrait.
        prefs().edit().putInt("FACECAM_RATIO", 1).commit()
        show().let { (overlay, root) ->
            val lp = root.findViewById<View>(R.id.surfaceView).layoutParams
            // 533 is 300 × 16 / 9 = 533.33, cut down by integer maths.
            assertEquals(300 to 533, lp.width to lp.height)
            overlay.removeOverlay()
        }

        // Any other ratio is square and clipped round; orientation 2 always swaps.
        prefs().edit().putInt("FACECAM_RATIO", 2).commit()
        show().let { (overlay, root) ->
            assertTrue(root.findViewById<View>(R.id.borderLayout).clipToOutline)
            overlay.removeOverlay()
        }
        prefs().edit().putInt("FACECAM_RATIO", 0).putInt("CAMERA_ORIENTATION", 2).commit()
        show().let { (overlay, root) ->
            val lp = root.findViewById<View>(R.id.surfaceView).layoutParams
            // Orientation 2 swaps the sides of 300 by 400.
            assertEquals(400 to 300, lp.width to lp.height)
            overlay.removeOverlay()
        }

        // With no stored place the bubble sits in the bottom-right corner, on screen.
        prefs().edit().putInt("LAST_X_POSITION_OF_CAMERA", -1).putInt("LAST_Y_POSITION_OF_CAMERA", -1).commit()
        val metrics = DisplayMetrics().also { app.getDefaultDisplay().getRealMetrics(it) }
        show().let { (overlay, root) ->
            assertEquals(metrics.widthPixels - 400, params(root).x)
            assertEquals(metrics.heightPixels - 300, params(root).y)
            overlay.removeOverlay()
        }

        // Without a camera there is a toast and no window.
        ShadowCamera.clearCameraInfo()
        CameraOverlay(app, windowManager(), AppPreferences(app))
        assertTrue(windows().isEmpty())
        assertEquals(app.getString(R.string.can_not_open_camera), ShadowToast.getTextOfLatestToast())
    }
}
