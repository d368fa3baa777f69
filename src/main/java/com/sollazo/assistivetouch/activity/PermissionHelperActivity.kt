/*
 * Requests the camera permission as soon as it opens. If the permission is granted, it starts
 * CameraService as a foreground service and sends a broadcast through sendBroadcastAction. Once
 * the permission result arrives, the activity finishes and removes its task whatever the outcome.
 */
package com.sollazo.assistivetouch.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.util.sendBroadcastAction
import com.sollazo.assistivetouch.service.CameraService

class PermissionHelperActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestCameraPermission()
    }

    private fun requestCameraPermission() {
        requestPermissions(CAMERA_PERMISSIONS, REQUEST_CAMERA)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_CAMERA) {
            // Only one permission is requested, so exactly one GRANTED entry is required. An empty
            // result array, as when the request is cancelled, is treated as denied.
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ContextCompat.startForegroundService(this, Intent(this, CameraService::class.java))
                sendBroadcastAction()
            }
        } else {
            // Results for other request codes are passed to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
        finishAndRemoveTask()
    }

    companion object {
        private const val REQUEST_CAMERA = 1
        private val CAMERA_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
    }

}
