/*
 * Shows a live camera preview in a floating, draggable and resizable overlay window whose size,
 * border and position come from saved preferences. Construction inflates the layout, adds the
 * window, starts a background handler thread and opens the camera once the texture surface exists.
 * Opening is a chain of callbacks: the device callback stores the device and asks for a capture
 * session, and the session callback starts a repeating request built while the surface list was
 * made. A one-permit semaphore spans each open until its device callback, so closing waits for a
 * pending open. A double tap flips the lens facing and reopens the camera.
 */
package app.camera.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.graphics.drawable.GradientDrawable
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.os.HandlerThread
import android.util.DisplayMetrics
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import app.floating.FloatingTouchListener
import app.floating.OverlayWindowBase
import app.floating.ResizableWindowTouchListener
import app.log.Logger
import app.util.AppPreferences
import app.util.MediaFileUtils
import app.util.RoundOutlineProvider
import app.util.ViewUtils
import app.util.getDefaultDisplay
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.customview.WindowPreview
import com.sollazo9.screenrecorder.customview.AutoFitTextureView
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

@SuppressLint("InflateParams", "ClickableViewAccessibility")
class FaceCamWindow(
    val context: Context,
    val windowManager: WindowManager,
    val appSettings: AppPreferences
) : OverlayWindowBase(), TextureView.SurfaceTextureListener {
    /**
     * Taken at the start of openCamera and handed back by a device callback or a caught failure;
     * closeCamera also takes it, so it blocks while an open is still pending.
     */
    private val cameraLock = Semaphore(1)

    /**
     * Each outcome of an open returns the permit; on disconnect or error the device is closed and
     * forgotten, so later steps see no camera.
     */
    private val deviceStateCallback = object : CameraDevice.StateCallback() {
        override fun onDisconnected(camera: CameraDevice) {
            cameraLock.release()
            camera.close()
            this@FaceCamWindow.cameraDevice = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            cameraLock.release()
            camera.close()
            this@FaceCamWindow.cameraDevice = null
        }

        // The session is requested before the permit is released, so a waiting closeCamera runs
        // only after the device and its session request exist.
        override fun onOpened(camera: CameraDevice) {
            this@FaceCamWindow.cameraDevice = camera
            createCameraSession()
            cameraLock.release()
            val textureView = textureView
            if (textureView != null) {
                configureTransform(textureView.width, textureView.height)
            }
        }
    }

    /**
     * A failed configuration tears down the whole overlay window; a successful one keeps the
     * session for startPreview and closeCamera.
     */
    private val sessionStateCallback = object : CameraCaptureSession.StateCallback() {
        override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
            removePreview()
        }

        override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
            captureSession = cameraCaptureSession
            startPreview()
        }
    }

    private var width = 0
    private var height = 0
    private var autoFocusSupported = false
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var requestBuilder: CaptureRequest.Builder? = null
    /**
     * Chosen in openCamera; while null, configureTransform returns early and createCameraSession
     * skips session creation.
     */
    private var previewSize: Size? = null

    // Keep the last update
    private var cameraFacing = if (appSettings.cameraId == 0) CameraCharacteristics.LENS_FACING_BACK
    else CameraCharacteristics.LENS_FACING_FRONT

    // Init UI
    private var previewFrame: WindowPreview? = null
    private var textureView: AutoFitTextureView? = null
    private var resizeButton: AppCompatImageView? = null
    private var borderLayout: FrameLayout? = null
    private var backgroundHandler: BackgroundHandler? = null

    init {
        previewFrame = LayoutInflater.from(context).inflate(
            R.layout.record_face_layout, null
        ) as WindowPreview
        textureView = previewFrame!!.findViewById(R.id.surfaceView)
        resizeButton = previewFrame!!.findViewById(R.id.btnResize)
        borderLayout = previewFrame!!.findViewById(R.id.borderLayout)

        // get border facecam
        val borderWidth = ViewUtils.dpToPx(appSettings.borderFacecamWidth.toFloat()).toInt()
        // The same width serves as the inner margin and as the stroke of the frame background, so
        // the preview sits inside the drawn border.
        val params = borderLayout!!.layoutParams as FrameLayout.LayoutParams
        params.marginStart = borderWidth
        params.topMargin = borderWidth
        params.marginEnd = borderWidth
        params.bottomMargin = borderWidth
        (previewFrame!!.background as GradientDrawable).also {
            it.setColor(Color.TRANSPARENT)
            it.setStroke(borderWidth, appSettings.borderFacecamColor)
        }

        // Update layout size
        updateLayoutSize()

        layoutParams.x = appSettings.lastXPositionOfCamera
        layoutParams.y = appSettings.lastYPositionOfCamera
        // Both coordinates at -1 mean no saved position, and the window goes to the bottom-right
        // corner, e.g. a 1080 px wide screen and a 300 px window give x = 780.
        if (layoutParams.x == -1 && layoutParams.y == -1) {
            val displayMetrics = DisplayMetrics()
            context.getDefaultDisplay().getRealMetrics(displayMetrics)

            layoutParams.x = displayMetrics.widthPixels - width
            layoutParams.y = displayMetrics.heightPixels - height
        }

        textureView?.let { view ->
            view.layoutParams = FrameLayout.LayoutParams(width, height)
            view.surfaceTextureListener = this

            previewFrame!!.setOnTouchListener(
                ResizableWindowTouchListener(
                    context,
                    windowManager,
                    layoutParams,
                    previewFrame!!,
                    FloatingTouchListener.FloatingExtension.FACECAM,
                    appSettings,
                    object : FloatingTouchListener.DoubleTapCallback {
                        // A double tap flips between back and front facing, then refreshPreview
                        // recomputes the size and reopens the camera.
                        override fun onTap() {
                            cameraFacing = if (cameraFacing == CameraCharacteristics.LENS_FACING_BACK) CameraCharacteristics.LENS_FACING_FRONT
                            else CameraCharacteristics.LENS_FACING_BACK
                            refreshPreview()
                        }
                    },
                    resizeButton!!,
                    textureView!!,
                    aspectRatio,
                )
            )

            ViewUtils.setViewAlpha(textureView!!, appSettings.cameraOpacity)

            windowManager.addView(previewFrame, layoutParams)

            // The thread must be running before any session or preview call uses its handler.
            backgroundHandler = BackgroundHandler().apply { startBackgroundThread() }

            // if facecam is 1:1, crop it with circle
            if (aspectRatio == 1.0) {
                view.outlineProvider = RoundOutlineProvider()
                view.clipToOutline = true
            }

            // If the surface already exists, no availability callback will follow, so the camera
            // opens here; otherwise onSurfaceTextureAvailable opens it.
            if (view.isAvailable) {
                openCamera(view.width, view.height)
            } else {
                view.surfaceTextureListener = this
            }
        }
    }

    /**
     * Gives height over width, since updateLayoutSize multiplies the width by it: 0 gives 4:3, 1
     * gives 16:9 and any other value 1:1, which also enables the circular clip.
     */
    private val aspectRatio: Double
        get() = when (appSettings.facecamRatio) {
            0 -> 4.0 / 3.0 // 4:3
            1 -> 16.0 / 9.0 // 16:9
            else -> 1.0 // 1:1
        }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        openCamera(width, height)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        configureTransform(width, height)
    }

    /**
     * Frees the camera when the surface goes away; under the TextureView listener contract,
     * returning false means the view does not release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        closeCamera()
        return false
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    /**
     * Relies on createSurfaceList having built requestBuilder and on onConfigured having stored
     * the session; the repeating request keeps frames flowing to the texture until the session
     * closes.
     */
    private fun startPreview() {
        if (cameraDevice == null) return

        setControlMode(requestBuilder!!)

        // Finally, we start displaying the camera preview.
        HandlerThread("CameraPreview").start()
        try {
            if (autoFocusSupported) {
                // Auto focus should be continuous for camera preview.
                requestBuilder!!.set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                )
            }

            captureSession!!.setRepeatingRequest(requestBuilder!!.build(), null, backgroundHandler!!.handler)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * Any advertised mode other than OFF counts as support, e.g. a list holding only OFF leaves it
     * false, while OFF plus AUTO sets it true.
     */
    private fun checkAutoFocus(characteristics: CameraCharacteristics) {
        autoFocusSupported = false
        characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)?.also {
            for (mode in it) {
                if (mode != CameraMetadata.CONTROL_AF_MODE_OFF) {
                    autoFocusSupported = true
                    break
                }
            }
        }
    }

    /**
     * The session closes before the device; holding the permit makes a close issued mid-open wait
     * for the device callback, and an interrupt while waiting is rethrown as a RuntimeException.
     */
    private fun closeCamera() {
        try {
            cameraLock.acquire()
            captureSession?.let {
                it.close()
                captureSession = null
            }

            cameraDevice?.let {
                it.close()
                cameraDevice = null
            }
        } catch (e: InterruptedException) {
            e.printStackTrace()
            throw RuntimeException("Interrupted while trying to lock camera closing.")
        } finally {
            cameraLock.release()
        }
    }

    /**
     * Only rotations of 90 or 270 degrees get a transform; for 0 and 180 an identity matrix is
     * set, clearing any earlier one.
     */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        textureView?.let {
            if (previewSize == null) {
                return
            }
            var rotationAngle = context.getDefaultDisplay().rotation

            val matrix = Matrix()
            val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
            val bufferRect = RectF(0f, 0f, previewSize!!.height.toFloat(), previewSize!!.width.toFloat())

            val centerX = viewRect.centerX()
            val centerY = viewRect.centerY()
            if (Surface.ROTATION_90 == rotationAngle || Surface.ROTATION_270 == rotationAngle) {
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)

                // Scaling by the larger of the two ratios fills the view on both axes, cropping
                // the overflow on one of them.
                val scale = Math.max(viewHeight.toFloat() / previewSize!!.height, viewWidth.toFloat() / previewSize!!.width)
                matrix.postScale(scale, scale, centerX, centerY)
                // ROTATION_90 has the value 1, giving -90 degrees, and ROTATION_270 has the value
                // 3, giving 90 degrees.
                matrix.postRotate(((rotationAngle - 2) * 90).toFloat(), centerX, centerY)
            }

            it.setTransform(matrix)
        }
    }

    /**
     * Also creates requestBuilder, so it has to run before startPreview; on a
     * CameraAccessException the list comes back empty.
     */
    private fun createSurfaceList(): List<Surface> {
        val surfaces = ArrayList<Surface>()

        try {
            val surfaceTexture = textureView!!.surfaceTexture!!
            // The buffer size matches the chosen preview size, so frames arrive at the size the
            // output was picked for.
            surfaceTexture.setDefaultBufferSize(previewSize!!.width, previewSize!!.height)

            val template = if (appSettings.camera2ApiTemplateType == 0)  CameraDevice.TEMPLATE_PREVIEW
            else CameraDevice.TEMPLATE_RECORD

            requestBuilder = cameraDevice!!.createCaptureRequest(template)

            val previewSurface = Surface(surfaceTexture)
            surfaces.add(previewSurface)
            requestBuilder!!.addTarget(previewSurface)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

        return surfaces
    }

    @SuppressLint("MissingPermission")
    private fun openCamera(viewWidth: Int, viewHeight: Int) {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // Gives up after 3 seconds if an earlier open still holds the permit.
            if (!cameraLock.tryAcquire(3000, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }

            // The id picked by index is only a fallback, null when there is no camera at that
            // index. The first camera whose lens faces opposite to cameraFacing replaces it.
            var cId = manager.cameraIdList.getOrNull(cameraFacing)
            val toggleFacing = if (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                CameraCharacteristics.LENS_FACING_BACK
            } else {
                CameraCharacteristics.LENS_FACING_FRONT
            }

            // Checks every id and keeps the first one whose facing equals toggleFacing; if none
            // does, the index fallback stays.
            for (camera in manager.cameraIdList) {
                val c = manager.getCameraCharacteristics(camera)

                if (c.get(CameraCharacteristics.LENS_FACING)!! == toggleFacing) {
                    cId = camera
                    break
                }
            }

            // Without any camera to open, the !! throws the NullPointerException caught below.
            val characteristics = manager.getCameraCharacteristics(cId!!)
            checkAutoFocus(characteristics)

            // Choose the sizes for camera preview
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)

            // Ratios 0 and 2 take the first 4:3 output below 1440 wide and at most 1080 high, e.g.
            // 1280x960 since 960 * 4 / 3 = 1280; ratio 1 takes the first 16:9 output up to
            // 1920x1080, e.g. 1080 * 16 / 9 = 1920. With no match, previewSize stays null and the
            // next !! lands in the NullPointerException handler.
            when (appSettings.facecamRatio) {
                0, 2 -> {
                    previewSize = map!!.getOutputSizes(SurfaceTexture::class.java).firstOrNull {
                        it.width == it.height  * 4 / 3 && it.width < 1440 && it.height <= 1080
                    }
                }
                else -> {
                    previewSize = map!!.getOutputSizes(SurfaceTexture::class.java).firstOrNull {
                        it.width == it.height * 16 / 9 && it.width <= 1920 && it.height <= 1080
                    }
                }
            }

            // Orientation 0 follows the device, keeping the size in landscape and swapping it in
            // portrait; 2 always keeps it, and any other value always swaps it.
            when (appSettings.cameraOrientation) {
                0 -> {
                    if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        textureView!!.setAspectRatio(previewSize!!.width, previewSize!!.height)
                    } else {
                        textureView!!.setAspectRatio(previewSize!!.height, previewSize!!.width)
                    }
                }
                2 -> {
                    textureView!!.setAspectRatio(previewSize!!.width, previewSize!!.height)
                }
                else -> {
                    textureView!!.setAspectRatio(previewSize!!.height, previewSize!!.width)
                }
            }

            configureTransform(viewWidth, viewHeight)
            // With a null handler, the device callbacks run on the looper of the calling thread.
            manager.openCamera(cId, deviceStateCallback, null)

        } catch (e: CameraAccessException) {
            e.printStackTrace()
            // No device callback follows a failed open, so the permit is handed back here.
            cameraLock.release()
        } catch (e: NullPointerException) {
            e.printStackTrace()
            cameraLock.release()
        } catch (e: InterruptedException) {
            e.printStackTrace()
            throw RuntimeException("Interrupted while trying to lock camera opening.")
        }
    }

    private fun setControlMode(builder: CaptureRequest.Builder) {
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
    }

    private fun createCameraSession() {
        // Needs an opened device, an available surface and a chosen size; without them it returns,
        // and no preview starts for this open.
        if (cameraDevice == null || !textureView!!.isAvailable || previewSize == null) return
        try {
            // Android 11 and later use a SessionConfiguration with callbacks on the main executor;
            // older versions use the list form with callbacks on the background handler.
            if (MediaFileUtils.isAndroid11OrLater()) {
                cameraDevice!!.createCaptureSession(
                    SessionConfiguration(
                        SessionConfiguration.SESSION_REGULAR,
                        createSurfaceList().map { OutputConfiguration(it) }.toList(),
                        context.mainExecutor,
                        sessionStateCallback
                    )
                )
            } else {
                cameraDevice!!.createCaptureSession(
                    createSurfaceList(),
                    sessionStateCallback,
                    backgroundHandler!!.handler
                )
            }
        } catch (e: CameraAccessException) {
            Logger.e("Error access camera device.")
            e.printStackTrace()
        }
    }

    /**
     * Height is width times the ratio, e.g. 300 px at 16:9 gives 533; orientation 0 swaps only in
     * landscape and 2 always swaps, giving a wide window.
     */
    private fun updateLayoutSize() {
        width = appSettings.camera2PreviewWidth
        height = (width * aspectRatio).toInt()

        if (appSettings.cameraOrientation == 0) {
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                swapDimensions()
            }
        } else if (appSettings.cameraOrientation == 2) {
            swapDimensions()
        }
    }

    /**
     * XOR swap without a temporary, e.g. 300 and 400: width becomes 300 xor 400, height then comes
     * out as 300, and width as 400.
     */
    private fun swapDimensions() {
        width = width xor height
        height = width xor height
        width = width xor height
    }

    /**
     * Applies the recomputed size to the texture view, then closes and reopens the camera, so the
     * facing and preview size are chosen again.
     */
    fun refreshPreview() {
        updateLayoutSize()

        textureView!!.let {
            val layoutParams = it.layoutParams as FrameLayout.LayoutParams
            layoutParams.width = this.width
            layoutParams.height = this.height
            it.layoutParams = layoutParams

            closeCamera()
            openCamera(it.width, it.height)
        }
    }

    /**
     * Stops the thread before removing the window; clearing previewFrame makes a second call skip
     * removeView.
     */
    fun removePreview() {
        backgroundHandler?.stopBackgroundThread()

        previewFrame?.let {
            windowManager.removeView(it)
            previewFrame = null
        }
    }
}
