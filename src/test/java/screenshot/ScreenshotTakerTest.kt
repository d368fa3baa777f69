/*
 * Robolectric tests check how screenshots are captured and saved. A proxy IMediaProjection travels
 * as the consent binder and records in projectionStopped whether it was stopped. FrameShadow hands
 * the capture a frame of known pixels with padded rows, which setUp builds at the real display
 * size. A test starts TakeScreenShotService or a ScreenshotTaker and waits for the taker's
 * ImageReader. It then posts one frame through deliverFrame and waits for the service to stop or
 * the row to appear. It finally inspects the saved file, its MediaStore row or folder, its format
 * and the notification.
 */
package screenshot

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.compat.Compatibility
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.provider.MediaStore.MediaColumns
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import app.floating.RecordingButton
import app.media.FakeExternalStorage
import app.media.FakeMediaStore
import app.media.MediaTestSupport
import app.media.MediaTestSupport.app
import app.media.MediaTestSupport.waitUntil
import app.util.AppPreferences
import app.util.getDefaultDisplay
import app.util.getStoragePermissions
import com.sollazo.assistivetouch.taskscreenrecorder.activity.ScreenRecordSupportActivity
import com.sollazo.assistivetouch.taskscreenrecorder.service.MediaProjectionHolder
import com.sollazo.assistivetouch.taskscreenrecorder.service.ScreenRecorderService
import com.sollazo.assistivetouch.taskscreenrecorder.service.TakeScreenShotService
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScreenshotTakerTest.FrameShadow::class])
class ScreenshotTakerTest {

    /** The display's frame as the ImageReader hands it out: the test's pixels, rows padded as on a device. */
    @Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
    class FrameShadow : ShadowImageReader.ShadowSurfaceImage() {
        @Implementation
        fun getPlanes(): Array<Image.Plane> = arrayOf(object : Image.Plane() {
            override fun getRowStride() = (width + PAD) * 4
            override fun getPixelStride() = 4
            // duplicate() shares the frame's bytes but has its own position, so every read starts
            // at byte zero and leaves frame untouched.
            override fun getBuffer(): ByteBuffer = frame.duplicate()
        })
    }

    companion object {
        /**
         * Each row carries three padding pixels, so with a width of 320 the row stride is (320 +
         * 3) * 4 = 1292 bytes.
         */
        const val PAD = 3
        const val LEFT = 0xFFFF0000.toInt()
        const val RIGHT = 0xFF0000FF.toInt()
        /**
         * These live in the companion because Robolectric creates the shadow instance itself, and
         * this is the only way it can reach the test's frame.
         */
        var width = 0
        var height = 0
        lateinit var frame: ByteBuffer
    }

    /**
     * Set only when the projection proxy receives stop.
     */
    private var projectionStopped = false
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Reads a private field by reflection, used for imageReader, screenshotTaker and magicButton.
     */
    private fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    @Before
    fun setUp() {
        MediaTestSupport.freshSettings()
        FakeMediaStore.install()
        // As on a device for this app (targetSdk 30): the MediaProjection callback rule binds Android 14 targets only.
        Compatibility.setBehaviorChangeDelegate(object : Compatibility.BehaviorChangeDelegate {
            override fun isChangeEnabled(changeId: Long) = changeId != 269849258L
        })
        // Left half red, right half blue; the row padding is green, so it shows if it is kept.
        val metrics = DisplayMetrics().also { app.getDefaultDisplay().getRealMetrics(it) }
        width = metrics.widthPixels
        height = metrics.heightPixels
        // Four bytes per pixel over width + PAD pixels per row, for every row.
        frame = ByteBuffer.allocate((width + PAD) * 4 * height)
        // Pixels with x below width / 2 get LEFT and the rest of the visible row gets RIGHT; x
        // from width onward is padding.
        repeat(height) { repeat(width + PAD) { x -> frame.putInt(if (x >= width) 0xFF00FF00.toInt() else if (x < width / 2) LEFT else RIGHT) } }
        // Rewinds so the duplicates handed out start at the first pixel.
        frame.rewind()
    }

    @After
    fun tearDown() = Compatibility.clearBehaviorChangeDelegate()

    /** Consent data as the capture dialog returns it: the projection token travels as a binder. */
    private fun projectionData(): Intent {
        // lateinit because asBinder must return a binder that is built only after the proxy
        // exists.
        lateinit var binder: Binder
        // Covers every IMediaProjection call: stop sets the flag, asBinder returns the binder,
        // boolean methods return true, int methods return 0, and all others return null.
        val impl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
            when {
                method.name == "stop" -> { projectionStopped = true; null }
                method.name == "asBinder" -> binder
                method.returnType == java.lang.Boolean.TYPE -> true
                method.returnType == Integer.TYPE -> 0
                else -> null
            }
        } as IMediaProjection
        binder = object : Binder() {
            // Returning the proxy here lets the binder be turned back into the IMediaProjection in
            // the same process.
            override fun queryLocalInterface(descriptor: String): IInterface = impl
        }
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
    }

    /** The virtual display shows its first frame to the taker's ImageReader. */
    private fun deliverFrame(taker: () -> Any?) {
        // The taker builds its ImageReader asynchronously, and the lambda is called again on each
        // poll because the service may assign its taker later.
        waitUntil { taker()?.field("imageReader") != null }
        val surface = (taker()!!.field("imageReader") as ImageReader).surface
        // Posting one canvas makes the surface produce an image, whose pixels FrameShadow
        // supplies.
        surface.unlockCanvasAndPost(surface.lockCanvas(null))
    }

    /** The icon's screenshot when not recording (take-action extra 2): consent, then the service it starts. */
    private fun consentedFromTheIcon(): Intent {
        // Storage and overlay permissions are granted so the activity goes straight to the
        // projection consent request.
        shadowOf(app).grantPermissions(*getStoragePermissions())
        ShadowSettings.setCanDrawOverlays(true)
        val start = Intent(app, ScreenRecordSupportActivity::class.java).putExtra("EXTRA_KEY_TAKE_ACTION", 2)
        val activity = Robolectric.buildActivity(ScreenRecordSupportActivity::class.java, start).setup().get()
        // The consent request is answered OK with the fake projection; the activity then starts
        // the screenshot service, whose intent is returned.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, projectionData())
        return shadowOf(app).nextStartedService.also { assertEquals(TakeScreenShotService::class.java.name, it.component!!.className) }
    }

    /** Starts the service as ScreenRecordSupportActivity does after consent, then a frame arrives. */
    private fun takeScreenshot(
        intent: Intent = Intent(app, TakeScreenShotService::class.java)
            .putExtra("EXTRA_RESULT_CODE", Activity.RESULT_OK)
            .putExtra("EXTRA_DATA", projectionData())
    ): TakeScreenShotService {
        val service = Robolectric.buildService(TakeScreenShotService::class.java, intent).create().startCommand(0, 1).get()
        deliverFrame { service.field("screenshotTaker") }
        // The service stops itself once the image is saved, and that stop marks the end of the
        // capture.
        waitUntil { shadowOf(app).nextStoppedService != null }
        return service
    }

    @Test
    fun screenshotIsSavedToMediaStoreAndNotified() {
        // Setting 4 selects PNG, as the format map in formatFollowsTheSetting shows.
        MediaTestSupport.prefs().edit().putInt("SCREENSHOT_FORMAT_AND_QUALITY", 4).commit()

        val service = takeScreenshot(consentedFromTheIcon())

        assertNotNull(shadowOf(service).lastForegroundNotification)
        val row = FakeMediaStore.table("images").single()
        assertEquals("DCIM/", row[MediaColumns.RELATIVE_PATH])
        assertEquals("image/png", row[MediaColumns.MIME_TYPE])
        assertEquals(0, row[MediaColumns.IS_PENDING])
        // The name is four digits followed by five underscore-separated pairs of digits and .png.
        assertTrue(row[MediaColumns.DISPLAY_NAME].toString().matches(Regex("\\d{4}(_\\d\\d){5}\\.png")))
        val image = ImageIO.read(row.file)
        assertEquals(width to height, image.width to image.height)
        // The first pixel and the last visible pixel must be red and blue; green padding or a
        // wrong stride would change them.
        assertEquals(LEFT, image.getRGB(0, 0))
        assertEquals(RIGHT, image.getRGB(width - 1, height - 1))
        // A stand-alone screenshot stops its projection.
        assertTrue(projectionStopped)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "ACTION_SHOW_MOVE_BUTTON" })
        val posted = notifications.getNotification(1238)
        // Notification 1238 opens the saved row's uri and carries the image as its picture.
        assertEquals(row.uri, shadowOf(posted.contentIntent).savedIntent.data)
        assertNotNull(posted.extras.get(Notification.EXTRA_PICTURE))
    }

    @Test
    fun formatFollowsTheSetting() {
        // Settings 0, 4 and 5 give jpeg, png and webp; a jpeg file ends in .jpg.
        for ((setting, type) in mapOf(0 to "jpeg", 4 to "png", 5 to "webp")) {
            MediaTestSupport.prefs().edit().putInt("SCREENSHOT_FORMAT_AND_QUALITY", setting).commit()
            // Clears earlier rows so that single() sees only this run's row.
            FakeMediaStore.rows.clear()
            takeScreenshot()
            val row = FakeMediaStore.table("images").single()
            assertEquals("image/$type", row[MediaColumns.MIME_TYPE])
            assertTrue(row[MediaColumns.DISPLAY_NAME].toString().endsWith(if (type == "jpeg") ".jpg" else ".$type"))
            // Standard ImageIO has no WebP reader, so only the jpeg and png contents are checked.
            if (type != "webp") assertEquals(type, ImageIO.getImageReaders(ImageIO.createImageInputStream(row.file)).next().formatName.lowercase())
        }
    }

    @Test
    fun chosenFolderGetsTheScreenshotInsteadOfMediaStore() {
        FakeExternalStorage.install()
        val folder = FakeExternalStorage.file("primary:Pictures/Shots").apply { mkdirs() }
        // Storage type 1, together with a tree uri, sends the file to that folder instead of to
        // MediaStore.
        MediaTestSupport.prefs().edit()
            .putInt("SCREENSHOT_FORMAT_AND_QUALITY", 4)
            .putInt("LOCATION_STORAGE_TYPE", 1)
            .putString("EXTERNAL_STORAGE_URI", MediaTestSupport.treeUri("Pictures/Shots").toString())
            .commit()

        takeScreenshot()

        assertTrue(FakeMediaStore.table("images").isEmpty())
        val saved = folder.listFiles()!!.single()
        assertTrue(saved.name.endsWith(".png"))
        assertEquals(width, ImageIO.read(saved).width)
        // The notification text ends with the saved file's name.
        assertTrue(notifications.getNotification(1238).extras.getCharSequence(Notification.EXTRA_TEXT)!!.endsWith(saved.name))
    }

    @Test
    fun duringARecordingTheControlsButtonUsesTheRecordingsProjectionAndTheControlsComeBack() {
        // A held projection plus a registered recorder service make the taker act as if a
        // recording were running.
        MediaProjectionHolder.setProjection(app, Activity.RESULT_OK, projectionData())
        ScreenRecorderService.setService(Robolectric.buildService(ScreenRecorderService::class.java).get())
        // The floating recording controls, whose magicButton must vanish for the capture and
        // return afterwards.
        val controls = RecordingButton(app, app.getSystemService(Context.WINDOW_SERVICE) as WindowManager, AppPreferences.getInstance(app))
        val button = controls.field("magicButton") as View
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // Adds an accelerometer, so the taker can register the rotation listener that is awaited
        // below.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        try {
            val taker = ScreenshotTaker(app)
            taker.startCommand(null)
            // The controls are hidden first, and the taker listens to the sensor before any frame
            // arrives.
            waitUntil { button.visibility == View.GONE }
            waitUntil { sensors.listeners.isNotEmpty() }
            deliverFrame { taker }
            waitUntil { FakeMediaStore.table("images").isNotEmpty() && button.visibility == View.VISIBLE }
            // The projection belongs to the recording, so it is not stopped.
            assertFalse(projectionStopped)
            // the projection lives on, but a later rotation no longer rebuilds the display for another frame
            assertTrue(sensors.listeners.isEmpty())
            // Only the default display remains, so the taker's virtual display was released.
            assertEquals(1, app.getSystemService(DisplayManager::class.java).displays.size)
        } finally {
            // Unregisters the recorder and removes the controls' window even if an assertion
            // failed.
            ScreenRecorderService.setService(null)
            controls.destroy()
        }
    }
}
