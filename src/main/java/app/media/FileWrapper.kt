package app.media

import android.net.Uri
import app.util.MediaFileUtils
import app.util.toDocumentFileFromFile
import com.sollazo.assistivetouch.MyApplication
import java.io.File

data class FileWrapper(var file: File) : MediaItem {

  /**
   * Unlike the interface default, this builds a DocumentFile from the file with the application
   * context and the given uri.
   */
  override fun toDocumentFile(uri: Uri?) = file.toDocumentFileFromFile(MyApplication.myApplication, uri)

  override val name: String?
    get() = file.name

  /**
   * The file path is turned into a content URI rather than a file URI.
   */
  override suspend fun getUri(): Uri {
    return MediaFileUtils.fileToContentUri(MyApplication.myApplication, file.path)
  }

  override val size: Long
    get() = file.length()

  override val canRead: Boolean
    get() = file.canRead()

}
