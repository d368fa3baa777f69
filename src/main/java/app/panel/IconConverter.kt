/*
 * Turns a Bitmap into lossless PNG bytes and decodes such bytes back into a Bitmap. The two
 * methods share no state.
 */
package app.panel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.log.Logger
import java.io.ByteArrayOutputStream
import java.io.IOException

object IconConverter {

    fun toPngBytes(bitmap: Bitmap): ByteArray? {
        // Sets the buffer's starting capacity to the raw size at 4 bytes per pixel; for example,
        // 48×48 gives 9216 bytes. The stream grows if it needs more.
        val size = bitmap.width * bitmap.height * 4
        val outputStream = ByteArrayOutputStream(size)

        return try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            outputStream.flush()
            outputStream.close()
            outputStream.toByteArray()
        } catch (e: IOException) {
            // When writing fails, callers get null instead of an exception.
            Logger.d(e, "Could not write icon -> ")
            null
        }

    }

    fun toBitmap(bytes: ByteArray): Bitmap {
        // Decodes the whole array from offset 0.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
