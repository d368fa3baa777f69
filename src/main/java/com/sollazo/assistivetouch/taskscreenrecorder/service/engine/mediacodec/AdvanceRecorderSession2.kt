/*
 * Records the screen, and optionally the microphone, into MP4 files. start() opens a muxer, builds
 * a surface-input video encoder and, when sound is allowed, a MicRecorder; startRecorder() then
 * mirrors the projection onto that surface. Both encoders report output through callbacks that
 * share the muxer, the track indexes and muxerStarted. The muxer starts only once every needed
 * track format is known, and samples are written only while segmentSwitching is false, which also
 * serves as the pause flag. With a size limit, writeSampleData() closes the file and opens a new
 * one mid-stream, and release() tears everything down and publishes the last file.
 */
package com.sollazo.assistivetouch.taskscreenrecorder.service.engine.mediacodec

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.projection.MediaProjection
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.util.SparseIntArray
import android.view.Surface
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import com.sollazo.assistivetouch.taskscreenrecorder.service.MediaProjectionHolder
import app.floating.PaintOverlay
import app.media.MediaSaver
import app.recorder.DefaultRecorderSession
import app.util.MediaFileUtils
import app.util.ViewUtils
import app.util.getDefaultDisplay
import app.log.Logger
import app.util.sendLocalBroadcast
import app.util.toDocumentFileFromPath
import com.sollazo.assistivetouch.taskscreenrecorder.service.ScreenRecorderService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Date

/**
 * Encodes through the asynchronous MediaCodec API on top of DefaultRecorderSession's start,
 * startRecorder and release lifecycle.
 */
class AdvanceRecorderSession2(context: Context, private val coroutineScope: CoroutineScope) :
    DefaultRecorderSession(context, coroutineScope) {
    private var videoEncoder: MediaCodec? = null
    private var micRecorder: MicRecorder? = null
    private var inputSurface: Surface? = null
    private var muxer: MediaMuxer? = null
    /**
     * Sound is recorded only when the setting is on and RECORD_AUDIO is granted; start() and the
     * mic error callbacks can later turn it off, and startMuxerIfReady() then stops waiting for an
     * audio track.
     */
    private var audioEnabled: Boolean = settings.recordSound && ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED
    /**
     * -1 means no track has been added to the current muxer; prepareMuxer() resets both for each
     * new file.
     */
    private var videoTrackIndex = -1
    private var audioTrackIndex = -1
    /**
     * Set by startMuxerIfReady(); until then both callbacks drop encoded samples, since MediaMuxer
     * rejects writes before start().
     */
    private var muxerStarted = false
    /**
     * Kept after the first format change so that each new segment's muxer can add the same tracks
     * without waiting for the encoders again.
     */
    private var videoFormat: MediaFormat? = null
    private var audioFormat: MediaFormat? = null
    private var mediaProjection: MediaProjection? = null
    /**
     * Set on the stop action so that the close-system-dialogs broadcast sent while stopping is
     * ignored by systemDialogReceiver.
     */
    private var stopRequested = false
    private var paused = false
    /**
     * True while paused or while the muxer is being replaced; both encoder callbacks skip samples
     * while it is set, but still release the buffers.
     */
    private var segmentSwitching = false
    private val audioSourceMode = settings.audioSource
    private var videoMimeType = MediaFormat.MIMETYPE_VIDEO_AVC
    /**
     * The setting is in megabytes and this field is in bytes: a setting of 100 gives 100,000,000.
     */
    private val maxFileSizeBytes = settings.maxFileSize * 1000000L
    private val enableMaxFileSize = settings.enableMaxFileSize
    /**
     * Selects between the two callback variants: true keeps audio timestamps as the codec gives
     * them and stamps video with the clock; false shifts each stream to start at zero.
     */
    private val legacyMode = settings.fixAudioVideoAsync
    /**
     * Counts sample bytes across both tracks for the current file; reset to 0 when a new segment
     * starts.
     */
    private var bytesWritten = 0L

    /**
     * Handles the stop, pause, resume, facecam and paint actions; each branch first asks system
     * dialogs to close.
     */
    private val controlReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_STOP_RECORDING" -> {
                    // Set before close-dialogs is sent, so systemDialogReceiver returns early
                    // instead of resetting the paused state.
                    stopRequested = true
                    ViewUtils.sendCloseSystemDialogs(context)
                    ScreenRecorderService.stop()
                }

                "ACTION_PAUSE_RECORDING" -> {
                    ViewUtils.sendCloseSystemDialogs(context)
                    // Samples stop being written once paused is copied into segmentSwitching
                    // (done here: Android 12+ no longer echoes the close-dialogs broadcast).
                    paused = true
                    segmentSwitching = paused
                    updateNotification(STATUS_PAUSED)
                    recordingButton?.setPaused(true)
                    magicButton?.setPaused(true)
                }

                "ACTION_FACECAM_RECORDING" -> {
                    ViewUtils.sendCloseSystemDialogs(context)
                    if (MediaProjectionHolder.hasProjection()) {
                        if (ScreenRecorderService.isRecording()) {
                            // Toggles the camera overlay: hidden when the service has one,
                            // otherwise shown.
                            if (ScreenRecorderService.getService()!!.hasOverlay()) {
                                ScreenRecorderService.getService()!!.hideCameraOverlay()
                            } else {
                                ScreenRecorderService.getService()!!.showCameraOverlay()
                            }
                        }
                    }
                }

                "ACTION_RESUME_RECORDING" -> {
                    ViewUtils.sendCloseSystemDialogs(context)
                    paused = false
                    // Clearing segmentSwitching lets both callbacks write again; frames encoded
                    // while paused were dropped, not buffered.
                    segmentSwitching = paused
                    updateNotification(STATUS_RECORDING)
                    recordingButton?.setPaused(false)
                    magicButton?.setPaused(false)
                }

                "ACTION_DRAW_PAINT_RECORDING" -> {
                    ViewUtils.sendCloseSystemDialogs(context)
                    if (MediaProjectionHolder.hasProjection()) {
                        // The overlay is created on first use and reused on later requests.
                        if (paintOverlay == null) {
                            paintOverlay = PaintOverlay(
                                context,
                                context.getSystemService(Context.WINDOW_SERVICE) as WindowManager,
                                settings
                            )
                        }

                        paintOverlay!!.showOverlay()
                    }
                }
            }
        }
    }

    /**
     * Called from stopMuxer() after each segment's muxer is released; only the Android 10+
     * MediaStore output needs publishing at that point.
     */
    private fun finalizeOutput() {
        if (MediaFileUtils.isAndroid10OrLater() && outputVideoUri != null) {
            publishVideoUri()
        }
    }

    /**
     * Order matters: the muxer must exist before any encoder reports a format, and
     * setupVideoEncoder() creates inputSurface, which startRecorder() hands to the virtual
     * display. With audioSourceMode 0, sound is kept only if canRecordAudio() agrees; higher modes
     * skip that check.
     */
    override fun start() {
        mediaProjection = MediaProjectionHolder.projection
        prepareMuxer()
        setupVideoEncoder()
        if (audioEnabled) {
            if (audioSourceMode >= 1) {
                setupAudioEncoder()
            } else {
                audioEnabled = canRecordAudio()
                if (audioEnabled) {
                    setupAudioEncoder()
                }
            }
        }
    }

    /**
     * Needs start() to have run: the virtual display draws straight into the encoder's input
     * surface at videoWidth x videoHeight, so frames reach this class only as encoded output.
     */
    override fun startRecorder() {
        mediaProjection!!.createVirtualDisplay(
            "ScreenRecorder",
            videoWidth,
            videoHeight,
            screenDensity,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            inputSurface,
            null,
            null
        )
    }

    /**
     * Also stores the chosen MIME type in videoMimeType, which setupVideoEncoder() later uses to
     * create the encoder, so this must run first. Example with settings 8 and 30: the bit rate is
     * 8,000,000, and when no new frame arrives the encoder repeats the last one after 1,000,000 /
     * 30 = 33,333 µs.
     */
    private fun createVideoFormat(width: Int, height: Int): MediaFormat {
        val bitRate = settings.videoBitRate * 1000000
        val captureRate = settings.videoFrameRate

        // 0 picks AVC and 1 picks MPEG-4; any other value picks HEVC, falling back to AVC below
        // Android 7.
        videoMimeType = when (settings.videoEncoder) {
            0 -> MediaFormat.MIMETYPE_VIDEO_AVC
            1 -> MediaFormat.MIMETYPE_VIDEO_MPEG4
            else -> if (MediaFileUtils.isNougatOrLater()) MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
        }

        val format = MediaFormat.createVideoFormat(videoMimeType, width, height)
        // The surface color format means frames arrive through createInputSurface() rather than
        // through queued byte buffers.
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, captureRate)
        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, captureRate)
        format.setLong(
            MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER,
            1000000L / captureRate
        )

        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1) // 1 second between I-frames

        return format
    }

    /**
     * Any creation error is rethrown as a RuntimeException; a null muxer from
     * createVideoDocument() passes through without one. Track indexes and muxerStarted are reset
     * so that startMuxerIfReady() adds fresh tracks to the new file.
     */
    private fun prepareMuxer() {
        try {
            createMuxer()
        } catch (e: Exception) {
            e.printStackTrace()
            throw RuntimeException("MediaMuxer creation failed", e)
        }

        videoTrackIndex = -1
        audioTrackIndex = -1
        muxerStarted = false
    }

    private fun createDefaultFormat(): MediaFormat {
        return createVideoFormat(videoWidth, videoHeight)
    }

    /**
     * Builds the format with the dimensions exchanged, then swaps the fields in place so the
     * virtual display uses the same size: 1920x1080 becomes a 1080x1920 format, with videoWidth
     * 1080 and videoHeight 1920.
     */
    private fun createSwappedFormat(): MediaFormat {
        return createVideoFormat(videoHeight, videoWidth).also {
            // swap width and height
            videoWidth = videoWidth xor videoHeight
            videoHeight = videoWidth xor videoHeight
            videoWidth = videoWidth xor videoHeight
        }
    }

    /**
     * The exception from unregistering systemDialogReceiver is swallowed, so this is harmless if
     * that receiver is not registered.
     */
    override fun unregisterReceiver() {
        super.unregisterReceiver()
        try {
            context.unregisterReceiver(systemDialogReceiver)
        } catch (ignore: Exception) {
            // ignore
        }
    }

    /**
     * Closes one segment. Any exception from stop() is ignored so that release() still runs; then
     * the output is finalized and a local broadcast is sent.
     */
    private fun stopMuxer() {
        try {
            muxer!!.stop()
        } catch (ignore: Exception) {
            // ignore
        }

        muxer!!.release()
        muxer = null
        finalizeOutput()
        context.sendLocalBroadcast()
    }

    /**
     * Both callbacks write audio only after the muxer starts and outside pauses. They skip empty
     * buffers and buffers stamped 0 or less, and return every output buffer to the codec; they
     * differ only in how they handle timestamps.
     */
    private fun setupAudioEncoder() {
        val callback: MicRecorder.Callback = if (legacyMode) {
            object : MicRecorder.Callback {
                override suspend fun queueInput(
                    index: Int,
                    offset: Int,
                    size: Int,
                    presentationTimeUs: Long,
                    flags: Int
                ) {
                    micRecorder?.codec?.queueInputBuffer(
                        index,
                        offset,
                        size,
                        presentationTimeUs,
                        flags
                    )
                }

                override suspend fun onFormatChanged() {
                    // The audio track is added once per muxer, so a second format change after
                    // that is treated as fatal.
                    if (audioTrackIndex >= 0) {
                        throw RuntimeException("Audio format changed twice")
                    }
                    audioFormat = micRecorder?.codec?.outputFormat
                    startMuxerIfReady()
                }

                override suspend fun writeOutput(
                    buffer: ByteBuffer,
                    info: MediaCodec.BufferInfo,
                    outputBufferIndex: Int
                ) {
                    if (muxerStarted) {
                        if (!segmentSwitching && info.size > 0 && info.presentationTimeUs > 0) {
                            buffer.position(info.offset)
                            buffer.limit(info.offset + info.size)
                            writeSampleData(audioTrackIndex, buffer, info)
                        }
                    }
                    micRecorder?.codec?.releaseOutputBuffer(outputBufferIndex, false)
                }

                /**
                 * From then on, startMuxerIfReady() no longer requires an audio format.
                 */
                override suspend fun onError(error: Exception) {
                    audioEnabled = false
                    Logger.d("MicRecorder error: -> $error")
                }
            }
        } else {
            object : MicRecorder.Callback {
                /**
                 * 0 marks the offset as not yet set. The first written sample's time becomes the
                 * offset for the life of this callback, so later segments keep counting from it.
                 */
                private var startTimeUs = 0L

                private fun adjustTimestamp(info: MediaCodec.BufferInfo) {
                    if (startTimeUs == 0L) {
                        startTimeUs = info.presentationTimeUs
                    }
                    // Example: a first sample at 5,000,000 µs is written at 0, and the next at
                    // 5,023,220 µs is written at 23,220.
                    info.presentationTimeUs -= startTimeUs
                }

                override suspend fun queueInput(
                    index: Int,
                    offset: Int,
                    size: Int,
                    presentationTimeUs: Long,
                    flags: Int
                ) {
                    micRecorder?.codec?.queueInputBuffer(
                        index,
                        offset,
                        size,
                        presentationTimeUs,
                        flags
                    )
                }

                override suspend fun onFormatChanged() {
                    if (audioTrackIndex >= 0) {
                        throw RuntimeException("Audio format changed twice")
                    }
                    audioFormat = micRecorder?.codec?.outputFormat
                    startMuxerIfReady()
                }

                override suspend fun writeOutput(
                    buffer: ByteBuffer,
                    info: MediaCodec.BufferInfo,
                    outputBufferIndex: Int
                ) {
                    if (muxerStarted) {
                        if (!segmentSwitching && info.size > 0 && info.presentationTimeUs > 0) {
                            buffer.position(info.offset)
                            buffer.limit(info.offset + info.size)
                            // Rebased after the > 0 check, so the first kept sample is written at
                            // 0.
                            adjustTimestamp(info)
                            writeSampleData(audioTrackIndex, buffer, info)
                        }
                    }
                    micRecorder?.codec?.releaseOutputBuffer(outputBufferIndex, false)
                }

                override suspend fun onError(error: Exception) {
                    audioEnabled = false
                    Logger.d("MicRecorder error: -> $error")
                }
            }
        }

        // Built with the session's scope and projection; prepare() runs before the field is set
        // and startRecording() runs after it.
        micRecorder = MicRecorder(
            context,
            settings,
            audioSourceMode,
            callback,
            coroutineScope,
            mediaProjection
        ).apply {
            prepare()
        }
        // Started once the field is set: the callbacks above reach the encoder through it.
        micRecorder!!.startRecording()
    }

    /**
     * Writes into the user's chosen document tree. If the tree is missing or not both readable and
     * writable, locationStorageType is switched back to 0 and a regular file is used instead. If
     * the new document cannot be opened for writing, a stop broadcast is sent and null is
     * returned, which leaves muxer null.
     */
    private fun createVideoDocument(): MediaMuxer? {
        val treeUri = Uri.parse(settings.externalStorageUri)
        val videoDirectory = DocumentFile.fromTreeUri(context, treeUri)
        if (videoDirectory == null || !videoDirectory.canRead() || !videoDirectory.canWrite()) {
            settings.locationStorageType = 0
            return createVideoFile()
        }

        outputDocument = videoDirectory.createFile("video/mp4", dateFormat.format(Date()))
        var fileDescriptor: ParcelFileDescriptor? = null

        try {
            fileDescriptor = context.contentResolver.openFileDescriptor(outputDocument!!.uri, "w")
        } catch (e: FileNotFoundException) {
            Logger.e(e, "Can't open file on removable storage -> ")
        }

        if (fileDescriptor != null) {
            // Stored in outputDescriptor so the descriptor stays reachable after this call while
            // the muxer writes through it.
            outputDescriptor = fileDescriptor
            return MediaMuxer(fileDescriptor.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        }

        sendStopBroadcast()
        return null
    }

    /**
     * On Android 10+ this writes through a MediaStore descriptor and remembers its URI in
     * settings. Earlier versions write a file named by dateFormat under the configured directory,
     * falling back to external storage if that directory cannot be created.
     */
    private fun createVideoFile(): MediaMuxer {
        val output: FileDescriptor
        if (MediaFileUtils.isAndroid10OrLater()) {
            output = createMediaStoreDescriptor()
            settings.lastOutputVideoUri = outputVideoUri?.toString()
            return MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        }

        var saveDirectory = File(settings.videoDirectory)
        if (!saveDirectory.exists()) {
            if (!saveDirectory.mkdirs()) {
                Logger.d("Can't create internal folder to save a video")
                saveDirectory = if (MediaFileUtils.isAndroid10OrLater()) {
                    context.getExternalFilesDir(null)!!
                } else {
                    @Suppress("DEPRECATION")
                    Environment.getExternalStorageDirectory()
                }
            }
        }

        outputFile = File(saveDirectory, dateFormat.format(Date()))
        return MediaMuxer(outputFile!!.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    }

    /**
     * locationStorageType 0 means a local file; other values use a document tree, and only from
     * Android 8.
     */
    private fun createMuxer() {
        muxer = if (settings.locationStorageType == 0) {
            createVideoFile()
        } else {
            if (MediaFileUtils.isOreoOrLater()) createVideoDocument() else createVideoFile()
        }

        if (muxer != null) {
            muxer!!.setOrientationHint(ROTATION_MAP[context.getDefaultDisplay().rotation + 90])
        }
    }

    /**
     * Called from both format callbacks and after each segment switch. The muxer starts only when
     * the video format is known, and the audio format too while audio is on; tracks already added
     * keep their indexes. Once the muxer has started, this returns at once.
     */
    private fun startMuxerIfReady() {
        if (audioEnabled) {
            if (muxerStarted || videoFormat == null || audioFormat == null) {
                return
            }
            if (audioTrackIndex == -1) {
                audioTrackIndex = muxer!!.addTrack(audioFormat!!)
            }
        } else {
            if (muxerStarted || videoFormat == null) {
                return
            }
        }

        if (videoTrackIndex == -1) {
            videoTrackIndex = muxer!!.addTrack(videoFormat!!)
        }

        muxer!!.start()
        muxerStarted = true
    }

    /**
     * Example with a 100 MB limit: the sample that brings the count to 100,000,000 or more is
     * written to the old file. Then segmentSwitching blocks writes while the old muxer is closed
     * and a new one is started with the stored formats. This runs inside an encoder callback, so
     * samples from the other stream that arrive in that window are dropped.
     */
    private fun writeSampleData(trackIndex: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        muxer?.writeSampleData(trackIndex, buffer, info)

        bytesWritten += info.size

        if (enableMaxFileSize && bytesWritten >= maxFileSizeBytes) {
            bytesWritten = 0L
            segmentSwitching = true
            stopMuxer()
            prepareMuxer()
            startMuxerIfReady()
            segmentSwitching = false
        }
    }

    private fun setupVideoEncoder() {
        // The legacy variant stamps each video sample with System.nanoTime() / 1000, in µs; the
        // other rebases codec timestamps to start at 0. Both drop codec-config buffers, which the
        // output format already carries, and both always return the buffer.
        val callback = if (legacyMode) {
            object : MediaCodec.Callback() {
                /**
                 * Left empty: input comes from the surface, not from queued buffers.
                 */
                override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {

                }

                override fun onOutputBufferAvailable(
                    codec: MediaCodec,
                    index: Int,
                    info: MediaCodec.BufferInfo
                ) {
                    val buffer = videoEncoder!!.getOutputBuffer(index)
                        ?: throw RuntimeException("couldn't fetch buffer at index $index")
                    // Setting size to 0 makes the size check below skip this buffer.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        info.size = 0
                    }

                    if (muxerStarted) {
                        if (!segmentSwitching && info.size > 0) {
                            buffer.position(info.offset)
                            buffer.limit(info.offset + info.size)
                            info.presentationTimeUs = System.nanoTime() / 1000
                            writeSampleData(videoTrackIndex, buffer, info)
                        }
                    }

                    videoEncoder?.releaseOutputBuffer(index, false)
                }

                override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                    Logger.d("MediaCodec ${codec.name} onError: -> $e")
                }

                override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                    if (videoTrackIndex >= 0) {
                        throw RuntimeException("Video format changed twice")
                    }
                    videoFormat = videoEncoder!!.outputFormat
                    startMuxerIfReady()
                }
            }
        } else {
            object : MediaCodec.Callback() {
                private var startTimeUs = 0L

                private fun adjustTimestamp(info: MediaCodec.BufferInfo) {
                    if (startTimeUs == 0L) {
                        startTimeUs = info.presentationTimeUs
                    }
                    info.presentationTimeUs -= startTimeUs
                }

                override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {

                }

                override fun onOutputBufferAvailable(
                    codec: MediaCodec,
                    index: Int,
                    info: MediaCodec.BufferInfo
                ) {
                    val buffer = videoEncoder!!.getOutputBuffer(index)
                        ?: throw RuntimeException("couldn't fetch buffer at index $index")
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        info.size = 0
                    }

                    if (muxerStarted) {
                        if (!segmentSwitching && info.size > 0) {
                            buffer.position(info.offset)
                            buffer.limit(info.offset + info.size)
                            adjustTimestamp(info)
                            writeSampleData(videoTrackIndex, buffer, info)
                        }
                    }

                    videoEncoder?.releaseOutputBuffer(index, false)
                }

                override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                    Logger.d("MediaCodec ${codec.name} onError: -> $e")
                }

                override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                    if (videoTrackIndex >= 0) {
                        throw RuntimeException("Video format changed twice")
                    }
                    videoFormat = videoEncoder!!.outputFormat
                    startMuxerIfReady()
                }
            }
        }

        // A stored size such as "1280x720" is rewritten once to "1280:720" and saved; the first
        // part is the width and the second the height.
        val orientation = context.resources.configuration.orientation
        var videoSize = settings.videoSize
        if (videoSize.contains("x")) {
            videoSize = videoSize.replace("x", ":")
            settings.videoSize = videoSize
        }

        val parts = videoSize.split(":")
        videoWidth = parts[0].toInt()
        videoHeight = parts[1].toInt()

        // videoOrientation 0 follows the device and swaps in portrait; 1 always swaps; other
        // values keep the stored order.
        val format = when (settings.videoOrientation) {
            0 -> if (orientation == Configuration.ORIENTATION_PORTRAIT) createSwappedFormat() else createDefaultFormat()
            1 -> createSwappedFormat()
            else -> createDefaultFormat()
        }

        // An IOException from creating the encoder releases the whole session.
        try {
            videoEncoder = MediaCodec.createEncoderByType(videoMimeType)
            // The callback goes in before configure(), as MediaCodec's asynchronous mode asks.
            videoEncoder!!.setCallback(callback)
            videoEncoder!!.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            inputSurface = videoEncoder!!.createInputSurface()
            videoEncoder!!.start()
        } catch (e: IOException) {
            e.printStackTrace()
            release()
        }
    }

    /**
     * Called by the service on stop: releases the encoders, stops the muxer so the MP4 is
     * finished, then publishes it. Runs at once, since the service's scope is already cancelled
     * by then.
     */
    override fun release() {
        // The encoders and the projection are shut down before the muxer. The muxer is stopped
        // only if it started, because MediaMuxer.stop() throws on a muxer that was never started.
        run {
            micRecorder?.apply {
                try {
                    release()
                } catch (e: Exception) {
                    Logger.e(e, "AdvanceRecorderSession2 error release audioEncoder -> ")
                }
            }

            videoEncoder?.apply {
                try {
                    stop()
                    release()
                } catch (e: Exception) {
                    Logger.e(e, "AdvanceRecorderSession2 error release videoEncoder -> ")
                }
                videoEncoder = null
            }

            inputSurface?.apply {
                release()
                inputSurface = null
            }

            mediaProjection?.apply {
                stop()
                mediaProjection = null
            }

            muxer?.apply {
                try {
                    if (muxerStarted) {
                        stop()
                    }
                    release()
                } catch (e: Exception) {
                    Logger.e(e, "AdvanceRecorderSession2 error release muxer -> ")
                }
                muxer = null
                muxerStarted = false
            }

            videoTrackIndex = -1
            audioTrackIndex = -1

            // The base release runs first; publishOutput() then publishes or scans the last file.
            super@AdvanceRecorderSession2.release()
            publishOutput()
        }
    }

    /**
     * Android 10+ MediaStore outputs are published and scanned by URI. Otherwise the document is
     * scanned, or the file path converted to a document; when none of these exists, nothing
     * happens.
     */
    override fun publishOutput() {
        if (MediaFileUtils.isAndroid10OrLater() && outputVideoUri != null) {
            publishVideoUri()
            MediaSaver.scan(uri = outputVideoUri)
        } else {
            val document = when {
                outputDocument != null -> outputDocument
                outputFile != null -> outputFile!!.path?.toDocumentFileFromPath(context)
                else -> null
            }

            document?.let {
                MediaSaver.scan(document = it)
            }
        }
    }

    override val receiver: BroadcastReceiver
        get() = controlReceiver

    companion object {
        /**
         * Degree values for each Surface rotation constant, read when the muxer's orientation hint
         * is set.
         */
        private val ROTATION_MAP = SparseIntArray().apply {
            append(Surface.ROTATION_0, 90)
            append(Surface.ROTATION_90, 0)
            append(Surface.ROTATION_180, 270)
            append(Surface.ROTATION_270, 180)
        }
    }

    /**
     * Also listens for close-system-dialogs, so the pause state is synced again whenever system
     * dialogs close.
     */
    override fun registerReceiver() {
        super.registerReceiver()
        context.registerReceiver(
            systemDialogReceiver,
            IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        )
    }

    /**
     * Does nothing once stop is requested. Otherwise it copies paused into segmentSwitching and
     * updates the notification to match, so writing either resumes or stays blocked.
     */
    private val systemDialogReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null || stopRequested) {
                return
            }

            val action = intent.action
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS == action) {
                segmentSwitching = paused
                updateNotification(if (segmentSwitching) STATUS_PAUSED else STATUS_RECORDING)
            }
        }
    }
}
