package uri

import android.net.Uri
import java.io.File

/** Convert a file scheme `file://` URI to a [File]. */
fun Uri.toFile(): File {
  // Any other scheme, including null, throws IllegalArgumentException.
  require(this.scheme == "file") {
    "Uri lacks 'file' scheme: $this"
  }
  // Non-hierarchical URIs can have a null path.
  return File(requireNotNull(path){
    "Uri path is null: $this"
  })
}
