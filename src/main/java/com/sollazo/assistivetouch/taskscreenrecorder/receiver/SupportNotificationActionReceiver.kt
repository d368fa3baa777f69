/*
 * Handles taps on actions from screen-recording and screenshot notifications: onReceive switches
 * on the intent action and plays, shares, edits, views or deletes the file named by the intent's
 * data URI. Each branch does its file work in a GlobalScope coroutine on AppDispatchers.io.
 * Non-delete branches first convert the URI with MediaFileUtils.toContentUri and act only when the
 * result is not Uri.EMPTY. Edit and delete branches also broadcast ACTION_CLOSE_SYSTEM_DIALOGS and
 * cancel a fixed notification id: 1234 for video and 1238 for photo.
 */
package com.sollazo.assistivetouch.taskscreenrecorder.receiver

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.util.AppDispatchers
import app.util.MediaFileUtils
import app.util.ViewUtils
import app.util.toDocumentFileFromUri
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SupportNotificationActionReceiver : BroadcastReceiver() {

    /**
     * Gets the NotificationManager from the given context and cancels the notification with the
     * given id.
     */
    private fun cancelNotification(context: Context, notificationId: Int) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(notificationId)
    }

    /**
     * A null intent.data makes every branch return without doing anything, and an action that
     * matches none of the eight strings also does nothing. onReceive returns before the launched
     * coroutines finish.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val dataUri = intent.data
        when (intent.action) {
            "com.example.screenrecorder.PLAY_VIDEO_ACTION" -> {
                dataUri ?: return
                GlobalScope.launch(AppDispatchers.io) {
                    val videoUri = MediaFileUtils.toContentUri(context, dataUri)
                    if (videoUri != Uri.EMPTY) {
                        try {
                            // If no activity can handle the view intent, the
                            // ActivityNotFoundException is caught, so the tap has no visible
                            // effect and the coroutine does not fail.
                            context.startActivity(MediaFileUtils.createVideoViewIntent(videoUri))
                        } catch (ex: ActivityNotFoundException) {
                            //Unable to start video view activity
                        }
                    }
                }
            }
            "com.example.screenrecorder.SHARE_VIDEO_ACTION" -> {
                dataUri ?: return
                GlobalScope.launch(AppDispatchers.io) {
                    val videoUri = MediaFileUtils.toContentUri(context, dataUri)
                    if (videoUri != Uri.EMPTY)
                        MediaFileUtils.shareFile(context, videoUri, "video/*")
                }
            }
            "com.example.screenrecorder.EDIT_VIDEO_ACTION" -> {
                dataUri ?: return
                GlobalScope.launch(AppDispatchers.io) {
                    val videoUri = MediaFileUtils.toContentUri(context, dataUri)
                    if (videoUri != Uri.EMPTY)
                        MediaFileUtils.openEditor(context, videoUri, "video/*")
                }
                // These two calls run on the receiver's thread right after launch. The dialogs
                // close and notification 1234 is cancelled without waiting for the editor to open.
                context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
                cancelNotification(context, 1234)
            }
            "com.example.screenrecorder.DELETE_VIDEO_ACTION" -> {
                dataUri ?: return
                GlobalScope.launch(AppDispatchers.io) {
                    withContext(AppDispatchers.io) {
                        // The flag defaults to true when the extra is absent, which takes the
                        // document branch.
                        if (intent.getBooleanExtra("EXTRA_CONVERT_TO_MEDIA_URI", true))
                            MediaFileUtils.deleteDocumentFile(dataUri.toDocumentFileFromUri(context))
                        else
                            MediaFileUtils.deleteUri(dataUri)
                    }
                    // These steps run only after withContext returns, so the notification is
                    // cancelled once the delete call has finished.
                    context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
                    cancelNotification(context, 1234)
                    // Only the video delete branch also calls ViewUtils.sendCloseSystemDialogs
                    // after the broadcast.
                    ViewUtils.sendCloseSystemDialogs(context)
                }
            }
            "com.example.screenrecorder.VIEW_PHOTO_ACTION" -> {
                dataUri ?: return
                GlobalScope.launch(AppDispatchers.io) {
                    val imageUri = MediaFileUtils.toContentUri(context, dataUri)
                    if (imageUri != Uri.EMPTY)
                        MediaFileUtils.viewImage(context, imageUri)
                }
            }
            "com.example.screenrecorder.EDIT_PHOTO_ACTION" -> {
                dataUri ?: return
                GlobalScope.launch(AppDispatchers.io) {
                    val imageUri = MediaFileUtils.toContentUri(context, dataUri)
                    if (imageUri != Uri.EMPTY)
                        // Unlike the video edit, this call passes no MIME type.
                        MediaFileUtils.openEditor(context, imageUri)
                }
                context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
                cancelNotification(context, 1238)
            }
            "com.example.screenrecorder.SHARE_PHOTO_ACTION" -> {
                dataUri ?: return
                GlobalScope.launch(AppDispatchers.io) {
                    val imageUri = MediaFileUtils.toContentUri(context, dataUri)
                    if (imageUri != Uri.EMPTY)
                        MediaFileUtils.shareFile(context, imageUri, "image/*")
                }
            }
            "com.example.screenrecorder.DELETE_PHOTO_ACTION" -> {
                dataUri ?: return
                GlobalScope.launch(AppDispatchers.io) {
                    withContext(AppDispatchers.io) {
                        // This makes the same choice as the video delete branch: a missing extra
                        // counts as true and selects DocumentFile deletion.
                        if (intent.getBooleanExtra("EXTRA_CONVERT_TO_MEDIA_URI", true))
                            MediaFileUtils.deleteDocumentFile(dataUri.toDocumentFileFromUri(context))
                        else
                            MediaFileUtils.deleteUri(dataUri)
                    }
                    context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
                    // Cancels notification 1238 after the deletion.
                    cancelNotification(context, 1238)
                }
            }
        }
    }
}
