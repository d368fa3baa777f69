/*
 * A WorkManager job that joins temporary video clips into one file. The job takes a list of
 * temporary paths or a single output path from its input data. With a list, it merges the clips
 * into a new time-named file in the video directory, deletes the clips, rescans their paths and
 * refreshes the output with a notification. If any of that throws, it refreshes each clip without
 * a notification and reports failure. Without a list, it only refreshes the given output file.
 */
package com.sollazo.assistivetouch.taskscreenrecorder.service.job.worker

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.withContext
import app.util.AppDispatchers
import app.util.AppPreferences
import app.util.FileNameFormatter
import app.util.MediaFileUtils
import util.VideoMerger
import util.toDocumentFileFromPath
import java.io.File
import java.util.Date

class WorkerAppendVideos(val appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // Runs on the IO dispatcher because merging, deleting and scanning are all blocking file
        // work.
        return withContext(AppDispatchers.io) {
            val inputOutputVideo: String? = inputData.getString("OUTPUT_FILE_EXTRA")
            val listVideo: Array<String>? =
                inputData.getStringArray("LIST_TEMP_VIDEO_EXTRA")
            // Indicate whether the work finished successfully with the Result
            appendOrRecover(listVideo, inputOutputVideo)
        }
    }

    private fun appendVideos(videos: Array<String>): Result {
        val appPreferences = AppPreferences.getInstance(applicationContext)
        val fromFormat = FileNameFormatter.createFormat(appPreferences)
        // The name comes from the configured formatter applied to the current time, so the file is
        // named by when the merge runs, not by when recording started.
        val output = File(appPreferences.videoDirectory, fromFormat.format(Date()))
        VideoMerger.merge(videos, output.absolutePath)
        for (video in videos) {
            MediaFileUtils.deleteFile(video)
        }
        // The scan runs after deletion and covers the temporary paths, not the output, so the
        // scanner revisits the removed clips.
        scanFiles(videos)
        MediaFileUtils.refreshDocument(
            toDocumentFileFromPath(output.path, appContext)!!,
            isShowVideoNotification = true
        )
        return Result.success()
    }

    private fun appendOrRecover(listVideo: Array<String>?, inputOutputVideo: String?): Result {
        if (listVideo != null) {
            try {
                return appendVideos(listVideo)
            } catch (ignored: Exception) {
                for (video in listVideo) {
                    MediaFileUtils.refreshDocument(
                        toDocumentFileFromPath(video, appContext)!!,
                        isShowVideoNotification = false
                    )
                }
            }
        } else {
            // With no list, the recording is already one file; the output path must be present in
            // the input data, or the non-null assertion throws.
            MediaFileUtils.refreshDocument(
                toDocumentFileFromPath(inputOutputVideo!!, appContext)!!,
                isShowVideoNotification = true
            )
            return Result.success()
        }
        return Result.failure()
    }

    private fun scanFiles(listVideo: Array<String>) {
        try {
            MediaScannerConnection.scanFile(
                appContext, listVideo, null
            ) { path: String?, uri: Uri? -> onScanCompleted(path, uri) }
        } catch (ignored: Exception) {
        }
    }

    private fun onScanCompleted(path: String?, uri: Uri?) {
        // No action needed once a scan completes.
    }
}
