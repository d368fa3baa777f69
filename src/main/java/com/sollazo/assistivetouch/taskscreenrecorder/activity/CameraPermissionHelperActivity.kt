/*
 * Requests the camera permission on launch and, once it is granted, asks the running screen
 * recorder service to show its camera overlay; the task ends whatever the answer.
 */
package com.sollazo.assistivetouch.taskscreenrecorder.activity

import android.Manifest
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.sollazo.assistivetouch.taskscreenrecorder.service.ScreenRecorderService

class CameraPermissionHelperActivity : AppCompatActivity() {

    /**
     * Registered as a field initializer so it exists before the activity starts, as the activity
     * result API requires.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                ScreenRecorderService.getService()?.showCameraOverlay()
            }
            finishAndRemoveTask()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }
}
