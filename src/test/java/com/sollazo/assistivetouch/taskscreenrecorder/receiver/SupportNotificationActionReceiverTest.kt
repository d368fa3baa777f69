/*
 * Tests that the notifications for screenshots and recordings carry intents that
 * SupportNotificationActionReceiver turns into view, share, edit and delete actions. intentsOf
 * collects a posted notification's tap intent and button intents, reading the Intent saved in each
 * PendingIntent and keying it by the last dot-separated part of its action. deliver checks that
 * each intent is addressed to the receiver and then calls onReceive directly, as the system would
 * for the explicit broadcast. opened() is compared as a Triple of action, MIME type and URI.
 * Deletes are awaited with waitUntil rather than checked at once.
 */
package com.sollazo.assistivetouch.taskscreenrecorder.receiver

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import androidx.documentfile.provider.DocumentFile
import app.floating.NotificationHelper
import app.media.FakeExternalStorage
import app.media.FakeMediaStore
import app.media.MediaTestSupport
import app.media.MediaTestSupport.app
import app.media.MediaTestSupport.opened
import app.media.MediaTestSupport.waitUntil
import app.util.MediaFileUtils
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SupportNotificationActionReceiverTest {

    /**
     * Declared as a getter, so every use reads the notifications posted at that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        // A new settings object and fake MediaStore for each test, so no rows carry over from one
        // test to the next.
        MediaTestSupport.freshSettings()
        FakeMediaStore.install()
    }

    /**
     * The Intent the PendingIntent was built from, which lets tests inspect and replay it without
     * sending it.
     */
    private val PendingIntent.sent: Intent get() = shadowOf(this).savedIntent

    /** The posted notification's tap and action intents, keyed by the action name's last part. */
    private fun intentsOf(id: Int): Map<String, Intent> {
        val n: Notification = notifications.getNotification(id)
        // For example, an action ending in ".VIEW_PHOTO_ACTION" is keyed VIEW_PHOTO_ACTION. The
        // tap intent comes first, so if a button shares its action, associateBy keeps the button's
        // intent. The !! fails the test for an intent that has no action.
        return (listOf(n.contentIntent) + n.actions.map { it.actionIntent }).map { it.sent }
            .associateBy { it.action!!.substringAfterLast('.') }
    }

    /** Delivers the intent the way the system delivers the notification's explicit broadcast. */
    private fun deliver(intent: Intent) {
        assertEquals(SupportNotificationActionReceiver::class.java.name, intent.component!!.className)
        SupportNotificationActionReceiver().onReceive(app, intent)
    }

    @Test
    fun screenshotNotificationActions() {
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaColumns.DISPLAY_NAME, "shot.png")
            put(MediaColumns.MIME_TYPE, "image/png")
        })!!
        NotificationHelper.showScreenshotNotification(app, null, uri)
        val intents = intentsOf(1238)
        // Only four keys exist, so the tap intent must share its action with one of the buttons.
        assertEquals(setOf("VIEW_PHOTO_ACTION", "SHARE_PHOTO_ACTION", "EDIT_PHOTO_ACTION", "DELETE_PHOTO_ACTION"), intents.keys)
        intents.values.forEach { assertEquals(uri, it.data) }
        // The default of true makes this fail both when the extra is absent and when it is true.
        assertFalse(intents.getValue("DELETE_PHOTO_ACTION").getBooleanExtra("EXTRA_CONVERT_TO_MEDIA_URI", true))

        deliver(intents.getValue("VIEW_PHOTO_ACTION"))
        assertEquals(Triple(Intent.ACTION_VIEW, "image/*", uri), opened())
        deliver(intents.getValue("SHARE_PHOTO_ACTION"))
        assertEquals(Triple(Intent.ACTION_SEND, "image/*", uri), opened())
        deliver(intents.getValue("EDIT_PHOTO_ACTION"))
        assertEquals(Triple(Intent.ACTION_EDIT, "image/*", uri), opened())
        // After the open actions have been delivered, the screenshot notification must be gone.
        assertNull(notifications.getNotification(1238))

        // The notification is reposted because opening cleared it. The delete intent captured
        // earlier still names the same URI.
        NotificationHelper.showScreenshotNotification(app, null, uri)
        deliver(intents.getValue("DELETE_PHOTO_ACTION"))
        waitUntil { FakeMediaStore.table("images").isEmpty() && notifications.getNotification(1238) == null }
    }

    @Test
    fun videoNotificationActions() {
        val row = FakeMediaStore.addVideo("clip.mp4", dateAdded = 100)
        // the path a finished recording takes
        MediaFileUtils.scanAndNotify(uri = row.uri, withNotification = true)
        val intents = intentsOf(1234)
        assertEquals(setOf("PLAY_VIDEO_ACTION", "SHARE_VIDEO_ACTION", "DELETE_VIDEO_ACTION"), intents.keys)
        intents.values.forEach { assertEquals(row.uri, it.data) }

        deliver(intents.getValue("PLAY_VIDEO_ACTION"))
        assertEquals(Triple(Intent.ACTION_VIEW, "video/mp4", row.uri), opened())
        deliver(intents.getValue("SHARE_VIDEO_ACTION"))
        assertEquals(Triple(Intent.ACTION_SEND, "video/*", row.uri), opened())
        deliver(intents.getValue("DELETE_VIDEO_ACTION"))
        waitUntil { FakeMediaStore.table("video").isEmpty() && notifications.getNotification(1234) == null }
    }

    @Test
    fun aPlainFileRecordingWithASpaceInItsNameOpensAndIsRescannedAtItsPathOnDelete() {
        // A plain file in app-specific storage whose name contains a space.
        val file = File(app.getExternalFilesDir(null), "my clip.mp4").apply { writeText("video") }
        NotificationHelper.showVideoNotification(app, DocumentFile.fromFile(file))
        val intents = intentsOf(1234)

        deliver(intents.getValue("PLAY_VIDEO_ACTION"))
        val played = opened().third as Uri
        // Play must hand out a content URI, not a file URI, whose decoded last segment is still
        // "my clip.mp4".
        assertEquals("content" to "my clip.mp4", played.scheme to played.lastPathSegment)
        deliver(intents.getValue("DELETE_VIDEO_ACTION"))
        // Waits for both the deletion and a media scan, then requires that exactly one path was
        // scanned and that it is the file's own path.
        waitUntil { !file.exists() && ShadowMediaScannerConnection.getSavedPaths().isNotEmpty() }
        assertEquals(listOf(file.path), ShadowMediaScannerConnection.getSavedPaths().toList())
    }

    @Test
    fun deleteOfADocumentRecordingRemovesTheFile() {
        FakeExternalStorage.install()
        // The document id maps to a real file; the parent directories are created first so the
        // write succeeds.
        val file = FakeExternalStorage.file("primary:Movies/Rec/clip.mp4").apply { parentFile!!.mkdirs(); writeText("video") }
        val document = DocumentFile.fromTreeUri(app, MediaTestSupport.treeUri("Movies/Rec"))!!.findFile("clip.mp4")!!
        NotificationHelper.showVideoNotification(app, document)
        val delete = intentsOf(1234).getValue("DELETE_VIDEO_ACTION")
        // The document delete carries the conversion extra as true, unlike the screenshot delete,
        // which carries false.
        assertEquals(true, delete.getBooleanExtra("EXTRA_CONVERT_TO_MEDIA_URI", false))

        deliver(delete)
        // Deleting must remove the backing file and clear the video notification.
        waitUntil { !file.exists() && notifications.getNotification(1234) == null }
    }
}
