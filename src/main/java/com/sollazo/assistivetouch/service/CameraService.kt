/*
 * Foreground service that keeps the camera flash lit as a torch; a second start stops it, so
 * starting it acts as a toggle. Creation posts the notification. A start claims the static
 * instance and tries the legacy Camera API, falling back to camera2, whose callbacks reach the
 * private fields through companion accessors and hand off to SessionCallback. Destruction clears
 * the instance, frees whichever camera path was used and drops the notification.
 */
package com.sollazo.assistivetouch.service

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.view.Surface
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.OnLifecycleEvent
import app.util.isOreoOrLater
import app.util.sendBroadcastAction
import com.sollazo.assistivetouch.R
import java.io.IOException

@SuppressLint("Lifecycle")
class CameraService : LifecycleService() {

    companion object {
        /**
         * Non-null while a torch service is running; it is set in handleStart and cleared in
         * stopFlashlight.
         */
        private var instance: CameraService? = null
        fun getInstance(): CameraService? {
            return instance
        }

        /**
         * Runs from the ON_CREATE observer, before onStartCommand, so the notification is up
         * before any camera work.
         */
        private fun handleCreate(service: CameraService) {
            service.startForegroundNotification()
        }

        /**
         * Runs from the ON_DESTROY observer, so stopSelf from camera errors and an outside stop
         * both go through the same cleanup.
         */
        private fun handleDestroy(service: CameraService) {
            service.stopFlashlight()
        }

        fun getRequestBuilder(service: CameraService): CaptureRequest.Builder? {
            return service.captureRequestBuilder
        }

        fun getCaptureSession(service: CameraService): CameraCaptureSession? {
            return service.captureSession
        }

        fun getSurfaceTexture(service: CameraService): SurfaceTexture? {
            return service.surfaceTexture
        }

        fun setCameraDevice(service: CameraService, device: CameraDevice) {
            service.cameraDevice = device
        }

        fun setRequestBuilder(service: CameraService, request: CaptureRequest.Builder) {
            service.captureRequestBuilder = request
        }

        fun setCaptureSession(service: CameraService, session: CameraCaptureSession) {
            service.captureSession = session
        }

        fun setSurfaceTexture(service: CameraService, texture: SurfaceTexture) {
            service.surfaceTexture = texture
        }
    }

    private var captureSession: CameraCaptureSession? = null
    private var cameraDevice: CameraDevice? = null
    private var captureRequestBuilder: CaptureRequest.Builder? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var camera: Camera? = null
    /**
     * Id of the first back- or front-facing camera with a flash, chosen in openFlashCamera.
     */
    private var flashCameraId: String? = null

    private val cameraManager by lazy {
        ContextCompat.getSystemService(this, CameraManager::class.java)!!
    }

    init {
        lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun create() {
                handleCreate(this@CameraService)
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() {
                handleDestroy(this@CameraService)
            }
        })
    }

    private fun handleStart() {
        // The system keeps one instance of a service, so a start while the torch is on, such as
        // from the notification, stops it instead.
        if (instance != null) {
            stopSelf()
        } else {
            instance = this
            startTorch()
        }
    }

    @SuppressLint("MissingPermission")
    private fun openFlashCamera() {
        try {
            // Cameras with any other facing are skipped, and the loop keeps the first match.
            for (cameraId in cameraManager.cameraIdList) {
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)!!

                if (lensFacing == CameraCharacteristics.LENS_FACING_BACK ||
                    lensFacing == CameraCharacteristics.LENS_FACING_FRONT
                ) {
                    val flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)!!
                    if (flashAvailable) {
                        flashCameraId = cameraId
                        break
                    }
                }
            }

            if (!flashCameraId.isNullOrEmpty()) {
                // A null handler runs the callbacks on the current thread's looper. The torch is
                // lit only once the session configures, in SessionCallback.
                cameraManager.openCamera(flashCameraId!!, object : CameraDevice.StateCallback() {
                    override fun onOpened(device: CameraDevice) {
                        setCameraDevice(this@CameraService, device)
                        // The capture needs an output surface, so an unused texture serves; it is
                        // kept in the field so closeCamera releases it.
                        setSurfaceTexture(this@CameraService, SurfaceTexture(0))

                        val surfaces = listOf(Surface(getSurfaceTexture(this@CameraService)))

                        // The preview template gives a repeating request, and setTorch later adds
                        // the flash mode to this builder.
                        val captureRequestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                        for (s in surfaces) {
                            captureRequestBuilder.addTarget(s)
                        }

                        setRequestBuilder(this@CameraService, captureRequestBuilder)
                        device.createCaptureSession(surfaces, SessionCallback(this@CameraService), null)
                    }

                    override fun onDisconnected(device: CameraDevice) {}

                    @SuppressLint("NewApi")
                    override fun onError(device: CameraDevice, error: Int) {
                        // An open error closes the device and ends the service; ON_DESTROY then does
                        // the cleanup.
                        device.close()
                        stopSelf()
                    }

                }, null)
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
            // No torch was started, so the service does not stay on claiming it is.
            stopSelf()
        }
    }

    private fun startTorch() {
        // Without the flash feature nothing is opened, and the service just holds its
        // notification.
        if (hasFlash()) {
            try {
                // Opens the first back-facing camera, or returns null when there is none; that
                // case and any exception fall back to camera2.
                camera = Camera.open()

                if (camera != null) {
                    val params = camera!!.parameters
                    params.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                    camera!!.parameters = params

                    // Kept in the field, so closeCamera releases it.
                    surfaceTexture = SurfaceTexture(0)
                    try {
                        camera!!.setPreviewTexture(surfaceTexture)
                    } catch (e: IOException) {
                    }

                    camera!!.startPreview()
                } else {
                    openFlashCamera()
                }
            } catch (e: Exception) {
                // The partly set up legacy camera is freed before camera2 tries to open a device.
                camera?.release()
                camera = null
                openFlashCamera()
            }

        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        handleStart()
        // Not sticky: if the process is killed the service is not restarted, so the torch does not
        // come back on by itself.
        return Service.START_NOT_STICKY
    }

    private fun hasFlash(): Boolean {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
    }

    /**
     * Sets the flash mode on the shared builder and replaces the repeating request. The default of
     * true is how SessionCallback lights the torch, and closeCamera passes false.
     */
    fun setTorch(builder: CaptureRequest.Builder, session: CameraCaptureSession, on: Boolean = true) {
        builder.set(CaptureRequest.FLASH_MODE,
            if (on) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
        session.setRepeatingRequest(builder.build(), null, null)
    }

    private fun startForegroundNotification() {

        val notificationChannelId = getString(R.string.notification_channel_flashlight_on)

        // Tapping the notification starts this service again, and handleStart turns that into a
        // stop. Id 1 is reused by startForeground below.
        val notification = NotificationCompat.Builder(this, notificationChannelId)
            .setSmallIcon(R.drawable.ic_flash_on_white_24dp)
            .setContentTitle(getString(R.string.flash_on))
            .setContentText(getString(R.string.click_to_turn_off))
            .setContentIntent(PendingIntent.getService(this, 1, Intent(this, CameraService::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT))
            .build()

        // Channels exist from Oreo on and must be created before posting; low importance keeps the
        // notification silent.
        if (isOreoOrLater()) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                notificationChannelId,
                notificationChannelId,
                NotificationManager.IMPORTANCE_LOW)
            notificationManager.createNotificationChannel(channel)
        }

        startForeground(1, notification)
    }

    private fun releaseCamera() {
        // Turns the torch off before stopping the preview and releasing the legacy camera; it does
        // nothing on the camera2 path.
        if (camera != null) {
            val params = camera!!.parameters
            params.flashMode = Camera.Parameters.FLASH_MODE_OFF
            camera!!.parameters = params

            camera!!.stopPreview()
            camera!!.release()
        }
        camera = null
    }

    private fun closeCamera() {
        // Switches the camera2 torch off with a final repeating request before stopping it and
        // closing the device. The texture release also covers the legacy path's texture.
        if (captureRequestBuilder != null && captureSession != null) {
            setTorch(captureRequestBuilder!!, captureSession!!, false)
        }

        captureSession?.stopRepeating()
        cameraDevice?.close()
        surfaceTexture?.release()
    }

    private fun stopFlashlight() {
        // Cleared first so that a later start is treated as a fresh torch, not as a toggle off.
        instance = null
        releaseCamera()
        closeCamera()
        sendBroadcastAction()
        stopForeground(true)
    }

}
