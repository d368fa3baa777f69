/*
 * Drives FaceCamWindow against Robolectric's camera2 shadows. setUp stores the window settings and
 * each test registers its cameras with addCamera. It then builds the window and idles the main
 * looper so the window adds its single view, and checks that view's place, sizes, border, alpha
 * and outline. Opening is started by calling the surface callbacks by hand, and lastOpened reports
 * the camera id the shadow last opened. Each test ends with removePreview.
 */
package app.camera.overlay

import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.util.DisplayMetrics
import android.util.Size
import android.view.View
import android.view.ViewGroup
import app.floating.OverlayTestSupport.app
import app.floating.OverlayTestSupport.doubleTap
import app.floating.OverlayTestSupport.idle
import app.floating.OverlayTestSupport.params
import app.floating.OverlayTestSupport.prefs
import app.floating.OverlayTestSupport.windowManager
import app.floating.OverlayTestSupport.windows
import app.util.AppPreferences
import app.util.ViewUtils
import app.util.getDefaultDisplay
import com.sollazo.assistivetouch.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder

@RunWith(RobolectricTestRunner::class)
class FaceCamWindowTest {

    private val manager get() = app.getSystemService(CameraManager::class.java)

    /** The id of the camera the window last opened (kept by the camera service shadow). */
    private fun lastOpened(): String? = ShadowCameraManager::class.java.getDeclaredField("lastDevice")
        .apply { isAccessible = true }.get(null)?.let { (it as CameraDevice).id }

    /**
     * Registers one camera under id with the given lens facing. With withSizes false it has no
     * stream configuration map, so it offers no output size and opening it fails.
     */
    private fun addCamera(id: String, facing: Int, withSizes: Boolean) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            if (withSizes) {
                set(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                    StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(640, 480)).build()
                )
            }
        }
        shadowOf(manager).addCamera(id, characteristics)
    }

    @Before
    fun setUp() {
        // Width 240 with ratio 0 and orientation 0 gives a 240 by 320 view. Opacity 70 becomes
        // alpha 0.7, and the place 10, 20 becomes the window's x and y. Tests that need other
        // values overwrite these keys.
        prefs().edit()
            .putInt("CAMERA2_PREVIEW_WIDTH", 240).putInt("FACECAM_RATIO", 0).putInt("CAMERA_ORIENTATION", 0)
            .putInt("BORDER_FACECAM_WIDTH", 3).putInt("BORDER_FACECAM_COLOR", Color.GREEN)
            .putInt("CAMERA_OPACITY", 70)
            .putInt("LAST_X_POSITION_OF_CAMERA", 10).putInt("LAST_Y_POSITION_OF_CAMERA", 20)
            .commit()
    }

    @Test
    fun windowShowsTheFrontCameraInStoredRatioBorderOpacityAndPlaceAndDoubleTapSwitches() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true)
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, true)
        val window = FaceCamWindow(app, windowManager(), AppPreferences(app))
        idle()
        val root = windows().single()
        val texture = root.findViewById<View>(R.id.surfaceView)

        assertEquals(10 to 20, params(root).x to params(root).y)
        // 320 is 240 × 4 / 3.
        assertEquals(240 to 320, texture.layoutParams.width to texture.layoutParams.height)
        val border = root.findViewById<View>(R.id.borderLayout).layoutParams as ViewGroup.MarginLayoutParams
        // The 3 dp border width is applied as a margin and compared in pixels through the same
        // dpToPx.
        assertEquals(ViewUtils.dpToPx(3f).toInt(), border.bottomMargin)
        assertEquals(0.7f, texture.alpha, 0.01f)

        // The system hands over the surface; the front camera opens.
        window.onSurfaceTextureAvailable(SurfaceTexture(0), 240, 320)
        idle()
        assertEquals("1", lastOpened())

        // A double tap at (100, 100) switches to the other facing, here the back camera "0".
        doubleTap(root, 100f, 100f)
        idle()
        assertEquals("0", lastOpened())

        window.removePreview()
        assertTrue(windows().isEmpty())
    }

    @Test
    fun aDeviceWithOnlyAFrontCameraOpensIt() {
        // With a lone front camera under id "0" that camera opens, so the choice does not depend
        // on the front camera having id "1".
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, true)
        val window = FaceCamWindow(app, windowManager(), AppPreferences(app))
        idle()
        window.onSurfaceTextureAvailable(SurfaceTexture(0), 240, 320)
        idle()
        assertEquals("0", lastOpened())
        window.removePreview()
    }

    @Test
    fun squareWindowIsRoundAtTheCornerAndAFailedOpenGivesTheCameraLockBack() {
        // No preview sizes: opening fails after the lock is taken.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, false)
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, false)
        // Ratio 2 gives a square view, and -1 for both coordinates means no stored place.
        prefs().edit().putInt("FACECAM_RATIO", 2)
            .putInt("LAST_X_POSITION_OF_CAMERA", -1).putInt("LAST_Y_POSITION_OF_CAMERA", -1).commit()
        val window = FaceCamWindow(app, windowManager(), AppPreferences(app))
        idle()
        val root = windows().single()
        val metrics = DisplayMetrics().also { app.getDefaultDisplay().getRealMetrics(it) }
        // Without a stored place the window sits in the bottom-right corner, its 240 px size in
        // from the real display edges. On a display 1080 px wide, x would be 840.
        assertEquals(metrics.widthPixels - 240, params(root).x)
        assertEquals(metrics.heightPixels - 240, params(root).y)
        assertTrue(root.findViewById<View>(R.id.surfaceView).clipToOutline)

        val start = System.nanoTime()
        // Two opens and a destroy run back to back. If a failed open kept the camera lock, a later
        // call would wait on it and the 2000 ms bound below would fail.
        window.onSurfaceTextureAvailable(SurfaceTexture(0), 240, 240)
        window.onSurfaceTextureAvailable(SurfaceTexture(0), 240, 240)
        window.onSurfaceTextureDestroyed(SurfaceTexture(0))
        assertTrue((System.nanoTime() - start) / 1_000_000 < 2000)
        // No device was ever opened, because neither camera offers a preview size.
        assertEquals(null, lastOpened())
        window.removePreview()
    }
}
