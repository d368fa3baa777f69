/*
 * Receives the camera2 session state for CameraService's flash path. A configured session is
 * stored and the torch is lit; a failed configuration stops the service.
 */
package com.sollazo.assistivetouch.service

import android.annotation.TargetApi
import android.hardware.camera2.CameraCaptureSession
import android.os.Build

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class SessionCallback(private val service: CameraService) : CameraCaptureSession.StateCallback() {

    override fun onConfigureFailed(session: CameraCaptureSession) {
        service.stopSelf()
    }

    override fun onConfigured(session: CameraCaptureSession) {
        CameraService.setCaptureSession(service, session)

        // This was set in onOpened before the session was created, so it is present here.
        val captureRequestBuilder = CameraService.getRequestBuilder(service)!!
        val captureSession = CameraService.getCaptureSession(service)!!
        service.setTorch(captureRequestBuilder, captureSession)
    }

}
