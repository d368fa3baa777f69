package app.media

import android.net.Uri
import androidx.documentfile.provider.DocumentFile

interface MediaItem {

  val name: String?

  suspend fun getUri(): Uri

  fun toDocumentFile(uri: Uri?): DocumentFile? {
    // Default is no DocumentFile; MediaStoreWrapper keeps this default.
    return null
  }

  val size: Long

  val canRead: Boolean
}
