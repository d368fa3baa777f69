/*
 * Loads the saved videos for the video screen and picks the source from preferences. When
 * locationStorageType is 0 it uses the video folder: on Android 10 or later it queries MediaStore,
 * and otherwise it lists the directory. Any other type reads externalStorageUri. It first tries to
 * resolve that tree URI to a file path and falls back to a DocumentFile listing. Each source keeps
 * only non-empty .mp4 entries, newest first, wrapped in the matching MediaItem type. Before the
 * MediaStore query, it clears the pending flag left on the last recording.
 */
package app.media

import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import androidx.core.net.toUri
import androidx.lifecycle.AndroidViewModel
import app.storage.DocumentPathResolver
import app.util.AppDispatchers
import app.util.AppPreferences
import app.util.MediaFileUtils
import app.util.StoragePaths
import com.sollazo.assistivetouch.taskscreenrecorder.service.ScreenRecorderService
import java.io.File
import androidx.documentfile.provider.DocumentFile
import kotlinx.coroutines.withContext
import kotlin.Comparator

class VideoModel(app: Application) : AndroidViewModel(app) {

    private val store = AppPreferences.getInstance(app)

    /**
     * Compares rhs against lhs, so newer files sort first; modification times 100 and 200 come out
     * in the order 200, 100.
     */
    private class FileDateComparator : Comparator<File> {
        override fun compare(lhs: File, rhs: File) =
            compareValues(rhs.lastModified(), lhs.lastModified())
    }

    /**
     * Sorts descending by lastModified(), in the same order as FileDateComparator.
     */
    private class DocumentDateComparator : Comparator<DocumentFile> {
        override fun compare(lhs: DocumentFile, rhs: DocumentFile) =
            compareValues(rhs.lastModified(), lhs.lastModified())
    }

    /**
     * Runs on AppDispatchers.io because listing folders and querying providers block the thread.
     */
    suspend fun getVideos(): List<MediaItem> = withContext(AppDispatchers.io) {
        val type = store.locationStorageType
        if (type == 0) {
            val path = store.videoDirectory
            listFromPath(path)
        } else {
            val uriString = store.externalStorageUri
            listFromUri(uriString?.toUri())
        }
    }

    /**
     * On Android 10 or later the path argument is not used; the query selects by StoragePaths'
     * relative path instead.
     */
    private fun listFromPath(path: String): List<MediaItem> {
        return if (MediaFileUtils.isAndroid10OrLater()) {
            queryMediaStore()
        } else {
            try {
                listFilesInDirectory(path)
            } catch (e: Exception) {
                emptyList()
            }
        }
    }

    private fun listFromUri(uri: Uri?): List<MediaItem> {
        if (uri == null) return emptyList()

        try {
            // On Android 10 or later a resolved path is tried first. A failure or an empty listing
            // both fall through to queryDocumentFiles.
            return if (MediaFileUtils.isAndroid10OrLater()) {
                try {
                    val path = DocumentPathResolver.getPath(getApplication(), uri)
                    // Only a non-blank path is tried as a directory; null, empty and
                    // whitespace-only paths are skipped.
                    if (!path.isNullOrEmpty() && !path.isBlank()) {
                        val results = listFilesInDirectory(path)
                        if (results.isNotEmpty()) return results
                    }
                } catch (e: Exception) {
                    // fall back to the SAF query below
                }
                queryDocumentFiles(uri)
            } else {
                // Try path resolution first
                val path = DocumentPathResolver.getPath(getApplication(), uri)
                if (!path.isNullOrEmpty() && !path.isBlank()) {
                    listFilesInDirectory(path)
                } else {
                    // Fallback to SAF query
                    queryDocumentFiles(uri)
                }
            }
        } catch (e: Exception) {
            return emptyList()
        }
    }

    private fun queryDocumentFiles(uri: Uri): List<MediaItem> {
        // A null from fromTreeUri or listFiles gives an empty list rather than an error.
        return DocumentFile.fromTreeUri(getApplication(), uri)?.listFiles()?.filter { isVideoDocument(it) }
            ?.sortedWith(DocumentDateComparator())?.map { DocumentFileWrapper(it) } ?: emptyList()
    }

    private fun listFilesInDirectory(path: String): List<MediaItem> {
        // File.listFiles returns null when the path is not a readable directory, and that becomes
        // an empty list.
        return File(path).listFiles()?.filter { isVideoFile(it) }
            ?.sortedWith(FileDateComparator())?.map { FileWrapper(it) } ?: emptyList()
    }

    private fun queryMediaStore(): List<MediaItem> {
        // Runs first so that the last recording, once no longer marked pending, can be returned by
        // the query below.
        clearPendingFlags()
        val videos: MutableList<MediaItem> = ArrayList()

        val table = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)

        val projections = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.SIZE
        )

        // The three placeholders are filled in order from selectionArgs: the relative video path,
        // size greater than "0", and the MIME type video/mp4.
        val selection =
            MediaStore.Video.Media.RELATIVE_PATH + " = ? AND " + MediaStore.Video.Media.SIZE + " > ? AND " + MediaStore.Video.Media.MIME_TYPE + " = ?"
        val selectionArgs = arrayOf(StoragePaths.getRelativeVideoPath(), "0", "video/mp4")

        val sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC"

        // use closes the cursor when done; a null cursor leaves videos empty.
        getApplication<Application>().contentResolver.query(table, projections, selection, selectionArgs, sortOrder).use {
            it?.let { cursor ->
                val idColumns = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val nameColumns = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                val durationColumns = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
                val sizeColumns = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumns)
                    val name = cursor.getString(nameColumns)
                    val duration = cursor.getLong(durationColumns)
                    val size = cursor.getLong(sizeColumns)

                    // Appends the row's _ID to the table URI; for example, id 42 gives the
                    // external video URI ending in /42.
                    val uri = ContentUris.withAppendedId(table, id)

                    videos.add(
                        MediaStoreWrapper(
                            MediaStoreData(id, uri, name, duration, size)
                        )
                    )
                }
            }
        }

        return videos
    }

    private fun isVideoFile(file: File): Boolean {
        // Needs a non-zero length and a case-insensitive .mp4 ending; "clip.MP4" passes, but an
        // empty "a.mp4" fails.
        return file.length() > 0 && file.path.isMp4Name()
    }

    private fun isVideoDocument(document: DocumentFile): Boolean {
        return document.length() > 0 && document.name?.isMp4Name() == true
    }

    private fun String.isMp4Name() = endsWith(".mp4", true)

    private fun clearPendingFlags() {
        // Skipped while a recording is running, so the file being written keeps its pending flag.
        if (!ScreenRecorderService.isRecording()) {
            val lastUri = store.lastOutputVideoUri
            if (!lastUri.isNullOrEmpty()) {
                val contentValues = ContentValues().apply {
                    put(MediaStore.Video.Media.IS_PENDING, 0)
                }

                // An update that throws counts as -1, so the stored URI is kept.
                val status = try {
                    getApplication<Application>().contentResolver.update(
                        lastUri.toUri(),
                        contentValues,
                        null,
                        null
                    )
                } catch (e: Exception) {
                    -1
                }

                // The URI is cleared only when a row was updated; a result of 0 or -1 keeps it for
                // the next call to try again.
                if (status > 0) {
                    // Reset value to null
                    store.lastOutputVideoUri = null
                }
            }
        }
    }

}
