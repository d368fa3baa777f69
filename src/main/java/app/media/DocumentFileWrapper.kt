package app.media

import android.net.Uri
import androidx.documentfile.provider.DocumentFile

data class DocumentFileWrapper(var documentFile: DocumentFile) : MediaItem {

  override val name: String?
    get() = documentFile.name

  override suspend fun getUri(): Uri {
    return documentFile.uri
  }

  /**
   * The uri argument is ignored; the wrapped document itself is returned.
   */
  override fun toDocumentFile(uri: Uri?): DocumentFile? {
    return documentFile
  }

  override val size: Long
    get() = documentFile.length()

  override val canRead: Boolean
    get() = documentFile.canRead()
}
