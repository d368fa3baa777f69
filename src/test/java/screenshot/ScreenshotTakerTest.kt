package screenshot

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.Display
import app.media.FakeExternalStorage
import app.media.FakeMediaStore
import app.media.MediaTestSupport
import app.media.MediaTestSupport.app
import app.media.MediaTestSupport.waitUntil
import com.sollazo.assistivetouch.taskscreenrecorder.service.TakeScreenShotService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageReader
import java.io.File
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
            override fun getRowStride() = (frameWidth + PAD) * 4
            override fun getPixelStride() = 4
            override fun getBuffer(): ByteBuffer = frame.duplicate()
        })
    }

    companion object {
        const val PAD = 3
        const val LEFT = 0xFFFF0000.toInt()
        const val RIGHT = 0xFF0000FF.toInt()
        var frameWidth = 0
        lateinit var frame: ByteBuffer
    }

    private var projectionStopped = false

    @Before
    fun setUp() {
        MediaTestSupport.freshSettings()
        FakeMediaStore.install()
    }

    /** Consent data as the capture dialog returns it: the projection token travels as a binder. */
    private fun projectionData(): Intent {
        lateinit var binder: Binder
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
            override fun queryLocalInterface(descriptor: String): IInterface = impl
        }
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
    }

    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /** Left half red, right half blue; the row padding is green, so it shows if it is kept. */
    private fun makeFrame(): Pair<Int, Int> {
        val metrics = DisplayMetrics()
        app.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics)
        val (w, h) = metrics.widthPixels to metrics.heightPixels
        frameWidth = w
        frame = ByteBuffer.allocate((w + PAD) * 4 * h)
        repeat(h) { repeat(w + PAD) { x -> frame.putInt(if (x >= w) 0xFF00FF00.toInt() else if (x < w / 2) LEFT else RIGHT) } }
        frame.rewind()
        return w to h
    }

    /** Starts the service as ScreenRecordSupportActivity does after consent, then delivers one frame. */
    private fun takeScreenshot(): TakeScreenShotService {
        val intent = Intent(app, TakeScreenShotService::class.java)
            .putExtra("EXTRA_RESULT_CODE", Activity.RESULT_OK)
            .putExtra("EXTRA_DATA", projectionData())
        val service = Robolectric.buildService(TakeScreenShotService::class.java, intent).create().startCommand(0, 1).get()
        waitUntil { service.field("recorder")?.field("imageReader") != null }
        val reader = service.field("recorder")!!.field("imageReader") as ImageReader
        reader.surface.unlockCanvasAndPost(reader.surface.lockCanvas(null))
        waitUntil { shadowOf(app).nextStoppedService != null }
        return service
    }

    @Test
    fun screenshotIsSavedToMediaStoreAndNotified() {
        MediaTestSupport.prefs().edit().putInt("SCREENSHOT_FORMAT_AND_QUALITY", 4).commit()
        val (w, h) = makeFrame()

        val service = takeScreenshot()

        assertNotNull(shadowOf(service).lastForegroundNotification)
        val row = FakeMediaStore.table("images").single()
        assertEquals("DCIM/", row[MediaStore.MediaColumns.RELATIVE_PATH])
        assertEquals("image/png", row[MediaStore.MediaColumns.MIME_TYPE])
        assertEquals(0, row[MediaStore.MediaColumns.IS_PENDING])
        assertTrue(row[MediaStore.MediaColumns.DISPLAY_NAME].toString().matches(Regex("\\d{4}(_\\d\\d){5}\\.png")))
        val image = ImageIO.read(row.file)
        assertEquals(w to h, image.width to image.height)
        assertEquals(LEFT, image.getRGB(0, 0))
        assertEquals(RIGHT, image.getRGB(w - 1, h - 1))
        assertTrue(projectionStopped)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "ACTION_SHOW_MOVE_BUTTON" })
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1238)
        assertEquals(row.uri, shadowOf(posted.contentIntent).savedIntent.data)
    }

    @Test
    fun formatFollowsTheSetting() {
        makeFrame()
        val expected = mapOf(0 to "jpg", 3 to "jpg", 4 to "png", 5 to "webp")
        for ((setting, extension) in expected) {
            MediaTestSupport.prefs().edit().putInt("SCREENSHOT_FORMAT_AND_QUALITY", setting).commit()
            FakeMediaStore.rows.clear()
            takeScreenshot()
            val row = FakeMediaStore.table("images").single()
            assertTrue(row[MediaStore.MediaColumns.DISPLAY_NAME].toString().endsWith(".$extension"))
            assertEquals(if (extension == "jpg") "image/jpeg" else "image/$extension", row[MediaStore.MediaColumns.MIME_TYPE])
            val magic = row.file.readBytes().take(2).toByteArray()
            if (extension == "jpg") assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), magic)
            if (extension == "png") assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte()), magic)
        }
    }

    @Test
    fun chosenFolderGetsTheScreenshotInsteadOfMediaStore() {
        FakeExternalStorage.install()
        val folder = FakeExternalStorage.file("primary:Pictures/Shots").apply { mkdirs() }
        MediaTestSupport.prefs().edit()
            .putInt("SCREENSHOT_FORMAT_AND_QUALITY", 4)
            .putInt("LOCATION_STORAGE_TYPE", 1)
            .putString("EXTERNAL_STORAGE_URI", MediaTestSupport.treeUri("Pictures/Shots").toString())
            .commit()
        val (w, _) = makeFrame()

        takeScreenshot()

        assertTrue(FakeMediaStore.table("images").isEmpty())
        val saved: File = folder.listFiles()!!.single()
        assertTrue(saved.name.endsWith(".png"))
        assertEquals(w, ImageIO.read(saved).width)
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1238)
        assertEquals(saved.name, posted.extras.getString("android.text")!!.substringAfterLast(' '))
    }
}
