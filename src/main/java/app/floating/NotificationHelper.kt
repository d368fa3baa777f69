/*
 * Posts the screenshot and video notifications. Each method builds broadcast PendingIntents to
 * SupportNotificationActionReceiver for open, share, delete and, for screenshots, edit; all of
 * them carry the file's URI as data. It then builds the notification, tries to attach a Glide
 * thumbnail, makes sure the shared channel exists and replaces the previous notification of the
 * same kind. Callers must pass a URI or a DocumentFile; a DocumentFile is used only when the URI
 * is null.
 */
package app.floating

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import app.glide.GlideApp
import app.util.MediaFileUtils
import app.util.ResourceStringResolver
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.taskscreenrecorder.receiver.SupportNotificationActionReceiver

object NotificationHelper {
    /**
     * Fetches the thumbnail with a blocking get, so it holds up the calling thread until Glide
     * finishes or fails.
     */
    fun showScreenshotNotification(context: Context, documentFileParam: DocumentFile?, documentUri: Uri?) {
        val intent = Intent(context, SupportNotificationActionReceiver::class.java)
        intent.action = "com.example.screenrecorder.VIEW_PHOTO_ACTION"
        // If both arguments are null, the !! throws a NullPointerException.
        intent.data = documentUri ?: documentFileParam!!.uri
        // Request code 1 is shared by every PendingIntent here; the differing actions keep them
        // apart, and FLAG_UPDATE_CURRENT refreshes the data of an existing match.
        val openScreenShot = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val shareIntent = Intent(context, SupportNotificationActionReceiver::class.java)
        shareIntent.action = "com.example.screenrecorder.SHARE_PHOTO_ACTION"
        shareIntent.data = documentUri ?: documentFileParam!!.uri
        val sharePhoto = PendingIntent.getBroadcast(context, 1, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val deleteIntent = Intent(context, SupportNotificationActionReceiver::class.java)
        deleteIntent.action = "com.example.screenrecorder.DELETE_PHOTO_ACTION"
        deleteIntent.data = documentUri ?: documentFileParam!!.uri
        // Tells the receiver whether the target came from a DocumentFile (true) rather than a
        // direct URI.
        deleteIntent.putExtra("EXTRA_CONVERT_TO_MEDIA_URI", documentUri == null)
        // FLAG_ONE_SHOT lets the delete action fire only once.
        val deletePhoto = PendingIntent.getBroadcast(context, 1, deleteIntent, PendingIntent.FLAG_ONE_SHOT)

        val editIntent = Intent(context, SupportNotificationActionReceiver::class.java)
        editIntent.action = "com.example.screenrecorder.EDIT_PHOTO_ACTION"
        editIntent.data = documentUri ?: documentFileParam!!.uri
        val editScreenShot = PendingIntent.getBroadcast(context, 1, editIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val res = context.resources
        // The file name comes from MediaFileUtils when a URI is given, otherwise from the
        // DocumentFile; it is appended to the "click to open" text.
        val screenshotFileName = if (documentUri != null) MediaFileUtils.getDisplayName(context, documentUri) else documentFileParam!!.name
        val screenshotName = context.getString(R.string.screenshot_channel_name)
        val notificationBuilder = NotificationCompat.Builder(context, "screen_recorder_channel")
            .setSmallIcon(R.drawable.ic_insert_photo_white_24dp)
            .setContentTitle(ResourceStringResolver.getResourceString(context, res, R.string.screenshot))
            .setContentText("${ResourceStringResolver.getResourceString(
                context,
                res,
                R.string.click_to_open
            )} $screenshotFileName")
            .setContentIntent(openScreenShot)
            .setAutoCancel(true)
            .setColor(ContextCompat.getColor(context, R.color.colorAccent))
            .setSound(Uri.EMPTY)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setWhen(System.currentTimeMillis())
            .addAction(
                R.drawable.ic_menu_share_white_24dp,
                ResourceStringResolver.getResourceString(context, res, R.string.share),
                sharePhoto
            )
            .addAction(
                R.drawable.ic_edit_white_24dp,
                ResourceStringResolver.getResourceString(context, res, R.string.edit),
                editScreenShot
            )
            .addAction(
                R.drawable.ic_delete_white_24dp,
                ResourceStringResolver.getResourceString(context, res, R.string.delete),
                deletePhoto
            )
        // Any exception from loading is swallowed, so the notification still posts, just without
        // the big picture or large icon.
        try {
            val bitmapTask =
                GlideApp.with(context)
                    .asBitmap()
                    .load(documentUri ?: documentFileParam!!.uri)
                    .submit(512, 384)

            val bitmap = bitmapTask.get()
            if (bitmap != null) {
                notificationBuilder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                )
                    .setLargeIcon(bitmap)
            }
        } catch (e: Exception) {
        }
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From Oreo onward a notification must have a channel. Creating one that already exists
        // updates its name, so the channel is labelled by whichever method ran last.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "screen_recorder_channel",
                screenshotName,
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.setSound(null, null)
            channel.enableVibration(false)
            notificationManager.createNotificationChannel(channel)
        }
        // A fixed id per kind means each new screenshot replaces the previous screenshot
        // notification without touching the video one.
        notificationManager.cancel(1238)
        notificationManager.notify(1238, notificationBuilder.build())
    }

    /**
     * Same flow as showScreenshotNotification but with play, share and delete only; both
     * parameters default to null, so one of them must be passed.
     */
    fun showVideoNotification(context: Context, documentFileParam: DocumentFile? = null, documentUri: Uri? = null) {
        val intent = Intent(context, SupportNotificationActionReceiver::class.java)
        intent.action = "com.example.screenrecorder.PLAY_VIDEO_ACTION"
        intent.data = documentUri ?: documentFileParam!!.uri
        val playVideoIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val shareIntent = Intent(context, SupportNotificationActionReceiver::class.java)
        shareIntent.action = "com.example.screenrecorder.SHARE_VIDEO_ACTION"
        shareIntent.data = documentUri ?: documentFileParam!!.uri
        val shareVideoIntent = PendingIntent.getBroadcast(context, 1, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val deleteIntent = Intent(context, SupportNotificationActionReceiver::class.java)
        deleteIntent.action = "com.example.screenrecorder.DELETE_VIDEO_ACTION"
        deleteIntent.data = documentUri ?: documentFileParam!!.uri
        // Same flag as the screenshot delete action, for the receiver to decide how to resolve the
        // target.
        deleteIntent.putExtra("EXTRA_CONVERT_TO_MEDIA_URI", documentUri == null)
        val deleteVideoIntent = PendingIntent.getBroadcast(context, 1, deleteIntent, PendingIntent.FLAG_ONE_SHOT)
        val notificationName = context.getString(R.string.video_channel_name)
        val res = context.resources
        val videoFileName = if (documentUri != null) MediaFileUtils.getDisplayName(context, documentUri)
            else documentFileParam!!.name
        val notificationBuilder = NotificationCompat.Builder(context, "screen_recorder_channel")
            .setContentTitle(ResourceStringResolver.getResourceString(context, res, R.string.video_captured))
            .setContentText("${ResourceStringResolver.getResourceString(
                context,
                res,
                R.string.click_to_open
            )} $videoFileName")
            .setSmallIcon(R.drawable.ic_videocam_white_24dp)
            .setContentIntent(playVideoIntent)
            .setAutoCancel(true)
            .setColor(ContextCompat.getColor(context, R.color.colorAccent))
            .setSound(Uri.EMPTY)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setWhen(System.currentTimeMillis())
            .addAction(
                R.drawable.ic_menu_share_white_24dp,
                ResourceStringResolver.getResourceString(context, res, R.string.share),
                shareVideoIntent
            )
            .addAction(
                R.drawable.ic_delete_white_24dp,
                ResourceStringResolver.getResourceString(context, res, R.string.delete),
                deleteVideoIntent
            )

        try {
            val bitmapTask =
                GlideApp.with(context)
                    .asBitmap()
                    .load(documentUri ?: documentFileParam!!.uri)
                    .submit(512, 384)

            val bitmap = bitmapTask.get()
            if (bitmap != null) {
                notificationBuilder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                )
                    .setLargeIcon(bitmap)
            }
        } catch (e: Exception) {
        }
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "screen_recorder_channel",
                notificationName,
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.setSound(null, null)
            notificationChannel.enableVibration(false)
            notificationManager.createNotificationChannel(notificationChannel)
        }
        // Uses an id of its own, separate from the screenshot id, so a video notification and a
        // screenshot notification can be shown together.
        notificationManager.cancel(1234)
        notificationManager.notify(1234, notificationBuilder.build())
    }
}
