/*
 * Checks which recordings VideoModel.getVideos returns, and in what order, for both storage modes
 * the settings select. Each test fills one source, either MediaStore rows or files in a
 * document-tree folder. It then sets the preference keys that pick the mode and compares the
 * listed names.
 */
package app.media

import android.provider.MediaStore
import app.media.MediaTestSupport.app
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which recordings a storage place lists, and in what order. */
@RunWith(RobolectricTestRunner::class)
class VideoModelTest {

    @Before
    fun setUp() {
        MediaTestSupport.freshSettings()
        FakeMediaStore.install()
    }

    /**
     * Runs the suspend listing to completion on the test thread and keeps only the names, so
     * assertions compare plain ordered lists.
     */
    private fun listed() = runBlocking { VideoModel(app).getVideos() }.map { it.name }

    @Test
    fun mediaStoreListsFinishedMp4sOfTheAppFolderNewestFirst() {
        FakeMediaStore.addVideo("old.mp4", dateAdded = 100)
        FakeMediaStore.addVideo("new.mp4", dateAdded = 300)
        FakeMediaStore.addVideo("elsewhere.mp4", dateAdded = 400, relativePath = "Movies/")
        FakeMediaStore.addVideo("empty.mp4", dateAdded = 500, size = 0)
        FakeMediaStore.addVideo("clip.webm", dateAdded = 600, mime = "video/webm")
        // the last recording is left pending by the recorder; the list publishes it when not recording
        val last = FakeMediaStore.addVideo("last.mp4", dateAdded = 200, pending = 1)
        MediaTestSupport.prefs().edit().putString("LAST_OUTPUT_VIDEO_URI", last.uri.toString()).commit()

        // Sorted by dateAdded descending (300, 200, 100). elsewhere.mp4 (other relativePath),
        // empty.mp4 (size 0) and clip.webm (webm mime) are dropped although each is newer.
        assertEquals(listOf("new.mp4", "last.mp4", "old.mp4"), listed())
        // Listing also clears the pending flag on the row whose URI is stored as the last output.
        assertEquals(0, last[MediaStore.MediaColumns.IS_PENDING])
    }

    @Test
    fun chosenFolderListsItsNonEmptyMp4FilesNewestFirst() {
        val folder = FakeExternalStorage.file("primary:Movies/Rec").apply { mkdirs() }
        // the extension's case does not matter
        mapOf("a.mp4" to 1_000L, "b.mp4" to 3_000L, "c.mp4" to 2_000L, "D.MP4" to 2_500L, "notes.txt" to 4_000L).forEach { (name, time) ->
            folder.resolve(name).apply { writeText("data") }.setLastModified(time)
        }
        // Zero-length file with no modified time set, so only its size can exclude it.
        folder.resolve("empty.mp4").createNewFile()
        // Storage type 1 together with the tree URI switches the listing from MediaStore to the
        // folder.
        MediaTestSupport.prefs().edit()
            .putInt("LOCATION_STORAGE_TYPE", 1)
            .putString("EXTERNAL_STORAGE_URI", MediaTestSupport.treeUri("Movies/Rec").toString())
            .commit()

        // Ordered by modified time 3000, 2500, 2000, 1000. notes.txt is newest but not .mp4, and
        // empty.mp4 has no bytes.
        assertEquals(listOf("b.mp4", "D.MP4", "c.mp4", "a.mp4"), listed())
    }
}
