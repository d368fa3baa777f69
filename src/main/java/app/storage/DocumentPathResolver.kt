package app.storage

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import java.io.File

/**
 * Maps storage-framework documents to file paths and back.
 */
object DocumentPathResolver {

    private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"

    /**
     * The file-system path of an external-storage document or tree ("primary:DCIM/x" or
     * "1234-5678:Movies"), or null for any other provider.
     */
    fun getPath(context: Context, uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        if (uri.authority != EXTERNAL_STORAGE_AUTHORITY) return null
        val documentId = if (DocumentsContract.isDocumentUri(context, uri)) {
            DocumentsContract.getDocumentId(uri)
        } else {
            DocumentsContract.getTreeDocumentId(uri)
        }
        val volume = documentId.substringBefore(':')
        val relative = documentId.substringAfter(':', "")
        val root = if (volume.equals("primary", true)) {
            Environment.getExternalStorageDirectory().path
        } else {
            "/storage/$volume"
        }
        return if (relative.isEmpty()) root else root + File.separator + relative
    }

    /**
     * True when the file lies outside the primary external storage (e.g. on a removable card), where
     * plain file access cannot write.
     */
    fun isRestricted(file: File): Boolean =
        !file.absolutePath.startsWith(Environment.getExternalStorageDirectory().absolutePath)

    /**
     * The document named [filename] inside the tree [treeUri], or null when there is none.
     */
    fun resolve(context: Context, treeUri: Uri, filename: String): DocumentFile? =
        DocumentFile.fromTreeUri(context, treeUri)?.findFile(filename)
}
