/*
 * Saves a screenshot bitmap to storage in the background, then runs a callback on the main
 * dispatcher. The compression format and quality come from an integer app setting. The image goes
 * to a MediaStore Uri if one is given, or else to a DocumentFile. A notification and a media scan
 * follow a successful write. The bitmap is recycled in every case, so callers must not use it
 * after this call.
 */
package screenshot

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import app.floating.NotificationHelper
import app.log.Logger
import app.util.AppDispatchers
import app.util.AppPreferences
import app.util.MediaFileUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ScreenShotUtils {

    private data class FormatAndQuality(
        var quality: Int = 90,
        var format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG
    )

    /**
     * Maps the setting to compression options. For example, 3 gives JPEG at 80, 4 gives PNG, and
     * any unlisted value keeps the defaults of JPEG at 90.
     */
    private fun chooseFormatAndQuality(appSettings: AppPreferences): FormatAndQuality {
        val formatAndQuality = FormatAndQuality()
        when (appSettings.screenshotFormatAndQuality) {
            0 -> formatAndQuality.quality = 100
            1 -> formatAndQuality.quality = 95
            2 -> formatAndQuality.quality = 90
            3 -> formatAndQuality.quality = 80
            // PNG
            4 -> {
                formatAndQuality.quality = 100
                formatAndQuality.format = Bitmap.CompressFormat.PNG
            }
            // WEBP
            5 -> if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                formatAndQuality.format = Bitmap.CompressFormat.WEBP
            } else {
                formatAndQuality.quality = 100
                formatAndQuality.format = Bitmap.CompressFormat.WEBP_LOSSY
            }
        }
        return formatAndQuality
    }

    fun storeScreenShot(
        context: Context,
        bitmap: Bitmap,
        file: DocumentFile?,
        imageUri: Uri?,
        appSettings: AppPreferences,
        block: () -> Unit
    ) {
        // The work runs on the I/O dispatcher, and block() runs on main only after it returns.
        // Failures are caught, so block() still runs after an error.
        GlobalScope.launch(AppDispatchers.main) {
            withContext(AppDispatchers.io) {
                try {
                    val formatAndQuality = chooseFormatAndQuality(appSettings)
                    val quality = formatAndQuality.quality
                    val format = formatAndQuality.format
                    // The Uri takes priority. If both the Uri and the file are null, the !!
                    // throws, and the catch below logs it.
                    if (imageUri != null) {
                        val out = context.contentResolver.openOutputStream(imageUri, "w")
                        out.use {
                            // Drop the alpha channel for very low quality
                            if (quality < 4) {
                                bitmap.setHasAlpha(false)
                            }
                            bitmap.compress(format, quality, it)
                        }
                        // On Android 10 and later, IS_PENDING is cleared once the bytes are
                        // written, so the MediaStore entry becomes visible to other apps.
                        if (MediaFileUtils.isAndroid10OrLater()) {
                            val contentValues = ContentValues()
                            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                            context.contentResolver.update(imageUri, contentValues, null, null)
                        }
                    } else {
                        val fileDocument = file!!
                        val out = context.contentResolver.openOutputStream(fileDocument.uri, "w")
                        out.use {
                            // Drop the alpha channel for very low quality
                            if (quality < 4) {
                                bitmap.setHasAlpha(false)
                            }
                            bitmap.compress(format, quality, it)
                        }
                    }
                    // These run only if the write did not throw.
                    NotificationHelper.showScreenshotNotification(context, file, imageUri)
                    MediaFileUtils.scanAndNotify(file, imageUri, actionUpdate = "ACTION_UPDATE_NEW_SCREENSHOT")
                } catch (e: Exception) {
                    Logger.e("Screenshot file not found-> " + e.message)
                } finally {
                    // recycle() sits in finally, so the bitmap's memory is released after both a
                    // successful save and a failed one.
                    try {
                        bitmap.recycle()
                    } catch (ignored: Exception) {
                    }
                }
            }
            block()
        }
    }
}
