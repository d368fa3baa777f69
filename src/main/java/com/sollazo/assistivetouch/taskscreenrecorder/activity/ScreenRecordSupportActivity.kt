/*
 * Gathers everything a screen recording or screenshot needs, then hands the media projection
 * consent to the matching service and ends its task. Control moves through launcher callbacks.
 * onCreate checks storage access, which may detour through the folder picker or the runtime
 * storage permissions. askOverlayPermission then records in MediaProjectionHolder whether an
 * overlay can be drawn, and startCaptureByAction asks for camera and microphone only when
 * recording. startScreenCapture requests consent, and mediaProjectionLauncher starts the service.
 * Every branch that cannot go on calls finishAndRemoveTask, so the activity does not stay open
 * after a denial or cancel.
 */
package com.sollazo.assistivetouch.taskscreenrecorder.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.documentfile.provider.DocumentFile
import app.util.AppPreferences
import app.util.MediaFileUtils
import app.util.getMediaProjectionManager
import app.util.getStoragePermissions
import app.util.showToast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.taskscreenrecorder.service.MediaProjectionHolder
import com.sollazo.assistivetouch.taskscreenrecorder.service.ScreenRecorderService
import com.sollazo.assistivetouch.taskscreenrecorder.service.TakeScreenShotService

class ScreenRecordSupportActivity : AppCompatActivity() {

    companion object {
        /**
         * Requested together before a recording; recordPermissionLauncher calls startScreenCapture
         * whatever the user grants.
         */
        private val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
    }

    private val appSettings: AppPreferences by lazy { AppPreferences.getInstance(this) }

    // 1: record the screen, 2: take a screenshot
    private var takeAction: Int = 0

    /**
     * Also works as a toggle: if a recording is already running, any request stops it and ends the
     * task instead of asking for consent, and that includes a screenshot request.
     */
    private fun startScreenCapture() {
        if (ScreenRecorderService.isRecording()) {
            ScreenRecorderService.stop()
            finishAndRemoveTask()
        } else {
            mediaProjectionLauncher.launch(
                this.getMediaProjectionManager().createScreenCaptureIntent()
            )
        }
    }

    private fun requestRecordPermissions() {
        recordPermissionLauncher.launch(REQUIRED_PERMISSIONS)
    }

    @SuppressLint("NewApi")
    private fun askOverlayPermission() {
        // The flag is set to true before the settings screen opens, and overlayLauncher overwrites
        // it from what it finds on return. If the settings screen cannot be launched, the flow
        // goes on without an overlay.
        if (!Settings.canDrawOverlays(this)) {
            try {
                MediaProjectionHolder.setHasOverlay(true)
                val myIntent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
                overlayLauncher.launch(myIntent)
            } catch (e: Exception) {
                MediaProjectionHolder.setHasOverlay(false)
                fallbackToRecordAction()
                startCaptureByAction()
            }
        } else {
            MediaProjectionHolder.setHasOverlay(true)
            startCaptureByAction()
        }
    }

    private fun hasPersistedFolderPermission(): Boolean {
        // No stored folder means no access. A stored string alone is not enough: the URI must
        // still be among this app's persisted grants with write access, and the user can revoke
        // those.
        val uriString = appSettings.externalStorageUri ?: return false
        val uri = uriString.toUri()
        val persistedUris = contentResolver.persistedUriPermissions
        return persistedUris.any { it.uri == uri && it.isWritePermission }
    }

    private val recordPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            startScreenCapture()
        }

    private val overlayLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The result code is ignored: canDrawOverlays on return decides, and capture goes on
            // either way.
            if (Settings.canDrawOverlays(this)) {
                MediaProjectionHolder.setHasOverlay(true)
            } else {
                MediaProjectionHolder.setHasOverlay(false)
                fallbackToRecordAction()
            }
            startCaptureByAction()
        }

    private val mediaProjectionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK && result.data != null) {
                when (takeAction) {
                    1 -> {
                        val serviceIntent =
                            Intent(applicationContext, ScreenRecorderService::class.java).apply {
                                putExtra("EXTRA_RESULT_CODE", result.resultCode)
                                putExtra("EXTRA_DATA", result.data)
                            }
                        ContextCompat.startForegroundService(applicationContext, serviceIntent)
                    }

                    2 -> {
                        val serviceIntent = Intent(
                            applicationContext,
                            TakeScreenShotService::class.java
                        ).apply {
                            putExtra("EXTRA_RESULT_CODE", result.resultCode)
                            putExtra("EXTRA_DATA", result.data)
                        }
                        // Context.startForegroundService exists only from API 26. On Android 10
                        // and later the screenshot service is started in the foreground, and on
                        // earlier versions as a plain service.
                        if (MediaFileUtils.isAndroid10OrLater()) {
                            startForegroundService(serviceIntent)
                        } else {
                            startService(serviceIntent)
                        }
                    }
                }
            } else {
                showToast(R.string.user_cancelled)
                sendBroadcast(Intent("ACTION_SHOW_MOVE_BUTTON"))
            }
            finishAndRemoveTask()
        }

    private fun launchFolderPicker() {
        try {
            // Uri.EMPTY is passed when no folder was stored. If the picker cannot be launched, the
            // runtime storage permission route is used instead.
            val initialUri = appSettings.externalStorageUri?.toUri() ?: Uri.EMPTY
            folderPickerLauncher.launch(initialUri)
        } catch (_: Exception) {
            requestStoragePermissions()
        }
    }

    private val folderPickerLauncher: ActivityResultLauncher<Uri?> =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
            var hasPermission = false
            // A null URI means the picker was cancelled. The grant is kept only if the chosen tree
            // is writable, and locationStorageType 1 sends later launches down the folder route in
            // checkPrerequisites. Any other outcome ends the task.
            if (uri != null) {
                val documentFile = DocumentFile.fromTreeUri(this, uri)!!
                val canWrite = documentFile.canWrite()
                if (canWrite) {
                    // Taking the persistable grant is what lets hasPersistedFolderPermission
                    // succeed after a restart.
                    contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                    appSettings.externalStorageUri = uri.toString()
                    appSettings.locationStorageType = 1
                    hasPermission = true
                }
            }

            if (hasPermission) {
                askOverlayPermission()
            } else {
                finishAndRemoveTask()
            }
        }

    private fun showChooseFolderDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.choose_folder)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                launchFolderPicker()
            }
            // Only cancel ends the task: OK has just started the picker, whose result this
            // activity must still receive.
            .setOnCancelListener {
                finishAndRemoveTask()
            }
            .show()
    }

    private fun hasRuntimePermissions(): Boolean {
        val permissions = getStoragePermissions()
        // With an empty permission list, all returns true, so no request is made.
        return permissions.all {
            ContextCompat.checkSelfPermission(
                this,
                it
            ) == PackageManager.PERMISSION_GRANTED
        }

    }

    private val permissionsLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            if (permissions.values.all { it == true }) {
                askOverlayPermission()
            } else {
                finishAndRemoveTask()
            }
        }

    private fun requestStoragePermissions() {
        permissionsLauncher.launch(getStoragePermissions())
    }

    private fun checkPrerequisites(): Boolean {
        // Example: on Android 11 with locationStorageType 1 and no persisted write grant, the
        // folder dialog opens and this returns false. On Android 9 the runtime permissions are
        // checked whatever the storage type. False means a request is pending and its callback
        // carries the flow on.
        if (MediaFileUtils.isAndroid10OrLater() && appSettings.locationStorageType == 1) {
            if (!hasPersistedFolderPermission()) {
                showChooseFolderDialog()
                return false
            }
        } else if (!hasRuntimePermissions()) {
            requestStoragePermissions()
            return false
        }

        return true
    }

    private fun startCaptureByAction() {
        if (takeAction == 1) {
            requestRecordPermissions()
        } else {
            startScreenCapture()
        }
    }

    private fun readActionFromExtras() {
        intent.extras?.let {
            takeAction = it.getInt("EXTRA_KEY_TAKE_ACTION", 0)
        }
    }

    private fun fallbackToRecordAction() {
        // Only on API 23 does a missing overlay switch the action to a recording; other API levels
        // keep the requested action.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            takeAction = 1
        }
    }

    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        readActionFromExtras()

        // Below API 23 there are no runtime permission or overlay checks, so capture starts at
        // once and the overlay flag in MediaProjectionHolder is left untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //Don't have overlay permission
            startCaptureByAction()
        } else {
            if (checkPrerequisites()) {
                askOverlayPermission()
            }
        }
    }

}
