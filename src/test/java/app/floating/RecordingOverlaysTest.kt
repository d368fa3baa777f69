/*
 * Drives ScreenRecorderService under Robolectric, from its start intent into recording, and checks
 * the floating windows it opens: the countdown, the face-cam bubble or camera window, the drawing
 * canvas, the magic and recording-time buttons, and stop-by-shake. Each test writes its settings
 * to shared preferences first. It then calls startRecording, which builds the service with a
 * consent result and sends one start command. waitUntilRecording polls the shadow of the service's
 * MediaRecorder until it reports recording. Notification buttons are reached by inflating the last
 * foreground notification and clicking views in it.
 */
package app.floating

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.MediaRecorder
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.camera.overlay.FaceCamWindow
import app.floating.OverlayTestSupport.twoCameras
import app.floating.OverlayTestSupport.windows
import app.recorder.DefaultRecorderSession
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.customview.WindowPreview
import com.sollazo.assistivetouch.customview.simpledawer.DrawView
import com.sollazo.assistivetouch.taskscreenrecorder.FakeMediaProvider
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.app
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.field
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.freshSettings
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.idle
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.prefs
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.projectionData
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.waitFor
import com.sollazo.assistivetouch.taskscreenrecorder.service.ScreenRecorderService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSensor

/** The floating windows as the recording service and its notification's buttons open them. */
@RunWith(RobolectricTestRunner::class)
class RecordingOverlaysTest {

    /**
     * Set by startRecording so tearDown can destroy the service; it stays null in a test that
     * never starts one.
     */
    private var controller: ServiceController<ScreenRecorderService>? = null

    @Before
    fun setUp() {
        freshSettings().recordingEngine = 1
        // No countdown, no sound and a fixed video size are where every test starts; the countdown
        // test overrides the countdown.
        prefs().edit().putInt("COUNT_DOWN_TIME", 0).putBoolean("RECORD_SOUND", false)
            .putString("VIDEO_SIZE", "1280:720").commit()
        // The "media" authority is answered by FakeMediaProvider, so the service's media-store
        // calls stay inside the test process.
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, "media")
    }

    @After
    fun tearDown() {
        // The service is destroyed only while it still reports recording, so a service that has
        // already stopped itself (as in the shake test) is skipped.
        if (ScreenRecorderService.isRecording()) controller?.destroy()
        idle()
    }

    /** The consent's OK as the support activity hands it to the service. */
    private fun startRecording(beforeStart: (ScreenRecorderService) -> Unit = {}): ScreenRecorderService {
        // These are the extras the service reads at start: a RESULT_OK code and the projection
        // data.
        val intent = Intent(app, ScreenRecorderService::class.java)
            .putExtra("EXTRA_RESULT_CODE", Activity.RESULT_OK)
            .putExtra("EXTRA_DATA", projectionData())
        // create() runs only onCreate; the start command is sent on its own so beforeStart can act
        // between the two.
        controller = Robolectric.buildService(ScreenRecorderService::class.java, intent).create()
        // beforeStart sees the created service before onStartCommand, for example to add a sensor
        // before the service registers for sensor events.
        beforeStart(controller!!.get())
        controller!!.startCommand(0, 1)
        return controller!!.get()
    }

    /**
     * Follows the service's private "recorder" session to its MediaRecorder and returns that
     * shadow's state; it is null while either field is unset, so callers can poll before recording
     * begins.
     */
    private fun recorderState(service: ScreenRecorderService): Int? =
        field<DefaultRecorderSession>(service, "recorder")?.let { field<MediaRecorder>(it, "mediaRecorder") }
            ?.let { shadowOf(it).state }

    /**
     * After the state reaches STATE_RECORDING, one more idle lets work posted as recording begins
     * run before the test looks at windows.
     */
    private fun waitUntilRecording(service: ScreenRecorderService) =
        waitFor { recorderState(service).takeIf { it == ShadowMediaRecorder.STATE_RECORDING } }.let { idle() }

    /**
     * Each call inflates the notification's RemoteViews afresh into a throwaway FrameLayout, so a
     * click always goes through the notification as it stands at that moment.
     */
    private fun notificationButton(service: ScreenRecorderService, id: Int): View =
        shadowOf(service).lastForegroundNotification.contentView.apply(app, FrameLayout(app)).findViewById(id)

    @Test
    fun countdownOfTheStoredSecondsRunsInACentredWindowThenRecordingStarts() {
        prefs().edit().putInt("COUNT_DOWN_TIME", 3).commit()
        // Animation frames follow the test clock instead of running to their end at once.
        ShadowChoreographer.setPaused(true)
        val service = startRecording()

        // The countdown window is whichever window holds txtCountDownTime.
        val window = waitFor { windows().firstOrNull { it.findViewById<View>(R.id.txtCountDownTime) != null } }
        val text = window.findViewById<TextView>(R.id.txtCountDownTime)
        // Collects each distinct text the countdown shows, starting with its first.
        val shown = mutableListOf(text.text.toString())
        var elapsed = 0
        // Moves the clock 50 ms at a time until the window is removed; the 5 s cap ends the loop
        // if the window never closes.
        while (windows().contains(window) && elapsed < 5000) {
            // Recording must not begin while the countdown window is still on screen.
            assertFalse(recorderState(service) == ShadowMediaRecorder.STATE_RECORDING)
            idle(50)
            elapsed += 50
            if (text.text.toString() != shown.last()) shown += text.text.toString()
        }
        assertEquals(listOf("3", "2", "1"), shown)
        // A 3-second countdown should take about 3000 ms; the range leaves slack for the 50 ms
        // steps.
        assertTrue("took $elapsed ms", elapsed in 2500..3600)
        waitUntilRecording(service)
    }

    @Test
    fun notificationButtonsToggleTheFaceCamBubbleOrCamera2WindowAndOpenTheCanvas() {
        // With camera permission already granted, the face-cam button opens a camera rather than
        // asking for it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        twoCameras()
        val service = startRecording()
        waitUntilRecording(service)

        // The first click opens the bubble, held in the service's cameraBubble field, as the only
        // window.
        notificationButton(service, R.id.btnFaceCam).performClick()
        idle()
        assertNotNull(field<CameraOverlay>(service, "cameraBubble"))
        assertTrue(windows().single() is WindowPreview)
        // With the default API setting, the bubble opens camera id 1 of the cameras set up above.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())

        // A second click on the same button closes it and leaves no window.
        notificationButton(service, R.id.btnFaceCam).performClick()
        idle()
        assertTrue(windows().isEmpty())

        // With ENABLE_CAMERA2_API on, the same button opens the cameraPreview window instead of
        // the bubble.
        prefs().edit().putBoolean("ENABLE_CAMERA2_API", true).commit()
        notificationButton(service, R.id.btnFaceCam).performClick()
        idle()
        assertNotNull(field<FaceCamWindow>(service, "cameraPreview"))
        assertTrue(windows().single() is WindowPreview)

        // The paint button adds a DrawView window alongside whatever is already open.
        notificationButton(service, R.id.btnPaint).performClick()
        idle()
        assertTrue(windows().any { it is DrawView })
    }

    @Test
    fun magicAndRecordingButtonsAppearWhileRecordingWhenTheirSettingsAreOn() {
        // Both keys are on before start; the test then expects exactly one magic-button window and
        // one recording-time window, each visible.
        prefs().edit().putBoolean("ENABLE_MAGIC_BUTTON", true).putBoolean("SIMPLE_ENABLE_MAGIC_BUTTON", true).commit()
        waitUntilRecording(startRecording())
        val magic = windows().single { it.findViewById<View>(R.id.btnOpenMagicButton) != null }
        val recording = windows().single { it.findViewById<View>(R.id.txtCountDuration) != null }
        assertEquals(View.VISIBLE, magic.visibility)
        assertEquals(View.VISIBLE, recording.visibility)
    }

    @Test
    fun aShakeStopsTheRecordingWhenStopByShakeIsOn() {
        prefs().edit().putBoolean("STOP_BY_SHAKE", true).commit()
        // The accelerometer is added in beforeStart so that it already exists when the service
        // starts listening.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        lateinit var sensors: SensorManager
        val service = startRecording {
            sensors = it.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            shadowOf(sensors).addSensor(accelerometer)
        }
        waitUntilRecording(service)

        // 3 g along one axis, above the 2.7 g that ShakeDetectorTest requires for a shake.
        val shake = floatArrayOf(0f, 0f, 3f * SensorManager.GRAVITY_EARTH)
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(shake).build()
        )
        idle()
        // The service stopping itself is what ends the recording here.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
