/*
 * Kotlin extension helpers used across the app for several separate jobs. They set text on text
 * views asynchronously, look up system services, the default display and app icons, and inflate
 * layouts. They also send local broadcasts, turn Uris, files and path strings into DocumentFile
 * objects, map an integer to a ViewPager2 page transformer, and pick storage permissions by
 * Android version. The functions are independent and keep no shared state.
 */
package app.util

import action.Action1
import action.Action10
import action.Action2
import action.Action3
import action.Action4
import action.Action5
import action.Action6
import action.Action7
import action.Action8
import action.Action9
import action.ActionDefault
import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.hardware.display.DisplayManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.getSystemService
import androidx.core.net.toFile
import androidx.core.text.PrecomputedTextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
import app.storage.DocumentPathResolver
import androidx.viewpager2.widget.ViewPager2

fun AppCompatTextView.applyTextAsync(text: String?) {
    // Null or empty text is ignored, so the view keeps what it already showed;
    // applyTextAsyncOrClear clears it instead.
    if (!text.isNullOrEmpty()) {
        // Text layout is precomputed off the main thread with the view's current metrics params,
        // then applied when the future completes.
        setTextFuture(PrecomputedTextCompat.getTextFuture(text, textMetricsParamsCompat, null))
    }
}


@Suppress("DEPRECATION")
fun Context.getDefaultDisplay(): Display {
        // From Android R the display comes from DisplayManager; older versions use the deprecated
        // WindowManager.defaultDisplay, hence the suppression.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getSystemService<DisplayManager>()!!.getDisplay(Display.DEFAULT_DISPLAY)
        } else {
            getWindowManagerService().defaultDisplay
        }
}

fun Context.getAppIcon(packageName: String): Drawable? {
    return try {
        packageManager.getApplicationIcon(packageName)
    } catch (e: Exception) {
        null
    }
}

fun Context.getWindowManagerService(): WindowManager = getSystemService<WindowManager>()!!

fun ViewGroup.inflate(@LayoutRes id: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(id, this, attachToRoot)

fun Context.getMediaProjectionManager() : MediaProjectionManager =
    getSystemService<MediaProjectionManager>()!!

/**
 * Returns whether any local receiver was registered for the action.
 */
fun Context.sendLocalBroadcast(action: String = "ACTION_UPDATE_NEW_VIDEO"): Boolean =
    LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(action))

fun AppCompatTextView.applyTextAsyncOrClear(text: String?) {
    if (text.isNullOrEmpty()) {
        setText(null)
    } else {
        setTextFuture(PrecomputedTextCompat.getTextFuture(text, textMetricsParamsCompat, null))
    }
}

fun Uri.toDocumentFileFromUri(context: Context): DocumentFile? {
    if (scheme == ContentResolver.SCHEME_FILE) {
        return DocumentFile.fromFile(toFile())
    } else return DocumentFile.fromSingleUri(context, this)
}

fun File.toDocumentFileFromFile(context: Context, treeUri: Uri?): DocumentFile? {
    // On restricted paths or Android 10+, a granted tree Uri is searched by file name only;
    // without one it falls back to a plain file-backed DocumentFile.
    if (DocumentPathResolver.isRestricted(this) || MediaFileUtils.isAndroid10OrLater()) {
        if (treeUri != null) {
            return DocumentPathResolver.resolve(context, treeUri, name)
        }
    }
    return DocumentFile.fromFile(this)
}

fun String.toDocumentFileFromPath(context: Context): DocumentFile? {
    return if (DocumentsContract.isDocumentUri(context, Uri.parse(this))) {
        DocumentFile.fromSingleUri(context, Uri.parse(this))
    } else {
        DocumentFile.fromFile(File(this.substringAfter("file://")))
    }
}

/**
 * 1 to 10 pick their matching transformer; any other value, including 0 or negatives, gives
 * ActionDefault.
 */
fun Int.createAction(): ViewPager2.PageTransformer =
    when (this) {
        1 -> Action1()
        2 -> Action2()
        3 -> Action3()
        4 -> Action4()
        5 -> Action5()
        6 -> Action6()
        7 -> Action7()
        8 -> Action8()
        9 -> Action9()
        10 -> Action10()
        else -> ActionDefault()
    }

/**
 * Android 10+ requests only read access.
 */
fun getStoragePermissions(): Array<String> =
    if (MediaFileUtils.isAndroid10OrLater()) {
        arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
    } else {
        // Older versions also request write access.
        arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
    }
