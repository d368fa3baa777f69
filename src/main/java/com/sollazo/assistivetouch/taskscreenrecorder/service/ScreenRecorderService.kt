/*
 * Runs one screen recording for each start command. onStartCommand registers a screen-off receiver
 * and an optional shake listener, creates a recorder session, stores the media projection, and
 * then launches a main-thread coroutine. That coroutine may show a camera overlay, starts the
 * recorder on the io dispatcher, runs the countdown and starts the floating controls. The recorder
 * class is chosen from the Android version and settings.recordingEngine. The static instance
 * doubles as the recording flag, and destroying the service releases recorders, overlays, sensor
 * and projection in one cleanup pass.
 */
package com.sollazo.assistivetouch.taskscreenrecorder.service

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope
import com.sollazo.assistivetouch.taskscreenrecorder.service.engine.mediacodec.AdvanceRecorderSession2
import app.camera.overlay.FaceCamWindow
import app.floating.CameraOverlay
import app.floating.CountDownDialog
import app.floating.ShakeDetector
import app.log.Logger
import receiver.ScreenOffReceiver
import app.recorder.DefaultRecorderSession
import app.recorder.DefaultRecorderSession.Companion.STATUS_RECORDING
import recorder.RecorderSession
import app.util.AppDispatchers
import app.util.AppPreferences
import app.util.MediaFileUtils
import app.util.getWindowManagerService
import com.sollazo.assistivetouch.taskscreenrecorder.activity.CameraPermissionHelperActivity
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScreenRecorderService : LifecycleService() {

    // Windows
    private lateinit var windowManager: WindowManager

    // Recorder
    private var defaultRecorder: DefaultRecorderSession? = null
    /**
     * setupRecorder assigns at most one of these three recorder fields on each start, and
     * startActiveRecorder and the release methods act on whichever one is non-null.
     */
    private var recorder: RecorderSession? = null
    private var advancedRecorder: AdvanceRecorderSession2? = null

    // Count Down Window
    private var countDownDialog: CountDownDialog? = null

    // Camera Overlay
    private var cameraBubble: CameraOverlay? = null
    /**
     * cameraPreview is used when enableCamera2Api is set and cameraBubble otherwise, so normally
     * only one of them is non-null.
     */
    private var cameraPreview: FaceCamWindow? = null

    companion object {
        /**
         * Set in onStartCommand for a non-null intent and cleared on ON_DESTROY, so isRecording
         * already reports true before the recorder has actually started.
         */
        private var instance: ScreenRecorderService? = null

        fun getService(): ScreenRecorderService? {
            return instance
        }

        fun setService(service: ScreenRecorderService?) {
            instance = service
        }

        fun isRecording(): Boolean = instance != null

        /**
         * Stopping the service runs the ON_DESTROY cleanup, which finishes and publishes the file.
         */
        fun stop() {
            // Does nothing when no service instance is registered.
            instance?.stopSelf()
        }
    }

    init {
        // Registering in init means the ON_DESTROY cleanup runs however the service gets
        // destroyed, whether through stop(), the exception handler or the system.
        lifecycle.addObserver(ScreenRecorderServiceObserver())
    }

    inner class ScreenRecorderServiceObserver : LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun destroy() {
            // Cleared before cleanup so isRecording() already returns false while resources are
            // being released.
            ScreenRecorderService.setService(null)

            cleanup()
            stopForeground(true)
        }
    }

    // Screen Off
    private var screenOffReceiver: ScreenOffReceiver? = null

    // Shake Sensor
    private var sensorManager: SensorManager? = null
    private var shakeDetector: ShakeDetector? = null

    // Settings
    private val settings by lazy { AppPreferences.getInstance(applicationContext) }

    /**
     * Combined with the main dispatcher in setUpRecording; a failure escaping that coroutine is
     * logged and the service stops itself, which in turn triggers the ON_DESTROY cleanup.
     */
    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Logger.e(exception, "Error init recording -> ")

            stopSelf()
        }
    }

    /**
     * The regular recorder also publishes its output file; the advanced recorder is only
     * unregistered and released.
     */
    private fun releaseRecorders() {
        // Each recorder is unregistered and released before its output is published, and its field
        // is nulled so a second release call is a no-op.
        recorder?.let {
            it.unregisterReceiver()
            it.release()
            it.publishOutput()
            recorder = null
        }

        advancedRecorder?.let {
            it.unregisterReceiver()
            it.release()
            advancedRecorder = null
        }
    }

    private fun releaseDefaultRecorder() {
        defaultRecorder?.let {
            it.unregisterReceiver()
            it.release()
            it.publishOutput()
            defaultRecorder = null
        }
    }

    private fun setUpRecording() {

        lifecycleScope.launch(AppDispatchers.main + exceptionHandler) {

            // True only if initProjection, called just before this in onStartCommand, stored a
            // projection.
            val initSuccess = MediaProjectionHolder.hasProjection()

            if (settings.enableShowCamera && initSuccess) {
                showCameraOverlay()
            }

            // Without a projection the countdown is skipped, for example a configured 3 becomes 0.
            val countDownTime = if (!initSuccess) 0 else settings.countDownTime

            if (countDownTime != 0) {
                // Both branches call initRecordingAsync before anything else, so the recorder has
                // already started by the time the countdown dialog appears.
                initRecordingAsync()

                countDownDialog = CountDownDialog(
                    this@ScreenRecorderService,
                    windowManager,
                    settings,
                    countDownTime,
                    this
                )

                // The dialog is dismissed and dropped as soon as countDown returns, and the
                // floating controls start only after that.
                countDownDialog!!.countDown()
                countDownDialog?.dismiss()
                countDownDialog = null

            } else {
                initRecordingAsync()
            }

            startActiveRecorder()
        }
    }

    private fun registerSensorListener() {
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager

        sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            shakeDetector = ShakeDetector()
            shakeDetector?.setListener(object : ShakeDetector.OnShakeListener {
                override fun onShake(count: Int) {
                    // Only the first shake count stops recording; higher counts from the same
                    // detector are ignored.
                    if (count == 1) {
                        ScreenRecorderService.stop()
                    }
                }
            })

            // The listener is registered only when an accelerometer exists; otherwise
            // shakeDetector stays null and releaseAll skips unregistering.
            sensorManager?.registerListener(shakeDetector, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    private suspend fun setupSelectedEngine() {

        // Mirrors createRecorder: engine 2 uses the advanced session and any other value the
        // regular one, so the non-null assertions depend on the engine setting not changing
        // between setup and start.
        if (settings.recordingEngine != 2) {

            withContext(AppDispatchers.io) {
                recorder!!.start()
            }

            // The notification update runs in a separate coroutine one second later, outside the
            // exception handler, and uses a safe call because the recorder may already be released
            // by then.
            lifecycleScope.launch {
                delay(1000)
                recorder?.updateNotification(STATUS_RECORDING)
            }
        } else {

            withContext(AppDispatchers.io) {
                advancedRecorder!!.start()
            }

            lifecycleScope.launch {
                delay(1000)
                advancedRecorder?.updateNotification(STATUS_RECORDING)
            }
        }
    }

    private fun startActiveRecorder() {

        // Tries the default, regular and advanced recorders in that order and starts only the
        // first non-null one.
        defaultRecorder?.apply {
            startRecorder()
            startFloatingControls()

        } ?: run {
            recorder?.apply {
                startRecorder()
                startFloatingControls()

            } ?: run {
                advancedRecorder?.apply {
                    startRecorder()
                    startFloatingControls()
                }
            }
        }
    }

    /**
     * Recorders are released and published first, then the shake listener, countdown dialog and
     * camera overlay.
     */
    private fun releaseAll() {
        releaseDefaultRecorder()
        releaseRecorders()

        // Unregister Sensor Listener
        shakeDetector?.let {
            sensorManager?.unregisterListener(it)
            shakeDetector = null
        }

        countDownDialog?.dismiss()

        hideCameraOverlay()
    }

    private fun initProjection(intent: Intent) {
        // Initialize projection
        val resultCode = intent.getIntExtra("EXTRA_RESULT_CODE", Activity.RESULT_OK)
        val data = intent.getParcelableExtra<Intent>("EXTRA_DATA")

        MediaProjectionHolder.setProjection(this, resultCode, data!!)
    }

    /**
     * Without a projection no recorder's createFloatingControls is called.
     */
    private fun prepareRecording() {
        // Without a projection no floating controls are created.
        if (!MediaProjectionHolder.hasProjection()) {
            return
        }

        // The branches match setupRecorder so that the controls are created on the recorder that
        // was actually built.
        if (MediaFileUtils.isNougatOrLater()) {
            createFloatingControls()
        } else if (settings.recordingEngine == 0) {
            defaultRecorder!!.createFloatingControls()
        } else {
            this.createFloatingControls()
        }
    }

    private fun setupRecorder() {

        // For example, engine 0 gives a RecorderSession on Nougat or later and a
        // DefaultRecorderSession below it, while engine 2 gives the advanced session on any
        // version.
        if (MediaFileUtils.isNougatOrLater()) {
            createRecorder();

        } else if (settings.recordingEngine == 0) {
            defaultRecorder = DefaultRecorderSession(applicationContext, lifecycleScope).also {
                it.registerReceiver()
                it.updateNotification(STATUS_RECORDING)
            }

        } else {
            createRecorder();
        }
    }

    // Engine 2 uses the advanced recorder, any other engine the regular one
    private fun createRecorder() {
        if (settings.recordingEngine == 2) {
            advancedRecorder = AdvanceRecorderSession2(applicationContext, lifecycleScope).also {
                it.registerReceiver()
                it.updateNotification(STATUS_RECORDING)
            }
        } else {
            recorder = RecorderSession(applicationContext, lifecycleScope).also {
                it.registerReceiver()
                it.updateNotification(STATUS_RECORDING)
            }
        }
    }

    private fun createFloatingControls() {
        if (settings.recordingEngine == 2) {
            advancedRecorder!!.createFloatingControls()
        } else {
            recorder!!.createFloatingControls()
        }
    }

    /**
     * Floating controls are created first, and then the recorder chosen by the same version and
     * engine split as setupRecorder is started on the io dispatcher.
     */
    private suspend fun initRecordingAsync() {
        prepareRecording()
        if (MediaFileUtils.isNougatOrLater()) {
            setupSelectedEngine()
        } else if (settings.recordingEngine != 0) {
            setupSelectedEngine()
        } else {
            withContext(AppDispatchers.io) {
                defaultRecorder!!.start()
            }

            lifecycleScope.launch {
                delay(1000)
                defaultRecorder?.updateNotification(STATUS_RECORDING)
            }
        }
    }

    fun hasOverlay(): Boolean {
        // True while either camera overlay variant exists.
        return (cameraBubble != null) || (cameraPreview != null)
    }

    fun cleanup() {
        screenOffReceiver?.let {
            // Unregistering a receiver that is not registered throws, so failures here are ignored
            // to let the rest of the cleanup run.
            try {
                unregisterReceiver(it)
            } catch (ignore: Exception) {
            }
        }

        releaseAll()

        // The projection is released last, after every recorder using it has been released.
        MediaProjectionHolder.release()
    }

    fun showCameraOverlay() {
        // Without camera permission no overlay is created in this call; the helper activity is
        // launched instead, and it needs NEW_TASK because it is started from a service.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            if (settings.enableCamera2Api) {
                cameraPreview = FaceCamWindow(this, windowManager, settings)

            } else {
                cameraBubble = CameraOverlay(this, windowManager, settings)
            }

        } else {
            val intent = Intent(this, CameraPermissionHelperActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    fun hideCameraOverlay() {
        cameraBubble?.removeOverlay()
        cameraPreview?.removePreview()

        cameraBubble = null
        cameraPreview = null
    }

    /**
     * Refreshes the camera overlays on configuration changes such as rotation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        cameraBubble?.startPreview()
        cameraPreview?.refreshPreview()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        super.onStartCommand(intent, flags, startId)

        if (intent != null) {
            ScreenRecorderService.setService(this)

            windowManager = getWindowManagerService()

            screenOffReceiver = ScreenOffReceiver()
            registerReceiver(screenOffReceiver!!, IntentFilter(Intent.ACTION_SCREEN_OFF))

            if (settings.stopByShake) {
                registerSensorListener()
            }

            // Setup audio/video recorder
            setupRecorder()
            // Runs after setupRecorder but before the setup coroutine, which checks hasProjection
            // to decide on the overlay and the countdown.
            initProjection(intent)

            // Start set up recording preference
            setUpRecording()
        } else {
            // A null intent carries no projection data, so the service stops without recording.
            stopSelf()
        }

        // START_NOT_STICKY keeps the system from recreating the service after it is killed,
        // because the projection data cannot be recovered.
        return START_NOT_STICKY
    }
}
