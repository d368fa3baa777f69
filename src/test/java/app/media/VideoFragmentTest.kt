/*
 * Drives ScreenRecorderActivity's video list under Robolectric, over rows in FakeMediaStore, and
 * in two tests over a folder served by FakeExternalStorage. setUp adds recordings A, B and C dated
 * 100, 300 and 200, with metadata for the retriever. Each test opens the screen, waits for rows to
 * appear, and works the list through row clicks, popup menus, the contextual action bar and
 * dialogs. Results are read from the rows' text views, from the intents the app starts (through
 * opened), and from the provider's rows. waitUntil runs the main looper between steps so
 * background loads can post their results.
 */
package app.media

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.provider.MediaStore.MediaColumns
import android.text.format.Formatter
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ActionBarContextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.media.MediaTestSupport.app
import app.media.MediaTestSupport.opened
import app.media.MediaTestSupport.waitUntil
import com.google.android.material.textfield.TextInputEditText
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.taskscreenrecorder.activity.ScreenRecorderActivity
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoFragmentTest {

    /**
     * Kept so tests can check B's and C's uris, ids and names; A is never needed by name.
     */
    private lateinit var b: FakeMediaStore.Row
    private lateinit var c: FakeMediaStore.Row
    private lateinit var screen: ActivityController<ScreenRecorderActivity>
    private val activity get() = screen.get()
    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        MediaTestSupport.freshSettings()
        FakeMediaStore.install()
        // A fixed screen size gives the list room to lay out every row that the tests read by
        // position.
        RuntimeEnvironment.setQualifiers("w400dp-h720dp")
        recording("A.mp4", 100)
        b = recording("B.mp4", 300)
        c = recording("C.mp4", 200)
    }

    /** Closes the screen, so its list stops listening for new recordings. */
    @After
    fun tearDown() {
        screen.pause().stop().destroy()
    }

    private fun recording(name: String, dateAdded: Long) = FakeMediaStore.addVideo(name, dateAdded).also {
        // The metadata is keyed by the row's content uri, so the retriever reports 1280, 720 and
        // 65000 ms for it.
        val source = DataSource.toDataSource(app, it.uri)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000")
    }

    /** Opens the recorder screen; its first page is the video list. */
    private fun open(grant: Boolean = true) {
        // Without the grant the list stays empty until permission is given, so the wait for three
        // names is skipped as well.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        screen = Robolectric.buildActivity(ScreenRecorderActivity::class.java).setup()
        // The list may be added after setup, so the helper waits for the view before reading it.
        waitUntil { activity.findViewById<RecyclerView>(R.id.recyclerView) != null }
        list = activity.findViewById(R.id.recyclerView)
        if (grant) waitUntil { names().size == 3 }
    }

    private fun row(i: Int): View = list.findViewHolderForAdapterPosition(i)!!.itemView
    private fun text(i: Int, id: Int) = row(i).findViewById<TextView>(id).text.toString()
    /**
     * Only rows that are laid out are read, and empty names are dropped.
     */
    private fun names() = (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it) }
        .map { it.itemView.findViewById<TextView>(R.id.txtRecordTime).text.toString() }.filter { it.isNotEmpty() }

    /** Gives background loads that are already under way time to finish. */
    private fun settle() = System.currentTimeMillis().let { start -> waitUntil { System.currentTimeMillis() - start > 300 } }

    private fun contextBar(): ActionBarContextView = activity.findViewById(R.id.action_mode_bar)
    private fun clickAction(id: Int) = contextBar().findViewById<View>(id).performClick()
    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog
    private fun Dialog.ok() = (this as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /** Opens row [i]'s popup menu and picks the item [id] in it. */
    private fun rowMenu(i: Int, id: Int) {
        row(i).findViewById<View>(R.id.btnPopupMenu).performClick()
        // One looper round lets the popup attach before its window is looked up.
        waitUntil { true }
        // The popup is the newest view added to the activity's window manager.
        val popup = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.last()
        // Walks the popup's view tree one level at a time until a ListView turns up.
        val menu = generateSequence(listOf(popup)) { level -> level.filterIsInstance<ViewGroup>().flatMap { g -> (0 until g.childCount).map(g::getChildAt) }.ifEmpty { null } }
            .flatten().filterIsInstance<ListView>().first()
        // Items are matched by menu id, so the test does not depend on their order in the menu.
        val position = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).itemId == id }
        menu.performItemClick(null, position, menu.adapter.getItemId(position))
    }

    @Test
    fun listAsksForStorageThenShowsRecordingsNewestFirstAndRefreshes() {
        open(grant = false)
        // Opened without the grant, the screen should have asked for storage access.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.READ_EXTERNAL_STORAGE in request.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        waitUntil { names().size == 3 }

        // Newest first by date added: B (300), C (200), A (100).
        assertEquals(listOf("B.mp4", "C.mp4", "A.mp4"), names())
        waitUntil { text(0, R.id.txtVideoSize).isNotEmpty() }
        // 65000 ms is shown as 00:01:05.
        assertEquals(activity.getString(R.string.duration) + "00:01:05", text(0, R.id.txtVideoDuration))
        assertEquals(activity.getString(R.string.resolution) + "1280x720", text(0, R.id.txtVideoResolution))
        assertEquals(activity.getString(R.string.size) + Formatter.formatFileSize(activity, 2_000_000), text(0, R.id.txtVideoSize))

        recording("D.mp4", 400)
        // A new row shows up only after this broadcast tells the list to reload.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("ACTION_UPDATE_NEW_VIDEO"))
        waitUntil { names().firstOrNull() == "D.mp4" }
        assertEquals(listOf("D.mp4", "B.mp4", "C.mp4", "A.mp4"), names())
    }

    @Test
    fun onAndroid11AGrantOnTheStoredFolderStandsForTheStoragePermission() {
        FakeExternalStorage.file("primary:Movies/Rec/clip.mp4").apply { parentFile!!.mkdirs(); writeText("video") }
        val tree = MediaTestSupport.treeUri("Movies/Rec")
        // These stored settings point the list at the tree rather than at MediaStore.
        MediaTestSupport.prefs().edit().putInt("LOCATION_STORAGE_TYPE", 1).putString("EXTERNAL_STORAGE_URI", tree.toString()).commit()
        // The persisted grant on that tree is what the screen accepts in place of the storage
        // permission.
        app.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        open(grant = false)
        waitUntil { names() == listOf("clip.mp4") }
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun aRowReboundBeforeItsInfoIsReadShowsOnlyTheNewItem() {
        open()
        val holder = list.findViewHolderForAdapterPosition(0) as VideoViewHolder
        // Reads the item the holder was first bound to, from its private mediaItem field.
        val shown = holder.javaClass.getDeclaredField("mediaItem").apply { isAccessible = true }.get(holder) as MediaItem
        val gate = java.util.concurrent.CountDownLatch(1)
        // length() blocks until the gate opens, so reading this file's info stays in progress
        // while the row is rebound.
        val slow = object : java.io.File(app.cacheDir, "slow.mp4") {
            override fun length(): Long = gate.await().let { 1L }
        }.apply { writeText("v") }
        holder.bind(FileWrapper(slow))
        // Rebinds the original item before the slow read can finish.
        holder.bind(shown)
        waitUntil { text(0, R.id.txtVideoSize).isNotEmpty() }
        // Lets the slow read finish only after the original item's info is already shown.
        gate.countDown()
        settle()
        // The late result for the slow file must not replace the row's current item.
        assertEquals("B.mp4", text(0, R.id.txtRecordTime))
    }

    @Test
    fun renameOfANameWithoutADotSelectsItWhole_aRefusedRenameOrARemovedFileLeavesTheRow() {
        // Changed in place before opening, so the list shows a name without a dot.
        b.values[MediaColumns.DISPLAY_NAME] = "B"
        open()
        rowMenu(0, R.id.action_rename)
        val input = latestDialog().findViewById<TextInputEditText>(R.id.editDisplayName)!!
        // The selection 0..1 covers the whole one-letter name "B".
        assertEquals(0 to 1, input.selectionStart to input.selectionEnd)
        // The first screen is closed before the list is pointed at the folder.
        screen.pause().stop().destroy()

        FakeExternalStorage.install()
        val file = FakeExternalStorage.file("primary:Movies/Rec/clip.mp4").apply { parentFile!!.mkdirs(); writeText("video") }
        val tree = MediaTestSupport.treeUri("Movies/Rec")
        MediaTestSupport.prefs().edit().putInt("LOCATION_STORAGE_TYPE", 1).putString("EXTERNAL_STORAGE_URI", tree.toString()).commit()
        app.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        open(grant = false)
        waitUntil { names() == listOf("clip.mp4") }
        // The folder's provider does not rename; then the file is gone. Neither crashes the app.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions from any thread are collected rather than ending the test, so both failures
        // can be checked after the loop.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // The first round meets the provider's refused rename; the file is deleted after it,
            // so the second round renames a missing file.
            repeat(2) {
                rowMenu(0, R.id.action_rename)
                latestDialog().apply { findViewById<TextInputEditText>(R.id.editDisplayName)!!.setText("take") }.ok()
                settle()
                // Either way the row keeps its old name.
                assertEquals("clip.mp4", text(0, R.id.txtRecordTime))
                file.delete()
            }
        } finally {
            // The previous handler is restored even if an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun tapPlaysLongPressSelectsAndCheckAllToggles() {
        open()
        row(0).performClick()
        // A tap opens the row's own uri with its stored MIME type.
        assertEquals(Triple(Intent.ACTION_VIEW, "video/mp4", b.uri), opened())

        // A long press starts selection with this row.
        row(1).performLongClick()
        waitUntil { contextBar().title == "1 " + activity.getString(R.string.selected) }
        row(0).performClick()
        waitUntil { contextBar().title == "2 " + activity.getString(R.string.selected) }

        // Check all selects all three; pressing it again clears the selection and closes the bar.
        clickAction(R.id.action_check_all)
        waitUntil { contextBar().title == "3 " + activity.getString(R.string.selected) }
        assertTrue((0..2).all { row(it).findViewById<View>(R.id.checkBoxLayout).visibility == View.VISIBLE })
        clickAction(R.id.action_check_all)
        waitUntil { (0..2).all { row(it).findViewById<View>(R.id.checkBoxLayout).visibility == View.GONE } && !contextBar().isShown }
    }

    @Test
    fun deleteSelectedAfterConfirmationWithProgress() {
        open()
        row(0).performLongClick()
        // Rows 0 and 2 are B and A, which leaves C.
        row(2).performClick()
        clickAction(R.id.action_delete)
        val confirm = latestDialog()
        // The message starts with the number of selected videos.
        assertEquals("2" + activity.getString(R.string.delete_videos_message),
            confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm.ok()

        // After confirming, the confirm dialog is replaced by a progress dialog.
        waitUntil { latestDialog() !== confirm }
        val progress = latestDialog()
        assertTrue(progress.isShowing)
        val bar = progress.findViewById<ProgressBar>(R.id.progressHorizontal)!!
        // The bar's maximum is the number of videos being deleted.
        assertEquals(2, bar.max)
        waitUntil { !progress.isShowing }
        assertEquals(2, bar.progress)
        assertEquals(listOf(c.id), FakeMediaStore.table("video").map { it.id })
        assertEquals(listOf("C.mp4"), names())
    }

    @Test
    fun shareOneOrSeveralSelected() {
        open()
        row(0).performLongClick()
        clickAction(R.id.action_share)
        assertEquals(Triple(Intent.ACTION_SEND, "video/*", b.uri), opened())
        // Sharing ends selection, so the next long press starts a fresh one.
        waitUntil { !contextBar().isShown }

        row(0).performLongClick()
        row(1).performClick()
        clickAction(R.id.action_share)
        // Two selected rows are shared as one SEND_MULTIPLE with both uris; a set, so order is
        // ignored.
        assertEquals(Triple(Intent.ACTION_SEND_MULTIPLE, "video/*", setOf(b.uri, c.uri)), opened())
    }

    @Test
    fun rowMenuEditsSharesRenamesAndDeletes() {
        open()
        rowMenu(0, R.id.action_edit_in)
        assertEquals(Triple(Intent.ACTION_EDIT, "video/mp4", b.uri), opened())
        rowMenu(0, R.id.action_share)
        assertEquals(Triple(Intent.ACTION_SEND, "video/*", b.uri), opened())

        // rename: ".mp4" is added when missing (the check is case-sensitive), kept when present
        for ((typed, stored) in listOf("clip" to "clip.mp4", "take.mp4" to "take.mp4", "a.MP4" to "a.MP4.mp4")) {
            rowMenu(0, R.id.action_rename)
            val dialog = latestDialog()
            val input = dialog.findViewById<TextInputEditText>(R.id.editDisplayName)!!
            // The dialog is prefilled with the row's current stored name.
            assertEquals(b[MediaColumns.DISPLAY_NAME], input.text.toString())
            input.setText(typed)
            dialog.ok()
            // Waits until both the stored row and the shown row carry the new name.
            waitUntil { b[MediaColumns.DISPLAY_NAME] == stored && text(0, R.id.txtRecordTime) == stored }
        }

        rowMenu(0, R.id.action_delete)
        val confirm = latestDialog()
        // The confirmation names the row by its latest name.
        assertTrue(confirm.findViewById<TextView>(android.R.id.message)!!.text.contains("a.MP4.mp4"))
        confirm.ok()
        waitUntil { names() == listOf("C.mp4", "A.mp4") }
        assertFalse(FakeMediaStore.rows.contains(b))
    }
}
