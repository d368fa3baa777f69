/*
 * Runs one screen-recording session: a MediaRecorder fed by a surface that a MediaProjection
 * virtual display mirrors into, with the output going to MediaStore, a plain file or a user-picked
 * document tree. start() prepares the recorder, picks up the shared projection and creates the
 * virtual display, and startRecorder() then begins capture. The notification's buttons send
 * broadcasts back to the receiver, which stops the service, pauses or resumes through the
 * CallListener, or opens the paint and camera overlays. When a configured size limit is hit the
 * recorder is reset and restarted on a new file. release() tears everything down in reverse order.
 */
package app.recorder

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.StatFs
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.documentfile.provider.DocumentFile
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.taskscreenrecorder.service.MediaProjectionHolder
import com.sollazo.assistivetouch.taskscreenrecorder.service.ScreenRecorderService
import app.floating.MagicButton
import app.floating.PaintOverlay
import app.floating.RecordingButton
import app.log.Logger
import app.media.MediaSaver
import app.storage.DocumentPathResolver
import app.util.AppDispatchers
import app.util.AppPreferences
import app.util.FileNameFormatter
import app.util.MediaFileUtils
import app.util.ResourceStringResolver
import app.util.StoragePaths
import app.util.ViewUtils
import app.util.getDefaultDisplay
import app.util.getWindowManagerService
import app.util.toDocumentFileFromPath
import java.io.File
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Date
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Open so that other session types can override start, the receiver and the register, unregister
 * and release hooks; the shared state below is protected for the same reason.
 */
open class DefaultRecorderSession(
    protected val context: Context,
    private val coroutineScope: CoroutineScope
) {

    /**
     * MediaStore video collection on primary external storage, used only when inserting a new
     * pending entry on Android 10 and later.
     */
    private val contentUri = MediaStore.Video.Media.getContentUri("external")

    protected val settings: AppPreferences = AppPreferences.getInstance(context)

    /**
     * Gives each output its display or file name from the current time, so every file started
     * within one session, including each repeat, gets its own name.
     */
    protected val dateFormat = FileNameFormatter.createFormat(settings)

    /**
     * Real-metrics density of the default display, read once on first use and passed to the
     * virtual display so it renders at the device's own dpi.
     */
    protected val screenDensity: Int by lazy {
        val display = context.getDefaultDisplay()
        val displayMetrics = DisplayMetrics()
        display.getRealMetrics(displayMetrics)
        displayMetrics.densityDpi
    }

    /**
     * Created lazily by prepareRecorder and reused across repeats; it is nulled only by
     * stopRecorder after reset and release.
     */
    protected var mediaRecorder: MediaRecorder? = null
        private set

    /**
     * Set only on the pre-Android 10 internal path; the error handler deletes, publishOutput scans
     * through it.
     */
    protected var outputFile: File? = null

    /**
     * Set only when writing into a document tree chosen in settings.
     */
    protected var outputDocument: DocumentFile? = null

    /**
     * MediaStore entry of the current output on Android 10 and later; it stays pending until
     * publishVideoUri clears the flag.
     */
    protected var outputVideoUri: Uri? = null
        private set

    /**
     * Descriptor of the current MediaStore or document output; setting the next one, or null once
     * the recorder is released, closes the one before.
     */
    protected var outputDescriptor: ParcelFileDescriptor? = null
        set(value) {
            field?.close()
            field = value
        }

    /**
     * Copied from MediaProjectionHolder by initProjection; a null value leaves
     * createVirtualDisplay with no display to create.
     */
    private var projection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null

    /**
     * Frame size handed to both the recorder and the virtual display; applyRotatedVideoSize swaps
     * the two fields so they always match what the recorder was told.
     */
    protected var videoWidth = 0
    protected var videoHeight = 0

    /**
     * Floating controls created by createFloatingControls only when their settings are on; either
     * may stay null for the whole session.
     */
    protected var magicButton: MagicButton? = null
        private set
    protected var recordingButton: RecordingButton? = null
        private set

    protected var paintOverlay: PaintOverlay? = null

    /**
     * Receives pause and resume requests from the notification; the session itself never pauses
     * the MediaRecorder.
     */
    protected var callListener: CallListener? = null
        private set

    /**
     * Installed only on the coroutine that restarts recording after a size limit, so a failure
     * while preparing or starting the next file ends the session instead of leaving half-made
     * output behind.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        Logger.e(exception, "Error start repeat recording -> ")

        isRecording = false

        // Deleting a file can throw SecurityException; it is swallowed so that the document,
        // MediaStore entry and stop broadcast below are still handled.
        try {
            outputFile?.delete()
        } catch (e: SecurityException) {
        }

        outputFile = null
        outputDocument?.delete()
        outputDocument = null

        outputVideoUri?.let {
            MediaFileUtils.deleteUri(it)
        }

        // The stop broadcast reaches this session's own receiver, which stops the service and so
        // runs the normal release path.
        sendStopBroadcast()
    }

    /**
     * Guards MediaRecorder.stop in stopRecorder; set true only after start() succeeds and cleared
     * on repeat and failure.
     */
    protected var isRecording = false

    fun setOnCallListener(callListener: CallListener) {
        this.callListener = callListener
    }

    /**
     * Stops the projection held by MediaProjectionHolder rather than the local copy, then drops
     * the local reference.
     */
    private fun stopProjection() {
        MediaProjectionHolder.projection?.stop()
        projection = null
    }

    /**
     * Calls stop only when recording has started; stop can throw if no data was written, which is
     * caught so reset, release and surface release always run.
     */
    private fun stopRecorder() {
        try {
            if (isRecording) {
                mediaRecorder?.stop()
            }
        } catch (e: Exception) {
        }

        mediaRecorder?.reset()
        mediaRecorder?.release()
        mediaRecorder = null
        outputDescriptor = null
        // The surface came from this recorder, so it is released together with it.
        releaseSurface()
    }

    private fun releaseSurface() {
        surface?.release()
        surface = null
    }

    /**
     * Hides or disposes the overlays without nulling their fields.
     */
    private fun releaseOverlays() {
        magicButton?.dispose()
        recordingButton?.destroy()
        paintOverlay?.hideOverlay()
    }

    /**
     * Called when the file size limit is reached with the limit setting on: resets the recorder,
     * publishes or scans the finished file, drops the virtual display, then builds a fresh
     * recorder, display and file on the main dispatcher.
     */
    private fun repeatRecording() {
        mediaRecorder!!.reset()
        isRecording = false
        // Must run before prepareRecorder, because preparing creates the next output and
        // overwrites outputVideoUri and outputFile.
        finalizeOutput()
        // The finished output is kept: a failing setup of the next one must not delete it.
        outputFile = null
        outputDocument = null
        outputVideoUri = null
        releaseVirtualDisplay()

        // The display is recreated after prepareRecorder because the new recorder surface exists
        // only once the recorder is prepared.
        coroutineScope.launch(AppDispatchers.main + exceptionHandler) {
            prepareRecorder()
            createVirtualDisplay()
            startRecorder()
        }
    }

    /**
     * On Android 10 and later a MediaStore entry is made visible by clearing its pending flag;
     * otherwise the written file is handed to a media scan so galleries pick it up.
     */
    private fun finalizeOutput() {
        if (MediaFileUtils.isAndroid10OrLater() && outputVideoUri != null) {
            publishVideoUri()
        } else {
            outputFile?.path?.toDocumentFileFromPath(context)?.let {
                MediaFileUtils.scanAndNotify(documentFile = it)
            }
        }
    }

    /**
     * Logs the error by name when it is one of the two known codes and then ends the session
     * through the stop broadcast.
     */
    private fun onRecorderError(mr: MediaRecorder?, what: Int, extra: Int) {
        Logger.d(
            "Error setup MediaRecorder -> " +
                    "what " + when (what) {
                MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN -> "MEDIA_RECORDER_ERROR_UNKNOWN"
                MediaRecorder.MEDIA_ERROR_SERVER_DIED -> "MEDIA_ERROR_SERVER_DIED"
                else -> "MEDIA_ERROR_UNKNOWN_CODE: $what"
            } + " extra: " + extra
        )

        sendStopBroadcast()
    }

    /**
     * Max duration always ends the session; max file size either rolls over to a new file or ends
     * it, as the size limit setting chooses.
     */
    private fun onRecorderInfo(mr: MediaRecorder?, what: Int, extra: Int) {
        when (what) {
            MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED -> sendStopBroadcast()
            MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED -> {
                if (settings.enableMaxFileSize) {
                    repeatRecording()
                } else {
                    sendStopBroadcast()
                }
            }
        }
    }

    /**
     * Writes into the document tree saved in settings; if that tree is gone or not writable, the
     * setting falls back to 0 and internal output is used instead.
     */
    private fun setExternalOutput(repeat: Boolean) {
        val tree = DocumentFile.fromTreeUri(context, Uri.parse(settings.externalStorageUri))

        if (tree == null || !tree.exists() || !tree.canWrite()) {
            settings.locationStorageType = 0
            setInternalOutput(repeat)
            return
        }

        // The file name comes from the time format with MIME type video/mp4, and the provider may
        // add the extension.
        outputDocument = tree.createFile(
            "video/mp4",
            dateFormat.format(Date())
        )

        val fileDescriptor = try {
            context.contentResolver
                .openFileDescriptor(outputDocument!!.uri, "w")
        } catch (e: FileNotFoundException) {
            Logger.e(e, "Can't open file on removable storage -> ")
            null
        }

        // A descriptor that could not be opened ends the session, since the recorder would have
        // nowhere to write.
        if (fileDescriptor == null) {
            sendStopBroadcast()
            return
        }
        outputDescriptor = fileDescriptor

        // First output goes to setOutputFile; a repeat hands the descriptor to setNextOutputFile,
        // which exists only from Oreo on, so on older versions a repeat sets no output here.
        if (!repeat) {
            mediaRecorder!!.setOutputFile(fileDescriptor.fileDescriptor)
            return
        }

        if (MediaFileUtils.isOreoOrLater()) {
            try {
                mediaRecorder!!.setNextOutputFile(fileDescriptor.fileDescriptor)
            } catch (e: IOException) {
                Logger.e(
                    e,
                    "setVideoExternalOutputPath error setNextOutFile on Oreo -> "
                )
                sendStopBroadcast()
            }
        }
    }

    /**
     * On Android 10 and later writes through a new pending MediaStore entry; on older versions
     * writes a plain file in the configured directory.
     */
    private fun setInternalOutput(repeat: Boolean) {
        if (MediaFileUtils.isAndroid10OrLater()) {
            val fileDescriptor = createMediaStoreDescriptor()

            // Saves the pending URI to settings, and publishVideoUri clears it after the entry is
            // published.
            settings.lastOutputVideoUri = outputVideoUri?.toString()

            if (!repeat) {
                mediaRecorder!!.setOutputFile(fileDescriptor)
            } else {
                mediaRecorder!!.setNextOutputFile(fileDescriptor)
            }

            return
        }

        // If the configured directory is missing and cannot be created, the app's own external
        // files directory is used and saved back as the new internal location.
        var directory = File(settings.videoDirectory)

        if (!directory.exists() && !directory.mkdirs()) {
            directory = context.getExternalFilesDir(null)!!
            settings.locationStorageType = 0
            settings.videoDirectory = directory.path
        }

        outputFile = File(directory, dateFormat.format(Date()))

        if (!repeat) {
            // Oreo added the File overload of setOutputFile; older versions take the absolute path
            // string.
            if (MediaFileUtils.isOreoOrLater()) {
                mediaRecorder!!.setOutputFile(outputFile!!)
            } else {
                mediaRecorder!!.setOutputFile(outputFile!!.absolutePath)
            }

            return
        }

        if (MediaFileUtils.isOreoOrLater()) {
            try {
                mediaRecorder!!.setNextOutputFile(outputFile!!)
            } catch (e: IOException) {
                Logger.e(
                    e,
                    "setVideoInternalOutput error setNextOutFile on Oreo -> "
                )
                sendStopBroadcast()
            }
        }
    }

    private fun applyVideoSize() {
        mediaRecorder!!.setVideoSize(videoWidth, videoHeight)
    }

    /**
     * Sets the recorder to the swapped size and then swaps the fields with XOR so no temporary is
     * needed: 1920 and 1080 give width 1920 xor 1080, then height (1920 xor 1080) xor 1080 = 1920,
     * then width (1920 xor 1080) xor 1920 = 1080.
     */
    private fun applyRotatedVideoSize() {
        mediaRecorder!!.setVideoSize(videoHeight, videoWidth)
        // Swap width and height
        videoWidth = videoWidth xor videoHeight
        videoHeight = videoWidth xor videoHeight
        videoWidth = videoWidth xor videoHeight
    }

    /**
     * Storage type 0 means internal or MediaStore output; any other value means the saved document
     * tree.
     */
    private fun configureOutput(repeat: Boolean) {
        if (settings.locationStorageType == 0) {
            setInternalOutput(repeat)
        } else {
            setExternalOutput(repeat)
        }
    }

    /**
     * Each action has its own request code so the five PendingIntents are distinct, and
     * FLAG_CANCEL_CURRENT replaces the earlier ones each time the notification is rebuilt.
     */
    private fun createActionIntent(requestCode: Int, action: String): PendingIntent {
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                Intent(action),
                PendingIntent.FLAG_CANCEL_CURRENT
        )
    }

    /**
     * Caps the file at the free bytes of the target volume, so the info listener fires before the
     * disk runs out; any failure is only logged and leaves no limit.
     */
    private fun trySetFileSizeLimit(mr: MediaRecorder) {
        try {
            val path = if (settings.locationStorageType == 0) {
                ContextCompat.getExternalFilesDirs(context, null).first().path
            } else {
                val documentPath = DocumentPathResolver.getPath(
                    context, settings.externalStorageUri!!.toUri()
                )

                // Uses the resolved path only when it is a real /storage path; otherwise it
                // guesses the volume from the app's external dirs.
                when {
                    documentPath.isNullOrEmpty() || !documentPath.startsWith("/storage/") -> {
                        val externalDirs = ContextCompat.getExternalFilesDirs(context, null)
                        // With one volume, or a Downloads tree that lives on primary storage, the
                        // first dir is used; otherwise the last one, taken as removable storage.
                        if (externalDirs.size == 1) {
                            externalDirs.first().path
                        } else if (isDownloadsTree(settings.externalStorageUri!!)) {
                            externalDirs.first().path
                        } else {
                            externalDirs.last().path
                        }
                    }

                    else -> documentPath
                }
            }

            // For example, 3,000,000,000 free bytes becomes a 3 GB limit, passed as a Long.
            mr.setMaxFileSize(StatFs(path).availableBytes)
        } catch (e: Exception) {
            Logger.e(e, "Error tryPass4GBLimit() -> ")
        }
    }

    /**
     * During a phone or VoIP call the voice-communication source is used; otherwise the plain mic.
     */
    private fun getCallAudioSource(): Int {
        val audioManager = ContextCompat.getSystemService(context, AudioManager::class.java)!!
        val mode = audioManager.mode

        return if (mode == AudioManager.MODE_IN_COMMUNICATION
            || mode == AudioManager.MODE_IN_CALL
        ) {
            MediaRecorder.AudioSource.VOICE_COMMUNICATION
        } else {
            MediaRecorder.AudioSource.MIC
        }
    }

    /**
     * Picks the white notification layout when dark notifications are on, or on two manufacturers'
     * devices at Marshmallow or older; otherwise the default layout.
     */
    private fun buildRemoteViews(): RemoteViews {
        return if ((Build.MANUFACTURER.equals("oppo", ignoreCase = true)
                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) || (Build.MANUFACTURER.equals(
                "huawei",
                ignoreCase = true
            )
                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) || settings.darkNotification
        ) {
            RemoteViews(
                    context.packageName,
                    R.layout.custom_menu_controller_notification_big_white
            )
        } else {
            RemoteViews(
                    context.packageName,
                    R.layout.custom_menu_controller_notification_big
            )
        }
    }

    /**
     * Matches tree URIs from the system Downloads documents provider.
     */
    private fun isDownloadsTree(treeUri: String): Boolean {
        return treeUri.startsWith("content://com.android.providers.downloads.documents/tree/")
    }

    /**
     * Handles the notification's button broadcasts; pause and resume only update the notification,
     * tell the CallListener and pause the overlays.
     */
    protected open val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            when (intent.action) {
                ACTION_STOP_RECORDING -> {
                    ViewUtils.sendCloseSystemDialogs(c)
                    ScreenRecorderService.stop()
                }

                ACTION_PAUSE_RECORDING -> {
                    ViewUtils.sendCloseSystemDialogs(c)
                    updateNotification(STATUS_PAUSED)
                    callListener?.pauseRecording()

                    recordingButton?.setPaused(true)
                    magicButton?.setPaused(true)
                }

                ACTION_RESUME_RECORDING -> {
                    ViewUtils.sendCloseSystemDialogs(c)
                    updateNotification(STATUS_RECORDING)
                    callListener?.resumeRecording()

                    recordingButton?.setPaused(false)
                    magicButton?.setPaused(false)
                }

                ACTION_DRAW_PAINT_RECORDING -> {
                    ViewUtils.sendCloseSystemDialogs(c)

                    // Paint and camera overlays open only while a projection exists; the paint
                    // overlay is created once and reused.
                    if (MediaProjectionHolder.hasProjection()) {
                        if (paintOverlay == null) {
                            paintOverlay = PaintOverlay(
                                    c,
                                    c.getSystemService(Context.WINDOW_SERVICE) as WindowManager,
                                    settings
                            )
                        }

                        paintOverlay!!.showOverlay()
                    }
                }

                ACTION_FACECAM_RECORDING -> {
                    ViewUtils.sendCloseSystemDialogs(c)
                    // Toggles the camera overlay on the running service: hides it if shown, shows
                    // it otherwise.
                    if (MediaProjectionHolder.hasProjection() && ScreenRecorderService.isRecording()) {
                        if (ScreenRecorderService.getService()!!.hasOverlay()) {
                            ScreenRecorderService.getService()!!.hideCameraOverlay()
                        } else {
                            ScreenRecorderService.getService()!!.showCameraOverlay()
                        }
                    }
                }
            }
        }
    }

    open fun registerReceiver() {
        val recordingFilter = IntentFilter()
        recordingFilter.addAction(ACTION_STOP_RECORDING)
        recordingFilter.addAction(ACTION_PAUSE_RECORDING)
        recordingFilter.addAction(ACTION_RESUME_RECORDING)
        recordingFilter.addAction(ACTION_DRAW_PAINT_RECORDING)
        recordingFilter.addAction(ACTION_FACECAM_RECORDING)
        // The notification buttons and sendStopBroadcast arrive as these broadcasts (the core
        // library here has no RECEIVER_NOT_EXPORTED overload; targetSdk 30 needs no flag).
        context.registerReceiver(
            receiver,
            recordingFilter
        )
    }

    open fun unregisterReceiver() {
        try {
            context.unregisterReceiver(receiver)
        } catch (e: Exception) {
        }
    }

    /**
     * Scans the finished plain-file output (video notification and list refresh); MediaStore and
     * document outputs are not touched here.
     */
    open fun publishOutput() {
        outputFile?.path?.toDocumentFileFromPath(context)?.let { MediaSaver.scan(document = it) }
    }

    /**
     * Stops the recorder before releasing the display that draws into its surface, then the
     * projection, then the overlays.
     */
    open fun release() {
        stopRecorder()
        releaseVirtualDisplay()
        stopProjection()
        releaseOverlays()
    }

    protected fun releaseVirtualDisplay() {
        virtualDisplay?.release()
        virtualDisplay = null
    }

    /**
     * Stopping always goes through this broadcast so that every path ends in the receiver's
     * service stop.
     */
    protected fun sendStopBroadcast() {
        context.sendBroadcast(Intent(ACTION_STOP_RECORDING))
    }

    /**
     * The magic button and the recording button start hidden; startFloatingControls shows both.
     */
    fun createFloatingControls() {
        if (settings.enableMagicButton) {
            magicButton = MagicButton(context, context.getWindowManagerService(), settings).apply {
                setHidden(true)
            }
        }

        if (settings.simpleEnableMagicButton) {
            recordingButton = RecordingButton(context, context.getWindowManagerService(), settings).apply {
                setButtonVisible(false)
            }
        }
    }

    /**
     * A missing projection ends the session at once; start still goes on to createVirtualDisplay,
     * which then creates nothing.
     */
    protected fun initProjection() {
        projection = MediaProjectionHolder.projection

        if (projection == null) {
            isRecording = false
            sendStopBroadcast()
        }
    }

    /**
     * Configures the recorder in the order MediaRecorder needs: sources, then output format, then
     * encoders and rates, then size, output and limits, and finally prepare.
     */
    protected fun prepareRecorder() {
        if (mediaRecorder == null) {
            mediaRecorder = MediaRecorder()
        }

        val mRecorder = mediaRecorder!!

        // Audio is recorded only when the setting is on, RECORD_AUDIO is granted and a test
        // capture really starts.
        val validSoundPermission = settings.recordSound &&
                ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED &&
                canRecordAudio()

        if (validSoundPermission) {
            // Source 1 prefers UNPROCESSED when the device reports support and falls back to
            // VOICE_RECOGNITION; source 2 uses VOICE_PERFORMANCE; 0, any other value, and 1 or 2 on
            // a version without them pick call or mic.
            when (settings.audioSource) {
                1 -> if (MediaFileUtils.isNougatOrLater()) {
                    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    val unprocessedSupport = audioManager.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED)
                    if (unprocessedSupport?.isNotEmpty() == true) {
                        mRecorder.setAudioSource(MediaRecorder.AudioSource.UNPROCESSED)
                    } else {
                        mRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                    }
                } else mRecorder.setAudioSource(getCallAudioSource())
                2 -> if (MediaFileUtils.isAndroid10OrLater()) {
                    mRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_PERFORMANCE)
                } else mRecorder.setAudioSource(getCallAudioSource())
                0 -> mRecorder.setAudioSource(getCallAudioSource())
                else -> mRecorder.setAudioSource(getCallAudioSource())
            }
        }

        // SURFACE video source makes the recorder expose an input surface that the virtual display
        // later renders into.
        mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mRecorder.setVideoFrameRate(settings.videoFrameRate)
        // Encoder 0 is H.264 and 1 MPEG-4 SP; any other value asks for HEVC, which needs Nougat or
        // later.
        when (settings.videoEncoder) {
            0 -> mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            1 -> mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP)
            else -> if (MediaFileUtils.isNougatOrLater()) mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.HEVC)
        }

        // Set AudioEncoder
        if (validSoundPermission) {
            when (settings.audioEncoder) {
                0 -> mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                1 -> mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC_ELD)
                2 -> mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC)
                else -> mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            }

            // The setting is in kbps, so 128 becomes 128000 bps; channel and rate settings outside
            // 0 and 1 leave the recorder defaults.
            mRecorder.setAudioEncodingBitRate(settings.qualitySound * 1000)
            when (settings.audioChannel) {
                0 -> mRecorder.setAudioChannels(1)
                1 -> mRecorder.setAudioChannels(2)
            }
            when (settings.audioSampleRate) {
                0 -> mRecorder.setAudioSamplingRate(48000)
                1 -> mRecorder.setAudioSamplingRate(44100)
            }
        }

        // The setting is in Mbps, so 8 becomes 8,000,000 bps.
        mRecorder.setVideoEncodingBitRate(settings.videoBitRate * 1000000)
        val currentOrientation = context.resources.configuration.orientation
        var videoSize = settings.videoSize
        // Older stored sizes such as "1920x1080" are rewritten to "1920:1080" and saved, so the
        // split below always sees a colon.
        if (videoSize.contains("x")) {
            videoSize = videoSize.replace("x", ":")
            settings.videoSize = videoSize
        }
        val size = videoSize.split(":")
        videoWidth = size[0].toInt()
        videoHeight = size[1].toInt()
        // Orientation 0 follows the current screen, rotating in portrait; 1 always rotates and 2
        // never does. For example, 1920:1080 in portrait records 1080x1920.
        when (settings.videoOrientation) {
            0 -> if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                applyRotatedVideoSize()
            } else {
                applyVideoSize()
            }

            1 -> applyRotatedVideoSize()
            2 -> applyVideoSize()
        }

        // Always sets the first output; the repeat flag of the output setters is false here even
        // when called from repeatRecording.
        configureOutput(false)

        mRecorder.setOnErrorListener(this::onRecorderError)
        mRecorder.setOnInfoListener(this::onRecorderInfo)
        // The size setting is in MB, multiplied as a Long so that values above 2147 do not
        // overflow Int; 500 becomes 500,000,000 bytes.
        if (settings.enableMaxFileSize) {
            mRecorder.setMaxFileSize(settings.maxFileSize * 1000000L)
        } else {
            // Without a user limit, older versions below R are capped at the free space of the
            // target volume.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                trySetFileSizeLimit(mRecorder)
            }
        }

        // A failed prepare is logged and rethrown, so the caller's handler ends the session with
        // this error.
        try {
            mRecorder.prepare()
        } catch (e: IOException) {
            Logger.d("Error prepare media recorder > %s", e.message)
            throw e
        }
    }

    /**
     * Must follow prepareRecorder, since the recorder surface exists only after prepare.
     */
    protected fun createVirtualDisplay() {
        surface = mediaRecorder!!.surface
        // The display is as large as the video, so the screen is scaled to the recorder size, and
        // AUTO_MIRROR copies the main display into it.
        virtualDisplay = projection?.createVirtualDisplay(
                "ScreenRecorder",
                videoWidth,
                videoHeight,
                screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface,
                null,
                null
        )
    }

    /**
     * Prepares everything but does not start capture; startRecorder must be called afterwards.
     */
    open fun start() {
        prepareRecorder()
        initProjection()
        createVirtualDisplay()
    }

    /**
     * isRecording is set only after start returns, so a start that throws leaves stopRecorder from
     * calling stop.
     */
    open fun startRecorder() {
        mediaRecorder!!.start()
        isRecording = true
    }

    private var surface: Surface? = null

    /**
     * Rebuilds the whole notification for STATUS_RECORDING or STATUS_PAUSED and reposts it as the
     * service's foreground notification.
     */
    fun updateNotification(status: Int) {
        val pauseRecording = createActionIntent(1, ACTION_PAUSE_RECORDING)
        val resumeRecording = createActionIntent(2, ACTION_RESUME_RECORDING)
        val paintScreen = createActionIntent(3, ACTION_DRAW_PAINT_RECORDING)
        val stopRecording = createActionIntent(4, ACTION_STOP_RECORDING)

        val faceCamRecord = createActionIntent(5, ACTION_FACECAM_RECORDING)

        val resources: Resources = context.resources
        // The content line shows the current video size, for example "1080x1920" after a portrait
        // rotation.
        val rw = buildRemoteViews()

        rw.setTextViewText(
                R.id.txtControlRecordingContent,
                ResourceStringResolver.getResourceString(context, resources, R.string.recording) + " " + videoWidth + "x" + videoHeight
        )
        rw.setTextViewText(
                R.id.txtPauseRecording,
                ResourceStringResolver.getResourceString(context, resources, R.string.pause)
        )
        rw.setTextViewText(
                R.id.txtResumeRecording,
                ResourceStringResolver.getResourceString(context, resources, R.string.resume)
        )
        rw.setTextViewText(
                R.id.txtStopRecording,
                ResourceStringResolver.getResourceString(context, resources, R.string.stop)
        )
        rw.setTextViewText(
                R.id.txtPaint,
                ResourceStringResolver.getResourceString(context, resources, R.string.draw)
        )
        rw.setTextViewText(
                R.id.txtFaceCam,
                ResourceStringResolver.getResourceString(context, resources, R.string.camera)
        )

        when (status) {
            STATUS_RECORDING -> {
                // Pause and resume buttons are swapped only when the recording engine setting is 1
                // or more or on Nougat and later.
                if (settings.recordingEngine >= 1 || MediaFileUtils.isNougatOrLater()) {
                    rw.setViewVisibility(R.id.btnResumeRecording, View.GONE)
                    rw.setViewVisibility(R.id.btnPauseRecording, View.VISIBLE)
                    rw.setOnClickPendingIntent(R.id.btnPauseRecording, pauseRecording)
                }

                // The stop button gets its action only when the setting allows stopping from the
                // notification.
                if (settings.stopRecordingByNotification) {
                    rw.setOnClickPendingIntent(R.id.btnStopRecording, stopRecording)
                }

                rw.setOnClickPendingIntent(R.id.btnFaceCam, faceCamRecord)
            }

            STATUS_PAUSED -> {
                if (settings.recordingEngine >= 1 || MediaFileUtils.isNougatOrLater()) {
                    rw.setViewVisibility(R.id.btnResumeRecording, View.VISIBLE)
                    rw.setViewVisibility(R.id.btnPauseRecording, View.GONE)
                    rw.setOnClickPendingIntent(R.id.btnResumeRecording, resumeRecording)
                }

                if (settings.stopRecordingByNotification) {
                    rw.setOnClickPendingIntent(R.id.btnStopRecording, stopRecording)
                }

                rw.setOnClickPendingIntent(R.id.btnFaceCam, faceCamRecord)
            }
        }

        // The paint button is wired in every state, including any status other than the two
        // handled above.
        rw.setOnClickPendingIntent(R.id.btnPaint, paintScreen)
        val channelName = context.getString(R.string.screen_recorder_channel_name)
        val notificationBuilder = NotificationCompat.Builder(
                context,
                NOTIFICATION_CHANNEL_ID
        )
        notificationBuilder.setSmallIcon(if (settings.dotNotification) R.drawable.ic_lens_white_24dp else R.drawable.ic_videocam_white_24dp)
        notificationBuilder.setOngoing(false)

        notificationBuilder.setContent(rw)

        // On Oreo and later a silent, low-importance channel without badge is registered on every
        // update before posting.
        if (MediaFileUtils.isOreoOrLater()) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel = NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW
            )
            notificationChannel.setSound(null, null)
            notificationChannel.enableVibration(false)
            notificationChannel.setShowBadge(false)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // Before Android 10 the plain startForeground is used; later versions pass the media
        // projection type, and from Android 11 also camera and microphone.
        if (!MediaFileUtils.isAndroid10OrLater()) {
            ScreenRecorderService.getService()?.startForeground(
                    NOTIFICATION_ID,
                    notificationBuilder.build()
            )
        } else {
            ScreenRecorderService.getService()?.startForeground(
                    NOTIFICATION_ID,
                    notificationBuilder.build(),
                    if (MediaFileUtils.isAndroid11OrLater()) {
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    } else {
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                    }
            )
        }
    }

    /**
     * Inserts a pending MediaStore video under the app's relative video path and returns a write
     * descriptor for the recorder; outputVideoUri and outputDescriptor are set as a side effect.
     */
    protected fun createMediaStoreDescriptor(): FileDescriptor {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, dateFormat.format(Date()))
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, StoragePaths.getRelativeVideoPath())
        // Pending keeps the entry hidden from other apps until publishVideoUri clears the flag.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1)

        val resolver = context.contentResolver
        outputVideoUri = resolver.insert(contentUri, values)
        outputDescriptor = resolver.openFileDescriptor(
                outputVideoUri!!,
                "w"
        )

        return outputDescriptor!!.fileDescriptor
    }

    /**
     * Starts each overlay's timer and flips its visibility back from what createFloatingControls set.
     */
    fun startFloatingControls() {
        magicButton?.let {
            it.startTimer()
            it.setHidden(false)
        }

        recordingButton?.let {
            it.startTimer()
            it.setButtonVisible(true)
        }
    }

    /**
     * Clearing IS_PENDING makes the entry visible; the saved URI is dropped only when the update
     * changed a row.
     */
    protected fun publishVideoUri() {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)

        val resolver = context.contentResolver

        if (resolver.update(outputVideoUri!!, values, null, null) > 0) {
            settings.lastOutputVideoUri = null
        }
    }

    /**
     * Probes the mic by opening an AudioRecord at 44.1 kHz mono and starting it; false if it
     * cannot be built, does not start in the stopped state, or does not reach the recording state.
     */
    protected fun canRecordAudio(): Boolean {
        var audioRecord: AudioRecord? = null
        var ok: Boolean

        try {
            audioRecord = AudioRecord(
                getCallAudioSource(),
                44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_DEFAULT,
                44100
            )

            // A freshly built recorder that has not started should report STOPPED; any other state
            // marks the probe as failed.
            ok = audioRecord.recordingState == AudioRecord.RECORDSTATE_STOPPED
            audioRecord.startRecording()

            if (audioRecord.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop()
                ok = false
            }

            audioRecord.stop()
        } catch (e: Exception) {
            return false
        } finally {
            // Released on every path, including the early false return from the catch.
            audioRecord?.release()
        }

        return ok
    }

    /**
     * Implemented by the owner to pause and resume the actual capture when the notification
     * buttons are pressed.
     */
    interface CallListener {
        fun pauseRecording()

        fun resumeRecording()
    }

    companion object {

        private const val ACTION_STOP_RECORDING = "ACTION_STOP_RECORDING"
        private const val ACTION_PAUSE_RECORDING = "ACTION_PAUSE_RECORDING"
        private const val ACTION_RESUME_RECORDING = "ACTION_RESUME_RECORDING"
        private const val ACTION_DRAW_PAINT_RECORDING = "ACTION_DRAW_PAINT_RECORDING"
        private const val ACTION_FACECAM_RECORDING = "ACTION_FACECAM_RECORDING"

        /**
         * Notification states passed to updateNotification.
         */
        const val STATUS_RECORDING = 1
        const val STATUS_PAUSED = 2

        private const val NOTIFICATION_CHANNEL_ID = "com.example.assistivetouch"
        private const val NOTIFICATION_ID = 1236
    }
}
