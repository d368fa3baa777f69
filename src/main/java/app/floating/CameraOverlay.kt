/*
 * Shows a live camera preview in a floating system window. Construction opens the front or back
 * camera. If one opened, it inflates the bordered layout, sizes and places it, and adds it to the
 * window manager. The TextureView then reports its surface through the listener callbacks, which
 * call startPreview to bind the camera to it. A double tap switches cameras by releasing the old
 * one and re-adding the view, so a fresh surface restarts the preview. The camera and the view are
 * held until removeOverlay releases both.
 */
package app.floating

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.drawable.GradientDrawable
import android.hardware.Camera
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import app.floating.FloatingTouchListener.DoubleTapCallback
import app.floating.FloatingTouchListener.FloatingExtension
import app.log.Logger
import app.util.AppPreferences
import app.util.RoundOutlineProvider
import app.util.ViewUtils
import app.util.getDefaultDisplay
import app.util.showToast
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.customview.WindowPreview
import com.sollazo9.screenrecorder.customview.AutoFitTextureView

@SuppressLint("InflateParams", "ClickableViewAccessibility")
class CameraOverlay(
    val context: Context,
    val windowManager: WindowManager,
    val appSettings: AppPreferences
) : OverlayWindowBase(), TextureView.SurfaceTextureListener {

    /**
     * Current preview size in pixels. updateSizeFromSettings recomputes it, and it is read when
     * placing the window and sizing the texture view.
     */
    private var viewWidth = 0
    private var viewHeight = 0
    private var previewRoot: WindowPreview? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var borderLayout: FrameLayout? = null
    private var resizeButton: AppCompatImageView? = null
    private var textureView: AutoFitTextureView? = null
    /**
     * Null when no camera could be opened; createOverlayView then shows a toast and adds no view.
     */
    private var camera: Camera? = null
    /**
     * Chosen once per camera and reused by later startPreview calls; the double tap clears it.
     */
    private var previewSize: Camera.Size? = null
    /**
     * openCamera treats 0 as the front camera; the open helpers overwrite this with the index of
     * the camera they try.
     */
    private var cameraId = appSettings.cameraId

    /**
     * Height-to-width factor applied to viewWidth. For example, setting 1 gives 16/9, so a 270 px
     * wide view is 480 px tall; any setting other than 0 or 1 gives a square.
     */
    private val aspectRatio: Double
        get() = when (appSettings.facecamRatio) {
            0 -> 4.0 / 3.0
            1 -> 16.0 / 9.0
            else -> 1.0
        }

    /**
     * The camera is opened first because createOverlayView stops early when it is null.
     */
    init {
        openCamera()
        createOverlayView()
    }

    /**
     * Height is width times aspectRatio, so the base shape is portrait. Orientation setting 0
     * follows the device and swaps in landscape, 2 always swaps, and other values keep portrait.
     * Example: width 300 with ratio 4/3 gives 300x400, which becomes 400x300 after a swap.
     */
    private fun updateSizeFromSettings() {

        viewWidth = appSettings.camera1PreviewWidth
        viewHeight = (viewWidth * aspectRatio).toInt()

        when (appSettings.cameraOrientation) {
            0 -> {
                //Swap
                if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    swapDimensions()
                }
            }
            2 -> {
                //Swap
                swapDimensions()
            }
        }
    }

    private fun hasCameraFeature(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }

    private fun createOverlayView() {
        if (camera == null) {
            context.showToast(R.string.can_not_open_camera)
            return
        }
        val mInflater = LayoutInflater.from(context)
        previewRoot = mInflater.inflate(R.layout.record_face_layout, null) as WindowPreview
        textureView = previewRoot!!.findViewById(R.id.surfaceView)

        resizeButton = previewRoot!!.findViewById(R.id.btnResize)
        borderLayout = previewRoot!!.findViewById(R.id.borderLayout)

        //Set border
        val borderWidth = ViewUtils.dpToPx(appSettings.borderFacecamWidth.toFloat()).toInt()

        val borderLayoutParams = borderLayout!!.layoutParams as FrameLayout.LayoutParams
        borderLayoutParams.marginStart = borderWidth
        borderLayoutParams.topMargin = borderWidth
        borderLayoutParams.marginEnd = borderWidth
        borderLayoutParams.bottomMargin = borderWidth
        val borderDrawable = previewRoot!!.background as GradientDrawable
        borderDrawable.setColor(Color.TRANSPARENT)
        borderDrawable.setStroke(borderWidth, appSettings.borderFacecamColor)

        // Must run before the default position below, which depends on viewWidth and viewHeight.
        updateSizeFromSettings()

        layoutParams.x = appSettings.lastXPositionOfCamera
        layoutParams.y = appSettings.lastYPositionOfCamera
        // -1 for both coordinates means no saved position, and the window goes to the bottom-right
        // corner. For example, a 1080 px wide screen and a 300 px wide view give x = 780.
        if (layoutParams.x == -1 && layoutParams.y == -1) {
            val metrics = DisplayMetrics()
            context.getDefaultDisplay().getRealMetrics(metrics)
            layoutParams.x = metrics.widthPixels - viewWidth
            layoutParams.y = metrics.heightPixels - viewHeight
        }

        textureView!!.layoutParams = FrameLayout.LayoutParams(
            viewWidth,
            viewHeight
        )

        // Set before the view is added, so the surface-available callback that starts the preview
        // reaches this object.
        textureView!!.surfaceTextureListener = this

        previewRoot!!.setOnTouchListener(
            ResizableWindowTouchListener(
                context,
                windowManager,
                layoutParams,
                previewRoot!!,
                FloatingExtension.FACECAM,
                appSettings,
                object : DoubleTapCallback {
                    override fun onTap() {
                        // Toggles between the two values openCamera reads: 0 picks the front
                        // helper and 1 the back one.
                        cameraId = if (cameraId == 0) Camera.CameraInfo.CAMERA_FACING_BACK else Camera.CameraInfo.CAMERA_FACING_FRONT
                        releaseCamera()
                        // The other camera may not offer the old size, so it is chosen again.
                        previewSize = null
                        openCamera()
                        // Removing and re-adding the view makes the TextureView drop its surface
                        // and later report a new one, whose callback runs startPreview on the
                        // newly opened camera.
                        windowManager.removeView(previewRoot)
                        windowManager.addView(previewRoot, layoutParams)
                    }
                },
                resizeButton!!,
                textureView!!,
                aspectRatio
            )
        )
        ViewUtils.setViewAlpha(textureView!!, appSettings.cameraOpacity)

        // Add view to window manager
        windowManager.addView(previewRoot, layoutParams)

        // Only the square ratio clips the border layout to the outline from RoundOutlineProvider.
        if (aspectRatio == 1.0) {
            borderLayout!!.outlineProvider = RoundOutlineProvider()
            borderLayout!!.clipToOutline = true
        }
    }

    /**
     * Opens the first front-facing camera that can be opened.
     */
    private fun openFrontCamera(): Camera? {
        if (hasCameraFeature(context)) {
            val cameraInfo = Camera.CameraInfo()
            val cameraCount = Camera.getNumberOfCameras()
            var i = 0
            // Scans camera indices in order and moves on when opening a match throws. The result
            // is null when none opens or the device reports no camera feature.
            while (i < cameraCount) {
                Camera.getCameraInfo(i, cameraInfo)
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    try {
                        // Set before the open call, so after a failed attempt it holds that index
                        // until a later attempt succeeds.
                        cameraId = i
                        return Camera.open(i) // attempt to get a Camera instance
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                i++
            }
        }
        return null
    }

    private fun openCamera() {
        // A stored id of 0 selects the front camera, anything else the back camera
        camera = if (cameraId == 0) openFrontCamera() else openBackCamera()
    }

    /**
     * Opens the first back-facing camera that can be opened.
     */
    private fun openBackCamera(): Camera? {
        if (hasCameraFeature(context)) {
            val cameraInfo = Camera.CameraInfo()
            val cameraCount = Camera.getNumberOfCameras()
            var i = 0
            // Same scan as openFrontCamera, but for back-facing cameras.
            while (i < cameraCount) {
                Camera.getCameraInfo(i, cameraInfo)
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    try {
                        cameraId = i
                        return Camera.open(i) // attempt to get a Camera instance
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                i++
            }
        }
        return null
    }

    /**
     * Stops and releases before clearing the field, so a second call does nothing.
     */
    private fun releaseCamera() {
        camera?.let {
            it.stopPreview()
            it.release()
            camera = null
        }
    }

    /**
     * Computes the clockwise rotation that keeps the preview upright for the current screen
     * rotation.
     */
    private fun setDisplayOrientation(cameraId: Int, camera: Camera) {
        // See android.hardware.Camera.setDisplayOrientation for
        // documentation.
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val rotation = windowManager.defaultDisplay.rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }

        var result: Int
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the sum is negated. Example: sensor orientation 270
            // with the screen at 0 gives 270, then 90.
            result = (info.orientation + degrees) % 360
            result = (360 - result) % 360  // compensate the mirror
        } else {  // back-facing
            // Example: sensor orientation 90 with the screen rotated 90 gives (90 - 90 + 360) %
            // 360 = 0.
            result = (info.orientation - degrees + 360) % 360
        }
        camera.setDisplayOrientation(result)
    }

    /**
     * XOR swap of two Ints without a temporary. For 3 and 5, width becomes 6, then height 3, then
     * width 5.
     */
    private fun swapDimensions() {
        //Swap
        viewWidth = viewWidth xor viewHeight
        viewHeight = viewHeight xor viewWidth
        viewWidth = viewWidth xor viewHeight
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        surfaceTexture = surface
        // startPreview overwrites these with the values from updateSizeFromSettings.
        viewWidth = width
        viewHeight = height
        startPreview()
    }

    /**
     * Rebinds the camera to the current surface. It stops any running preview, resizes the texture
     * view from settings, sets the orientation, picks a preview size if none is kept and starts
     * the preview. It returns at once while no surface exists.
     */
    fun startPreview() {
        if (surfaceTexture == null) {
            return
        }
        try {
            // Stops any running preview so the texture and parameters below can be changed; a
            // failure here is only logged.
            camera!!.stopPreview()
        } catch (e: Exception) {
            Logger.d("Error show camera -> %s", e.localizedMessage)
        }

        updateSizeFromSettings()

        textureView!!.layoutParams = (textureView!!.layoutParams as FrameLayout.LayoutParams).apply {
            width = viewWidth
            height = viewHeight
        }

        try {
            camera!!.setPreviewTexture(surfaceTexture)

            setDisplayOrientation(cameraId, camera!!)

            // set preview size and make any resize, rotate or
            // reformatting changes here
            // start preview with new settings
            val parameters = camera!!.parameters

            //Get good preview size
            if (previewSize == null) {
                val ratio = appSettings.facecamRatio
                // Settings 0 and 2 both use 4:3 camera frames. The check uses integer division, so
                // for height 1080 the width must be exactly 1440.
                if (ratio == 0 || ratio == 2) {
                    previewSize =
                        parameters.supportedPreviewSizes.firstOrNull { it.width == 4 * it.height / 3 && it.width <= 1440 && it.height <= 1080 }
                } else {
                    // Accepts 16:9 frames up to 1920x1080; for example, 1280x720 matches because
                    // 16*720/9 = 1280.
                    previewSize =
                        parameters.supportedPreviewSizes.firstOrNull { it.width == 16 * it.height / 9 && it.width <= 1920 && it.height <= 1080 }
                }
            }

            // If no supported size matched, previewSize is null here and the exception is caught
            // below, so no preview starts.
            parameters.setPreviewSize(previewSize!!.width, previewSize!!.height)

            camera!!.parameters = parameters
            camera!!.startPreview()
        } catch (e: Exception) {
            // Any failure while binding or configuring is only logged, and the window stays on
            // screen without a preview.
            Logger.d("Error start camera preview -> %s", e.toString())
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }

    /**
     * Returning true lets TextureView release the SurfaceTexture; a re-added view gets a new one.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    /**
     * Detaches the window first, then releases the camera. previewRoot is cleared, so a repeated
     * call only reaches the release, which then does nothing.
     */
    fun removeOverlay() {
        previewRoot?.apply {
            windowManager.removeView(this)
            previewRoot = null
        }
        releaseCamera()
    }

}
