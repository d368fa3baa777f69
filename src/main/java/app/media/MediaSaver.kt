package app.media

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.util.MediaFileUtils

/**
 * Makes a finished recording known: media scan (for a document or file), the video notification,
 * and the video list's refresh broadcast.
 */
object MediaSaver {

    fun scan(uri: Uri? = null, document: DocumentFile? = null) {
        MediaFileUtils.scanAndNotify(documentFile = document, uri = uri, withNotification = true)
    }
}
