/*
 * Robolectric tests for ScreenRecorderService across its recording engines: engines 1 and 0 record
 * through a MediaRecorder-based RecorderSession, while engine 2 feeds an AdvanceRecorderSession2
 * whose MediaCodec encoder and muxer write the file. startRecording hands the service the consent
 * result the way the support activity does. Helpers then reach into private fields by name to find
 * the live MediaRecorder or encoder, polling with waitFor until they appear. Each stop goes
 * through the ACTION_STOP_RECORDING broadcast followed by destroy, and every local
 * ACTION_UPDATE_NEW_VIDEO broadcast is collected in updates, so a test can check that each
 * finished file is announced exactly once. Output lands either in FakeMediaProvider rows, whose
 * IS_PENDING flag shows whether a file is published, or in a FakeTreeProvider document tree.
 */
package com.sollazo.assistivetouch.taskscreenrecorder.service

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.display.DisplayManager
import android.media.MediaCodec
import android.media.MediaRecorder
import android.provider.MediaStore
import android.graphics.Point
import android.view.View
import android.widget.TextView
import android.widget.FrameLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.recorder.DefaultRecorderSession
import app.util.AppPreferences
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.taskscreenrecorder.FakeMediaProvider
import com.sollazo.assistivetouch.taskscreenrecorder.FakeTreeProvider
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.app
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.field
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.freshSettings
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.idle
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.prefs
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.projectionData
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.waitFor
import com.sollazo.assistivetouch.taskscreenrecorder.service.engine.mediacodec.AdvanceRecorderSession2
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
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaRecorder
import recorder.RecorderSession

@RunWith(RobolectricTestRunner::class)
class ScreenRecorderServiceTest {

    private lateinit var settings: AppPreferences
    /**
     * The provider registered under the "media" authority; its rows and file(n) expose what the
     * service inserted and wrote.
     */
    private lateinit var media: FakeMediaProvider
    /**
     * Set by startRecording. tearDown destroys it only while a recording is still running, so
     * tests that already stopped it are not destroyed twice.
     */
    private var controller: ServiceController<ScreenRecorderService>? = null
    /**
     * Actions in the order they were received; the stop tests expect exactly one entry.
     */
    private val updates = mutableListOf<String?>()
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updates += intent.action
        }
    }

    // FileNameFormatter's pattern for prefix "Rec" and the default date format
    private val recName = Regex("Rec_\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}\\.mp4")

    @Before
    fun setUp() {
        settings = freshSettings()
        // The prefix "Rec" and the size 1280:720 are what recName and the 1280x720 assertions
        // below depend on.
        prefs().edit().putInt("COUNT_DOWN_TIME", 0).putBoolean("RECORD_SOUND", false)
            .putString("SAVE_FILE_PREFIX", "Rec").putString("VIDEO_SIZE", "1280:720")
            .putInt("VIDEO_ORIENTATION", 2).commit()
        media = Robolectric.setupContentProvider(FakeMediaProvider::class.java, "media")
        // Registered with LocalBroadcastManager, so only local broadcasts with this action are
        // counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(updateReceiver, IntentFilter("ACTION_UPDATE_NEW_VIDEO"))
    }

    @After
    fun tearDown() {
        // Removes the microphone source installed by the engine 2 test so it cannot feed later
        // tests.
        ShadowAudioRecord.clearSource()
        if (ScreenRecorderService.isRecording()) controller?.destroy()
        idle()
    }

    /** The consent's OK as ScreenRecordSupportActivity hands it to startForegroundService. */
    private fun startRecording(engine: Int): ScreenRecorderService {
        // The engine is written before the service starts, so the service reads the engine choice
        // when it starts.
        settings.recordingEngine = engine
        val intent = Intent(app, ScreenRecorderService::class.java)
            .putExtra("EXTRA_RESULT_CODE", Activity.RESULT_OK)
            .putExtra("EXTRA_DATA", projectionData())
        // Create, then onStartCommand with flags 0 and start id 1, which is the order the system
        // uses after startForegroundService.
        controller = Robolectric.buildService(ScreenRecorderService::class.java, intent).create().startCommand(0, 1)
        return controller!!.get()
    }

    /**
     * Polls until the session's MediaRecorder is in STATE_RECORDING. A null at any step, whether
     * no session or no recorder yet, makes waitFor try again.
     */
    private fun mediaRecorder(service: ScreenRecorderService): ShadowMediaRecorder = waitFor {
        val session = field<DefaultRecorderSession>(service, "recorder")
        field<MediaRecorder>(session ?: return@waitFor null, "mediaRecorder")?.let { shadowOf(it) }
            ?.takeIf { it.state == ShadowMediaRecorder.STATE_RECORDING }
    }

    /** The notification's stop button: the service stops itself and the system destroys it. */
    private fun stopByNotification(service: ScreenRecorderService) {
        // A global broadcast, not a local one, matching the notification's button.
        app.sendBroadcast(Intent("ACTION_STOP_RECORDING"))
        idle()
        // The service must have called stopSelf; destroy() then plays the system's part.
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller!!.destroy()
        idle()
    }

    private fun screenDisplay() =
        app.getSystemService(DisplayManager::class.java).displays.singleOrNull { it.name == "ScreenRecorder" }

    @Test
    fun engine1RecordsTheScreenIntoAPendingMediaStoreVideoAndPublishesItOnStop() {
        val service = startRecording(1)
        val recorder = mediaRecorder(service)

        // Uses is here, whereas the engine 0 test requires the exact class.
        assertTrue(field<Any>(service, "recorder") is RecorderSession)
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.videoSource)
        assertEquals(1280 to 720, recorder.videoWidth to recorder.videoHeight)
        assertNotNull(recorder.outputFileDescriptor)
        // The virtual display must match the configured 1280x720 size.
        assertEquals(Point(1280, 720), Point().also { screenDisplay()!!.getRealSize(it) })
        // single() requires that exactly one MediaStore row was inserted.
        val row = media.rows.values.single()
        assertTrue(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(recName))
        assertEquals("DCIM/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // The row stays pending (1) while recording and must read 0 after the stop.
        assertEquals(1, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals(1236, shadowOf(service).lastForegroundNotificationId)

        stopByNotification(service)

        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.state)
        assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals(listOf("ACTION_UPDATE_NEW_VIDEO"), updates)
        assertFalse(ScreenRecorderService.isRecording())
        // After the stop, both the recording flag and the media projection must be released.
        assertFalse(MediaProjectionHolder.hasProjection())
    }

    @Test
    fun engine2EncodesTheScreenFramesAndTheMicIntoTheMuxedVideoAndPublishesItOnStop() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        settings.recordSound = true
        // The microphone: 20 ms of the sample byte 'A' per read
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(20)
                data.fill('A'.code.toByte(), offset, offset + size)
                return size
            }
        })
        val service = startRecording(2)
        val session = waitFor { field<AdvanceRecorderSession2>(service, "advancedRecorder") }
        val encoder = waitFor { field<MediaCodec>(session, "videoEncoder") }
        // Waits for the session's muxerStarted flag before queuing frames.
        waitFor { field<Boolean>(session, "muxerStarted")?.takeIf { it } }
        assertNotNull(screenDisplay())

        // Frames as the virtual display renders them into the encoder's surface
        for (i in 0 until 3) {
            val frame = "FRAME-$i".toByteArray()
            // Polls input buffer indexes 0 to 9 for one the encoder has made available.
            val index = waitFor { (0 until 10).firstOrNull { encoder.getInputBuffer(it) != null } }
            encoder.getInputBuffer(index)!!.put(frame)
            // Presentation times are in microseconds: 1000, 2000 and 3000 for frames 0, 1 and 2.
            encoder.queueInputBuffer(index, 0, frame.size, 1000L * (i + 1), 0)
            idle()
        }
        val row = media.rows.values.single()
        assertTrue(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(recName))
        // ISO-8859-1 maps each byte to exactly one character, so the binary file can be searched
        // for ASCII markers without decoding errors.
        fun written() = String(media.file(1).readBytes(), Charsets.ISO_8859_1)
        // Waits until the audio track has reached the file; eight 'A' bytes in a row count as
        // proof.
        waitFor { written().takeIf { it.contains("AAAAAAAA") } }

        stopByNotification(service)

        assertTrue(written().contains("FRAME-0") && written().contains("FRAME-2"))
        assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals(listOf("ACTION_UPDATE_NEW_VIDEO"), updates)
        // The stop must clear the session's encoder field.
        assertEquals(null, field<MediaCodec>(session, "videoEncoder"))
    }

    @Test
    fun engine2PauseDropsFramesUntilResume_faceCamButtonShowsThenHidesTheOneCameraWindow() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        ShadowCamera.clearCameraInfo()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        val service = startRecording(2)
        val session = waitFor { field<AdvanceRecorderSession2>(service, "advancedRecorder") }
        val encoder = waitFor { field<MediaCodec>(session, "videoEncoder") }
        waitFor { field<Boolean>(session, "muxerStarted")?.takeIf { it } }
        fun frame(text: String, time: Long) {
            val index = waitFor { (0 until 10).firstOrNull { encoder.getInputBuffer(it) != null } }
            encoder.getInputBuffer(index)!!.put(text.toByteArray())
            encoder.queueInputBuffer(index, 0, text.length, time, 0)
            idle()
        }

        // Android 12+ drops the close-dialogs broadcast, so its echo never arrives: the pause
        // button alone must stop the writing
        app.unregisterReceiver(field<BroadcastReceiver>(session, "systemDialogReceiver"))
        app.sendBroadcast(Intent("ACTION_PAUSE_RECORDING"))
        idle()
        // The frame at 1000 µs arrives while paused and must not be written; the frame at 2000 µs
        // arrives after resume and must be kept.
        frame("PAUSED-FRAME", 1000L)
        app.sendBroadcast(Intent("ACTION_RESUME_RECORDING"))
        idle()
        frame("RESUMED-FRAME", 2000L)

        // The same action toggles the face cam: the first broadcast shows the overlay and the
        // second removes it.
        app.sendBroadcast(Intent("ACTION_FACECAM_RECORDING"))
        idle()
        assertTrue(service.hasOverlay())
        app.sendBroadcast(Intent("ACTION_FACECAM_RECORDING"))
        idle()
        assertFalse(service.hasOverlay())

        stopByNotification(service)
        val written = String(media.file(1).readBytes(), Charsets.ISO_8859_1)
        assertTrue(written.contains("RESUMED-FRAME"))
        assertFalse(written.contains("PAUSED-FRAME"))
    }

    @Test
    fun engineChoiceEngine0FallsToTheMediaRecorderSessionFromNougatOn() {
        val service = startRecording(0)
        mediaRecorder(service)
        // The exact class is compared, so a subclass would fail this check; engine 0 must also
        // leave defaultRecorder null.
        assertEquals(RecorderSession::class.java, field<Any>(service, "recorder")!!.javaClass)
        assertEquals(null, field<Any>(service, "defaultRecorder"))
    }

    @Test
    fun outputGoesToTheChosenDocumentTreeUnderTheFormatterName_orBackToInternalWhenTheTreeIsGone() {
        val tree = Robolectric.setupContentProvider(FakeTreeProvider::class.java, FakeTreeProvider.AUTHORITY)
        settings.locationStorageType = 1
        settings.externalStorageUri = FakeTreeProvider.TREE.toString()
        val service = startRecording(1)
        assertNotNull(mediaRecorder(service).outputFileDescriptor)
        // Exactly one document is created in the tree, named by the formatter, and no MediaStore
        // row is inserted.
        assertTrue(tree.files.keys.single().matches(recName))
        assertTrue(media.rows.isEmpty())
        stopByNotification(service)
        assertEquals(listOf("ACTION_UPDATE_NEW_VIDEO"), updates)

        // An authority nobody serves. The next start must reset the storage type to 0 and fall
        // back to a MediaStore row.
        settings.externalStorageUri = "content://test.missing/tree/x"
        mediaRecorder(startRecording(1))
        assertEquals(0, settings.locationStorageType)
        // The first recording wrote only to the tree, so this is the first and only row.
        assertEquals(1, media.rows.size)
    }

    /** The recorder's info listener, as MediaRecorder calls it when a limit is reached. */
    private fun limitReached(service: ScreenRecorderService, what: Int) {
        // The !! fails here when the service's session holds no MediaRecorder.
        val mr = field<MediaRecorder>(field<Any>(service, "recorder")!!, "mediaRecorder")!!
        // Calls the listener the service registered, passing the what code and an extra of 0.
        shadowOf(mr).infoListener.onInfo(mr, what, 0)
        idle()
    }

    @Test
    fun sizeLimitRollsOverToANewFileWhenEnabledElseStops_durationLimitStops() {
        val service = startRecording(1)
        // The recorder's maximum file size in bytes: 3900 × 1,000,000 = 3,900,000,000.
        assertEquals(3900L * 1000000L, mediaRecorder(service).maxFileSize)

        limitReached(service, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
        // A rollover inserts a second row: the finished file is published (0), the new one is
        // pending (1), and the service keeps running.
        waitFor { media.rows.takeIf { it.size == 2 } }
        mediaRecorder(service)
        assertEquals(listOf(0, 1), media.rows.values.map { it.getAsInteger(MediaStore.MediaColumns.IS_PENDING) })
        assertFalse(shadowOf(service).isStoppedBySelf)

        // The duration limit, unlike the size limit, stops the service.
        limitReached(service, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller!!.destroy()

        // With ENABLE_MAX_FILE_SIZE off, the size limit stops the service instead of rolling over.
        // There are three rows in total: two from the first service and one from this one.
        prefs().edit().putBoolean("ENABLE_MAX_FILE_SIZE", false).commit()
        val second = startRecording(1)
        mediaRecorder(second)
        limitReached(second, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
        assertTrue(shadowOf(second).isStoppedBySelf)
        assertEquals(3, media.rows.size)
    }

    @Test
    fun aFailedRolloverKeepsTheFinishedFileAndStops() {
        val service = startRecording(1)
        mediaRecorder(service)
        // The volume goes away: the next file cannot be made
        media.unavailable = true
        // The rollover cannot create its next file, so the service must stop itself. Only the
        // finished row remains, and it is published.
        limitReached(service, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
        waitFor { shadowOf(service).isStoppedBySelf.takeIf { it } }
        assertEquals(listOf(0), media.rows.values.map { it.getAsInteger(MediaStore.MediaColumns.IS_PENDING) })
    }

    @Test
    fun notificationButtonsFollowTheRecordingStateAndDriveTheSession() {
        val service = startRecording(1)
        mediaRecorder(service)
        // Inflates the latest foreground notification's custom view into a new FrameLayout each
        // time, so visibility always reflects the most recently posted notification.
        fun controls(): View = shadowOf(service).lastForegroundNotification.contentView.apply(app, FrameLayout(app))
        // Returns visibility as [pause shown, resume shown]; while recording it must read [true,
        // false], and while paused [false, true].
        fun shown(view: View) = listOf(R.id.btnPauseRecording, R.id.btnResumeRecording).map {
            view.findViewById<View>(it).visibility == View.VISIBLE
        }

        var view = controls()
        assertEquals(listOf(true, false), shown(view))
        view.findViewById<View>(R.id.btnPauseRecording).performClick()
        idle()
        view = controls()
        assertEquals(listOf(false, true), shown(view))
        // While paused, the content text still reports the configured size.
        assertEquals("Recording 1280x720", view.findViewById<TextView>(R.id.txtControlRecordingContent).text)

        view.findViewById<View>(R.id.btnResumeRecording).performClick()
        idle()
        view = controls()
        assertEquals(listOf(true, false), shown(view))
        // The stop button must make the service stop itself.
        view.findViewById<View>(R.id.btnStopRecording).performClick()
        idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
