package app.util

import android.content.ClipData
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import androidx.core.content.FileProvider
import app.floating.NotificationHelper
import app.panel2.ActionDispatcher
import app.storage.DocumentPathResolver
import com.sollazo.assistivetouch.BuildConfig
import com.sollazo.assistivetouch.MyApplication
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.service.BackKeyService
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import androidx.documentfile.provider.DocumentFile

/**
 * Utility functions for media file operations.
 * Handles image saving, file sharing, and media scanning across Android versions.
 */
object MediaFileUtils {

    /**
     * Scans DocumentFile and optionally displays notification.
     * 
     * @param documentFile The document file to scan
     * @param uri Optional URI of the saved media, used for the notification
     * @param withNotification Whether to show notification after scanning
     * @param actionUpdate Broadcast action to send after scanning
     */
    fun scanAndNotify(
        documentFile: DocumentFile? = null,
        uri: Uri? = null,
        withNotification: Boolean = false,
        actionUpdate: String = "ACTION_UPDATE_NEW_VIDEO"
    ) {
        val context = MyApplication.myApplication.applicationContext

        // When a uri is given, no scan runs and only the optional notification is shown.
        if (uri != null) {
            if (withNotification) {
                NotificationHelper.showVideoNotification(context, documentUri = uri)
            }
        } else {
            if (withNotification) {
                NotificationHelper.showVideoNotification(
                    context,
                    documentFile
                )
            }

            // This branch needs documentFile to be non-null. When both uri and documentFile are
            // null, this throws NullPointerException.
            documentFile!!

            // Document URIs are resolved to a filesystem path for the scanner. A resolver failure
            // or an empty result becomes "", which is still passed to scanFile. Other URIs are
            // scanned by their string form.
            val pathSdCard =
                if (DocumentsContract.isDocumentUri(context, documentFile.uri)) {
                    try {
                        DocumentPathResolver.getPath(
                            context,
                            documentFile.uri
                        ).takeIf { !it.isNullOrEmpty() } ?: ""
                    } catch (e: Exception) {
                        ""
                    }
                } else {
                    documentFile.uri.toString()
                }

            scanFile(pathSdCard)
        }

        // This is sent in both branches. The scan is asynchronous, so the broadcast may arrive
        // before the media store knows the file.
        context.sendLocalBroadcast(actionUpdate)
    }

    /* ------------------------------------------------------------
     * Bitmap
     * ------------------------------------------------------------ */

    /**
     * Saves a bitmap to internal storage.
     * 
     * @param bitmap The bitmap to save
     * @param backgroundName The background image name
     * @param isPng Whether to save as PNG (true) or JPG (false)
     */
    fun saveBitmap(bitmap: Bitmap, backgroundName: String, isPng: Boolean = true) {
        var fos: FileOutputStream? = null
        try {
            val directory = ActionDispatcher.getApp().getDir("imageDir", Context.MODE_PRIVATE)
            val file = File(directory, backgroundName)

            // Settings are updated only if nothing here throws. A false result from compress still
            // records the path.
            fos = FileOutputStream(file)
            // PNG is lossless and ignores the quality argument. JPEG is written at quality 90.
            bitmap.compress(
                if (isPng) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                if (isPng) 0 else 90,
                fos
            )

            // The saved setting is the directory, not the file. Readers must join it with
            // backgroundName themselves.
            val path = directory.absolutePath
            val settings = AppPreferences.getInstance(ActionDispatcher.getApp())

            // ตรงนี้คุมว่าเป็น panel หรือ icon
            if (backgroundName == "panel_background.jpg") {
                settings.savePathPanelImage = path
            } else {
                settings.savePathIconImage = path
            }

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
                // The bitmap is recycled even when saving fails, so callers must not draw or reuse
                // it after this call.
                if (!bitmap.isRecycled) bitmap.recycle()
            } catch (e: Exception) {
            }
        }
    }

    /* ------------------------------------------------------------
     * Share / View / Edit
     * ------------------------------------------------------------ */

    /**
     * Shares multiple files via Android share intent.
     * 
     * @param context The context to start activity from
     * @param uris List of file URIs to share
     * @param mimeType The MIME type of the files
     */
    fun shareFiles(context: Context, uris: ArrayList<Uri>, mimeType: String) {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND_MULTIPLE
            this.type = mimeType
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            // The read grant lets the receiving app open every URI in the list.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        context.startActivity(
            Intent.createChooser(
                sendIntent,
                context.getString(R.string.share_to)
            )
        )
    }

    /**
     * Shares a file URI via external app.
     * 
     * @param context The context to start activity from
     * @param uri The URI to share
     * @param mimeType The MIME type of file
     */
    fun shareFile(context: Context, uri: Uri, mimeType: String) {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            this.type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)

            // Read grants cover only the intent data and the ClipData, not EXTRA_STREAM alone. The
            // URI is repeated here so that FLAG_GRANT_READ_URI_PERMISSION reaches it.
            clipData = ClipData.newUri(
                context.contentResolver,
                context.getString(R.string.share_to),
                uri
            )

            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }

        // FLAG_ACTIVITY_NEW_TASK on the chooser allows starting it from a non-activity context.
        context.startActivity(
            Intent
                .createChooser(
                    sendIntent,
                    context.getString(R.string.share_to)
                )
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )

        // Closes system dialogs such as the notification shade once the chooser is launched.
        context.sendBroadcast(
            Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        )
    }

    /**
     * Views an image in external viewer app.
     * 
     * @param context The context to start activity from
     * @param uri the URI of image to view
     */
    fun viewImage(context: Context, uri: Uri) {
        Intent().apply {
            action = Intent.ACTION_VIEW
            setDataAndType(uri, "image/*")
            // FLAG_ACTIVITY_NEW_TASK lets a service or application context start the viewer.
            flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
        }.let(context::startActivity)
    }

    fun createVideoViewIntent(uri: Uri): Intent {
        val viewIntent = Intent().apply {
            action = Intent.ACTION_VIEW
            // The MIME type is always "video/mp4", whatever the file's real format.
            setDataAndType(uri, "video/mp4")
            flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
        }

        // Only Samsung devices on API 23 to 28 inclusive get a chooser titled "Open with". All
        // others get the plain view intent.
        if (
            Build.MANUFACTURER.startsWith("samsung", true)
            && Build.VERSION.SDK_INT in Build.VERSION_CODES.M
            .. Build.VERSION_CODES.P
        ) {
            return Intent.createChooser(viewIntent, "Open with")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        return viewIntent
    }

    fun deleteDocumentFile(documentFile: DocumentFile?): Boolean {
        documentFile ?: return false

        // Failures from delete() are ignored so the scan below still runs.
        try {
            documentFile.delete()
        } catch (e: Exception) {
        }

        val context = MyApplication.myApplication

        val pathSdCard =
            if (DocumentsContract.isDocumentUri(context, documentFile.uri)) {
                try {
                    DocumentPathResolver.getPath(context, documentFile.uri)
                        .takeIf { !it.isNullOrEmpty() } ?: ""
                } catch (e: Exception) {
                    ""
                }
            } else {
                documentFile.uri.toString()
            }

        scanFile(pathSdCard)

        // True only means a non-null file was given, because scanFile swallows its own errors.
        return true
    }

    /* ------------------------------------------------------------
     * MediaStore helpers
     * ------------------------------------------------------------ */

    inline fun getMediaUri(context: Context, documentUri: Uri): Uri {
        return try {
            // Callers test against Uri.EMPTY, never null: both a null result and any exception map
            // to it.
            MediaStore.getMediaUri(context, documentUri) ?: Uri.EMPTY
        } catch (e: Exception) {
            Uri.EMPTY
        }
    }

    fun getDisplayName(context: Context, uri: Uri): String? {
        return try {
            context.contentResolver.query(
                uri,
                arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null
            )?.use { cursor ->
                val columnIndex =
                    cursor.getColumnIndexOrThrow(
                        android.provider.OpenableColumns.DISPLAY_NAME
                    )
                // An empty cursor makes getString throw, and the catch turns that into null. A
                // missing column or a failed query also ends as null.
                cursor.moveToFirst()
                cursor.getString(columnIndex)
            }
        } catch (e: Exception) {
            null
        }
    }

    suspend fun scanFileForUri(context: Context, path: String): Uri {
        // Suspends until the scanner calls back. If scanFile itself throws, it resumes at once
        // with Uri.EMPTY.
        return suspendCancellableCoroutine { cont ->
            try {
                MediaScannerConnection.scanFile(
                    context.applicationContext,
                    arrayOf(path),
                    null,
                    ScanCompletionListener(cont)
                )
            } catch (e: Exception) {
                cont.resume(Uri.EMPTY)
            }
        }
    }

    suspend fun toContentUri(context: Context, uri: Uri): Uri {
        // Content URIs pass through unchanged and file URIs are mapped to a provider or media URI.
        // Any other scheme, or a bare path with no scheme, yields Uri.EMPTY.
        return when (uri.scheme) {
            ContentResolver.SCHEME_CONTENT -> uri
            ContentResolver.SCHEME_FILE -> {
                // The decoded path, so a name with a space or a non-ASCII letter is found.
                val path = uri.path ?: return Uri.EMPTY
                fileToContentUri(context, path)
            }

            else -> Uri.EMPTY
        }
    }

    // Falls back to a file:// URI before Nougat when the FileProvider can't serve the file.
    private fun getUriForFile(context: Context, file: File): Uri {
        return try {
            FileProvider.getUriForFile(
                context,
                BuildConfig.APPLICATION_ID + ".provider",
                file
            )
        } catch (e: IllegalArgumentException) {
            if (!isNougatOrLater()) {
                try {
                    Uri.fromFile(file)
                } catch (e: NullPointerException) {
                    Uri.EMPTY
                }
            } else Uri.EMPTY
        }
    }

    suspend fun fileToContentUri(context: Context, path: String): Uri {
        val filePath = path.substringAfter("file:///")
        val uri = getUriForFile(context, File(filePath))
        // A FileProvider URI is preferred. The scan runs only when none can be made, and it can
        // still end with Uri.EMPTY.
        return if (uri != Uri.EMPTY) uri
        else scanFileForUri(context, filePath)
    }

    /* ------------------------------------------------------------
     * Private classes
     * ------------------------------------------------------------ */

    /**
     * Helper class to wrap MediaScannerConnection callback in coroutine continuation.
     */
    private class ScanCompletionListener(
        private val continuation: CancellableContinuation<Uri>
    ) : MediaScannerConnection.OnScanCompletedListener {
        override fun onScanCompleted(path: String?, uri: Uri?) {
            // A failed scan reports a null uri, which is mapped to Uri.EMPTY to match the other
            // failure paths.
            continuation.resume(uri ?: Uri.EMPTY)
        }
    }

    fun openEditor(context: Context, uri: Uri, mimeType: String = "image/*") {
        val editIntent = Intent().apply {
            action = Intent.ACTION_EDIT
            setDataAndType(uri, mimeType)
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        context.startActivity(
            Intent.createChooser(
                editIntent,
                context.resources.getString(R.string.edit_with)
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * Scans a media file so it appears in gallery apps.
     * 
     * @param filePath The absolute file path or file:/// URI
     */
    fun scanFile(filePath: String) {
        try {
            val context = MyApplication.myApplication

            if (!isAndroid10OrLater()) {
                val uri = Uri.parse(
                    if (filePath.startsWith("file:///")) filePath else "file:///$filePath"
                )
                context.sendBroadcast(
                    Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
                )
            }

            // A file URI is scanned by its decoded path, which keeps the leading slash.
            MediaScannerConnection.scanFile(
                context,
                arrayOf(if (filePath.startsWith("file:")) Uri.parse(filePath).path else filePath),
                null
            ) { _, _ ->
                // no-op
            }

        } catch (e: Exception) {
            // ignore
        }
    }

    /* ------------------------------------------------------------
     * Misc helpers
     * ------------------------------------------------------------ */

    inline fun createTintList(pressedColor: Int, normalColor: Int): ColorStateList {
        // State lists are matched in order and the first hit wins. The empty state set matches
        // everything, so it must stay last or the pressed color never shows.
        return ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            ),
            intArrayOf(
                pressedColor,
                normalColor
            )
        )
    }

    /* ------------------------------------------------------------
     * Android version helpers
     * ------------------------------------------------------------ */

    /**
     * Checks if app is running on Android 10 or later.
     */
    inline fun isAndroid10OrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    /**
     * Checks if app is running on Android 11 or later.
     */
    inline fun isAndroid11OrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }

    /**
     * Checks if app is running on Android 7.0 (Nougat) or later.
     */
    inline fun isNougatOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    }

    /**
     * Checks if app is running on Android 8.0 (Oreo) or later.
     */
    inline fun isOreoOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    /**
     * Checks if the app is installed on the device.
     * 
     * @param targetPackage The package name to check
     * @return true if installed, false otherwise
     */
    fun isPackageInstalled(targetPackage: String): Boolean {
        return try {
            // Any failure, including NameNotFoundException, reports the package as absent.
            ActionDispatcher.getApp().packageManager.getPackageInfo(targetPackage, PackageManager.GET_META_DATA)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Checks if the accessibility service for this app is enabled.
     * 
     * @param context The context to get settings from
     * @return true if accessibility service is enabled, false otherwise
     */
    fun isAccessibilityServiceEnabled(context: Context): Boolean {
        // ENABLED_ACCESSIBILITY_SERVICES holds colon-separated "package/class" entries, and each
        // one is compared ignoring case.
        val service = context.packageName + "/" + BackKeyService::class.java.canonicalName
        var accessibilityEnabled = 0
        // If ACCESSIBILITY_ENABLED is missing, the value stays 0 and the method returns false.
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                context.contentResolver,
                Settings.Secure.ACCESSIBILITY_ENABLED
            )
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
        }

        val mStringColonSplitter = TextUtils.SimpleStringSplitter(':')

        if (accessibilityEnabled == 1) {
            val settingValue = Settings.Secure.getString(
                context.applicationContext.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            )
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue)
                while (mStringColonSplitter.hasNext()) {
                    val accessibilityService = mStringColonSplitter.next()

                    if (accessibilityService.equals(service, ignoreCase = true)) {
                        return true
                    }
                }
            }
        }

        return false
    }

    fun deleteMediaUri(uri: Uri): Boolean {
        // Returns true when at least one row was deleted. Exceptions propagate, unlike
        // deleteUri.
        return MyApplication.myApplication.contentResolver.delete(uri, null, null) != 0
    }

    fun deleteUri(uri: Uri): Boolean {
        return try {
            MyApplication.myApplication.contentResolver
                .delete(uri, null, null) != 0
        } catch (e: Exception) {
            false
        }
    }

    fun deleteFile(filePath: String) {
        val file = File(filePath)
        if (file.exists()) {
            // The result of delete is ignored, and a missing file is a no-op.
            file.delete()
        }
    }

}
