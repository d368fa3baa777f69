/*
 * Takes a single screenshot by mirroring the default display through a MediaProjection into an
 * ImageReader and saving the first frame that arrives. startCommand sets the file-name pattern,
 * then either stores a new projection or hides the floating controls during a recording, waits 300
 * ms and calls startCapture, which builds the virtual display and watches for rotation and
 * projection stop. ImageListener turns the frame into a Bitmap, frees the capture objects, picks a
 * MediaStore entry, tree document or plain file, and hands off to ScreenShotUtils, whose callback
 * stops the capture and the service. The projection sits in a companion field shared by every
 * instance.
 */
package screenshot

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.net.Uri
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.Display
import android.view.OrientationEventListener
import android.view.Surface
import androidx.documentfile.provider.DocumentFile
import app.floating.MagicButton
import app.floating.RecordingButton
import com.sollazo.assistivetouch.taskscreenrecorder.service.MediaProjectionHolder
import app.util.AppDispatchers
import app.util.AppPreferences
import app.util.MediaFileUtils
import app.util.StoragePaths
import app.util.getDefaultDisplay
import com.sollazo.assistivetouch.taskscreenrecorder.service.ScreenRecorderService
import com.sollazo.assistivetouch.taskscreenrecorder.service.TakeScreenShotService
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The scope delegates to a MainScope, so cancelScope also cancels a capture still waiting in
 * startCommand's delay.
 */
class ScreenshotTaker(private val context: Context) : CoroutineScope {

    private val scope = MainScope()
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private var display: Display? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    /**
     * Set in startCommand before any capture starts; the save helpers format the current time with
     * it to name the file.
     */
    private lateinit var fileFormat: SimpleDateFormat

    // 화면 회전 및 오리엔테이션
    private var orientationListener: OrientationListener? = null
    /**
     * Read once in startCapture and reused by every createVirtualDisplay, including the rebuilds
     * after a rotation.
     */
    private var density: Int = 0

    /**
     * Real display size from the latest createVirtualDisplay; ImageListener sizes and crops the
     * bitmap with these, so after a rotation they hold the swapped dimensions.
     */
    private var width: Int = 0
    private var height: Int = 0

    // 설정
    private lateinit var appSettings: AppPreferences
    private var surface: Surface? = null

    /**
     * MediaProjection 가져오기 및 설정
     */
    private fun handleIntent(data: Intent) {
        // A missing result code counts as RESULT_OK, while a missing EXTRA_DATA intent throws at
        // the !!.
        val resultCode = data.getIntExtra("EXTRA_RESULT_CODE", Activity.RESULT_OK)
        val projectionData = data.getParcelableExtra<Intent>("EXTRA_DATA")!!

        MediaProjectionHolder.setProjection(context, resultCode, projectionData)
    }

    /**
     * VirtualDisplay 생성
     */
    @SuppressLint("WrongConstant")
    private fun createVirtualDisplay() {
        val metrics = DisplayMetrics()
        // Needs display and projection already set by startCapture, so calling this earlier
        // throws.
        display!!.getRealMetrics(metrics)

        width = metrics.widthPixels
        height = metrics.heightPixels
        // The reader buffers at most one image, and only the first one is saved because the
        // listener releases everything after it.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1)
        surface = imageReader!!.surface
        // AUTO_MIRROR makes the virtual display copy the default display's content into the
        // reader's surface.
        virtualDisplay = projection!!.createVirtualDisplay("TakeScreenshot",
                width, height, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null)
        imageReader!!.setOnImageAvailableListener(ImageListener(), null)

    }

    /**
     * 오버레이 상태 업데이트
     */
    private fun updateOverlaysState(hide: Boolean) {
        MagicButton.instance?.setHidden(hide)
        RecordingButton.instance?.setButtonVisible(!hide)
    }

    /**
     * 리소스 해제
     */
    private fun releaseResources() {
        // Each field is nulled so a later stopCapture or rotation rebuild finds nothing to release
        // twice.
        imageReader?.close()
        imageReader = null
        surface?.release()
        surface = null
        // The projection may live on for the recorder, so the display is released here.
        virtualDisplay?.release()
        virtualDisplay = null
        // The frame is taken: later rotations must not rebuild the display and save another one.
        orientationListener?.disable()
    }

    /**
     * 캡처 시작
     */
    private fun startCapture() {
        projection = MediaProjectionHolder.projection
        // Without a projection no display is created, so no frame, no save and no completion
        // callback follow.
        if (projection == null) return
        display = context.getDefaultDisplay()
        val metrics = DisplayMetrics()
        display!!.getRealMetrics(metrics)
        // Density must be known before createVirtualDisplay, which passes it to the projection.
        density = metrics.densityDpi

        createVirtualDisplay()

        // 화면 회전 처리
        val orientationListener = OrientationListener(context)
        // On devices without an orientation sensor the listener stays off and a rotation during
        // capture is not handled.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable()
        }
        this.orientationListener = orientationListener

        projection!!.registerCallback(ProjectionCallback(), null)
    }

    /**
     * 열려진 모든 CoroutineScope 작업 종료
     */
    fun cancelScope() = scope.cancel()

    /**
     * 시작
     */
    fun startCommand(intent: Intent?) {
        appSettings = AppPreferences.getInstance(context)

        // A prefix is wrapped in quotes so SimpleDateFormat copies it literally: prefix shot with
        // pattern yyyyMMdd gives 'shot'_yyyyMMdd, naming files shot_ followed by the date digits.
        fileFormat =
            if (appSettings.saveFilePrefix.isNullOrEmpty()) {
                SimpleDateFormat(appSettings.fileNameFormat, Locale.getDefault())
            } else SimpleDateFormat("'${appSettings.saveFilePrefix}'_${appSettings.fileNameFormat}", Locale.getDefault())

        launch(AppDispatchers.main) {
            // While recording, the recorder's projection is reused and the controls are hidden
            // instead; otherwise the intent's projection data is stored in the holder first.
            if (ScreenRecorderService.isRecording() || intent == null) {
                updateOverlaysState(true)
            } else {
                handleIntent(intent)
            }

            // The capture begins 300 ms after the overlays are told to hide or the projection is
            // stored.
            delay(300L)
            startCapture()
        }
    }

    /**
     * 정지
     */
    fun stopCapture() {
        try {
            // Read before stopping anything, so a running recording keeps its projection alive.
            val isRecorderIdle = !ScreenRecorderService.isRecording()

            projection?.let { p ->
                if (isRecorderIdle) {
                    // 화면 녹화 중이 아닐 때만 MediaProjection 을 정지한다.
                    p.stop()
                }

                releaseResources()
            }

            // Cleared in both cases; the next startCapture reads the holder again.
            projection = null
        } catch (e: Exception) {
            Timber.d(e, "Error stop screenshot -> ")
        }
    }

    private inner class ImageListener : ImageReader.OnImageAvailableListener {

        override fun onImageAvailable(reader: ImageReader) {
            // Returns null when no image is queued, and the callback then does nothing.
            val image = reader.acquireNextImage() ?: return

            val plane = image.planes[0]
            val buffer = plane.buffer
            val pixelStride = plane.pixelStride
            val rowStride = plane.rowStride
            // Rows may carry padding: width 1080, pixelStride 4 and rowStride 4352 give 4352 -
            // 4320 = 32 bytes, so the bitmap is made 1088 pixels wide and then cropped back to
            // 1080.
            val rowPadding = rowStride - pixelStride * width

            // create bitmap
            val bmp = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888)
            bmp.copyPixelsFromBuffer(buffer)
            val bitmap = Bitmap.createBitmap(bmp, 0, 0, width, height)
            image.close()

            // Releasing right after the first frame stops further frames and disables the
            // orientation rebuilds.
            releaseResources()

            // 저장할 파일 형식
            val extensionPair = when (appSettings.screenshotFormatAndQuality) {
                4 -> ".png" to "png"
                5 -> ".webp" to "webp"
                else -> ".jpg" to "jpeg"
            }

            val mediaFile: DocumentFile?
            val fileUri: Uri?

            if (MediaFileUtils.isAndroid10OrLater()) {
                if (appSettings.locationStorageType == 0) {
                    mediaFile = null
                    fileUri = saveToMediaStore(extensionPair.first, extensionPair.second)
                } else {
                    fileUri = null
                    mediaFile = saveToTree(extensionPair.first, extensionPair.second)
                }
            } else {
                mediaFile = if (appSettings.locationStorageType == 0) {
                    saveToFile(extensionPair.first)
                } else saveToTree(extensionPair.first, extensionPair.second)

                fileUri = null
            }

            // 이동 버튼 다시 표시
            context.sendBroadcast(Intent("ACTION_SHOW_MOVE_BUTTON"))

            // The callback restores the controls hidden for a recording, then stops the capture
            // and TakeScreenShotService.
            ScreenShotUtils.storeScreenShot(context, bitmap, mediaFile, fileUri, appSettings) {
                // The controls hidden for the capture during a recording are shown again.
                if (ScreenRecorderService.isRecording()) updateOverlaysState(false)
                stopCapture()
                context.stopService(Intent(context, TakeScreenShotService::class.java))
            }
        }

        /**
         * MediaStore 파일로 저장
         */
        private fun saveToMediaStore(extension: String, mimeType: String): Uri {

            // The row goes into the external volume's image collection, under the relative path
            // returned by getRelativeVideoPath.
            val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)

            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileFormat.format(Date()) + extension)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/$mimeType")
                put(MediaStore.MediaColumns.RELATIVE_PATH, StoragePaths.getRelativeVideoPath())
                // IS_PENDING 1 inserts the entry as pending, hidden from other apps while the flag
                // stays set.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }

            // A failed insert throws here.
            return context.contentResolver.insert(collection, values)!!
        }

        /**
         * 파일로 저장
         */
        private fun saveToFile(extension: String): DocumentFile {
            val mediaDirectory = appSettings.videoDirectory

            return DocumentFile.fromFile(File(mediaDirectory, fileFormat.format(Date()) + extension))
        }

        /**
         * Tree 형태로 가져와 저장
         */
        private fun saveToTree(extension: String, mimeType: String): DocumentFile? {
            // Returns null when no tree URI is stored, the tree cannot be opened, the directory is
            // missing or not writable, or createFile fails.
            val mediaUri = appSettings.externalStorageUri?.let {
                Uri.parse(it)
            } ?: return null

            val pickedDir = DocumentFile.fromTreeUri(context, mediaUri) ?: return null

            if (!pickedDir.isDirectory || !pickedDir.canWrite()) return null

            return pickedDir.createFile("image/$mimeType", fileFormat.format(Date()) + extension)
        }
    }

    private inner class ProjectionCallback : MediaProjection.Callback() {

        /**
         * Undoes the capture setup when the system or stopCapture ends the projection, so no frame
         * or rotation rebuild follows.
         */
        override fun onStop() {
            virtualDisplay?.release()

            imageReader?.setOnImageAvailableListener(null, null)

            orientationListener?.disable()

            projection?.unregisterCallback(this)
        }
    }

    /**
     * Starts at 0, which equals Surface.ROTATION_0, so the first callback in the default
     * orientation triggers no rebuild.
     */
    private var rotation: Int = 0

    /*
     화면 회전 변경을 감지하여 새 방향으로 VirtualDisplay 를 다시 만드는 리스너
     */
    private inner class OrientationListener(context: Context) : OrientationEventListener(context) {

        override fun onOrientationChanged(orientation: Int) {
            // 멀티 스레드 안정성 확인
            synchronized(this) {
                val rotation = display!!.rotation

                // Callbacks arrive for every sensor angle change, but only a change of display
                // rotation, such as 0 to ROTATION_90, rebuilds the display.
                if (rotation != this@ScreenshotTaker.rotation) {
                    this@ScreenshotTaker.rotation = rotation

                    try {
                        // 가상 디스플레이를 해제하면 다른 방향으로 새 디스플레이를 만들 수 있다.
                        virtualDisplay?.release()
                        imageReader?.setOnImageAvailableListener(null, null)
                        imageReader?.close()
                        // The rebuild reads fresh metrics, so the new reader and bitmap use the
                        // rotated width and height.
                        createVirtualDisplay()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    companion object {
        /**
         * Shared by all instances and overwritten by each startCapture from MediaProjectionHolder.
         */
        private var projection: MediaProjection? = null
    }
}
