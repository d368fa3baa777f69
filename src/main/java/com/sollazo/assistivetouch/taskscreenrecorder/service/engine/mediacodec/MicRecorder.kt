/*
 * Turns captured 16-bit PCM into AAC frames for a recording session. prepare must run before
 * startRecording, because it configures the encoder from the settings and builds the AudioRecord,
 * and startRecording dereferences both with !!. The read loop runs on the IO dispatcher inside the
 * given scope. On each pass it fills at most one input buffer, reports it through queueInput with
 * a timestamp derived from bytes read, then drains every ready output through onFormatChanged or
 * writeOutput. release cancels that loop and frees both objects, and it can be repeated because
 * each reference is nulled.
 */
package com.sollazo.assistivetouch.taskscreenrecorder.service.engine.mediacodec

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import app.util.AppDispatchers
import app.util.AppPreferences
import app.util.MediaFileUtils
import java.io.IOException
import java.nio.ByteBuffer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The audio track of the advanced engine: PCM from an AudioRecord (the microphone, or on Android
 * 10+ the playback of other apps through the projection for source 1) fed to an AAC encoder. The
 * session queues each input and writes each output through the callback.
 */
class MicRecorder(
    private val context: Context,
    private val settings: AppPreferences,
    private val audioSourceMode: Int,
    private val callback: Callback,
    private val coroutineScope: CoroutineScope,
    private val mediaProjection: MediaProjection?
) {

    interface Callback {
        suspend fun queueInput(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int)

        suspend fun onFormatChanged()

        suspend fun writeOutput(buffer: ByteBuffer, info: MediaCodec.BufferInfo, outputBufferIndex: Int)

        suspend fun onError(error: Exception)
    }

    /**
     * Readable from outside, but null before prepare and after release.
     */
    var codec: MediaCodec? = null
        private set

    private var audioRecord: AudioRecord? = null
    private var recordJob: Job? = null

    // The same setting values as the MediaRecorder engine: 0 is 48 kHz, 1 is 44.1 kHz.
    private val sampleRate = if (settings.audioSampleRate == 0) 48000 else 44100
    /**
     * Setting 1 means stereo; any other value gives mono.
     */
    private val channelCount = if (settings.audioChannel == 1) 2 else 1
    private val channelMask =
        if (channelCount == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
    /**
     * Uses at least 2048 bytes per channel (4096 for stereo), even when getMinBufferSize returns
     * less or a negative error code. The same size caps each encoder input.
     */
    private val bufferSize = maxOf(
        AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT),
        2048 * channelCount
    )

    fun prepare() {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount)
        format.setInteger(
            MediaFormat.KEY_AAC_PROFILE, when (settings.audioEncoder) {
                1 -> MediaCodecInfo.CodecProfileLevel.AACObjectELD
                2 -> MediaCodecInfo.CodecProfileLevel.AACObjectHE
                else -> MediaCodecInfo.CodecProfileLevel.AACObjectLC
            }
        )
        // Taken as kilobits per second, so a setting of 128 becomes 128000 bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, settings.qualitySound * 1000)
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize)

        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
            configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        }
        audioRecord = createAudioRecord()
    }

    fun startRecording() {
        // Both !! throw NullPointerException if prepare was not called first.
        codec!!.start()
        audioRecord!!.startRecording()

        recordJob = coroutineScope.launch(AppDispatchers.io) {
            try {
                record()
            } catch (e: CancellationException) {
                // Rethrown so that cancellation from release or from the scope is not reported as
                // an error.
                throw e
            } catch (e: Exception) {
                // Failures that surface after cancellation are dropped; onError only runs while
                // the job is still active.
                if (isActive) callback.onError(e)
            }
        }
    }

    /**
     * Stops the read loop first, then the recorder and the encoder. It does not suspend, so it
     * also works from the service's destroy, when its scope is already cancelled.
     */
    fun release() {
        // runBlocking waits on this thread until the loop has exited, so the recorder and codec
        // are not released while read or dequeue still use them.
        runBlocking { recordJob?.cancelAndJoin() }
        recordJob = null

        audioRecord?.apply {
            try {
                // stop can throw on a recorder that never started; release still runs either way.
                stop()
            } catch (ignore: Exception) {
            }
            release()
        }
        audioRecord = null

        codec?.apply {
            try {
                stop()
            } catch (ignore: Exception) {
            }
            release()
        }
        codec = null
    }

    private suspend fun CoroutineScope.record() {
        val encoder = codec!!
        val recorder = audioRecord!!
        val pcm = ByteArray(bufferSize)
        val info = MediaCodec.BufferInfo()
        // Each 16-bit sample is 2 bytes, so 48000 Hz stereo gives 192000 bytes per second.
        val bytesPerSecond = sampleRate * channelCount * 2L
        // Timestamps on the same clock as the video frames, advanced by the samples read.
        val startUs = System.nanoTime() / 1000
        var bytesRead = 0L

        while (isActive) {
            val inputIndex = encoder.dequeueInputBuffer(TIMEOUT_US)
            if (inputIndex >= 0) {
                val input = encoder.getInputBuffer(inputIndex)!!
                input.clear()
                // Never reads more than the input buffer can hold.
                val read = recorder.read(pcm, 0, minOf(pcm.size, input.remaining()))
                // A negative count is an AudioRecord error code, and it ends the loop through
                // onError.
                if (read < 0) throw IOException("AudioRecord read error $read")
                input.put(pcm, 0, read)
                // At 48 kHz mono (96000 bytes per second), once 48000 bytes have been read the
                // next buffer is stamped startUs + 500000, half a second in.
                callback.queueInput(inputIndex, 0, read, startUs + bytesRead * 1000000L / bytesPerSecond, 0)
                bytesRead += read
            }

            // A timeout of 0 polls output without waiting, so the next read is not held up.
            var outputIndex = encoder.dequeueOutputBuffer(info, 0)
            // Drains all ready output before the next read. Other negative codes are skipped, and
            // polling continues.
            while (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER && isActive) {
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    callback.onFormatChanged()
                } else if (outputIndex >= 0) {
                    callback.writeOutput(encoder.getOutputBuffer(outputIndex)!!, info, outputIndex)
                }
                outputIndex = encoder.dequeueOutputBuffer(info, 0)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun createAudioRecord(): AudioRecord {
        // Playback capture needs both the projection and Android 10+. Otherwise, even for source
        // 1, the source chosen by audioSource is used.
        if (audioSourceMode == 1 && MediaFileUtils.isAndroid10OrLater() && mediaProjection != null) {
            val captureConfig = AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build()

            return AudioRecord.Builder()
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelMask)
                        .build()
                )
                .setBufferSizeInBytes(bufferSize)
                .setAudioPlaybackCaptureConfig(captureConfig)
                .build()
        }

        // The recorder's state is not checked here, so a failed initialisation only shows when
        // startRecording throws.
        return AudioRecord(audioSource(), sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
    }

    /**
     * Source 2 (Android 10+) is the voice-performance microphone, source 1 below Android 10 the
     * voice-recognition (unprocessed) one; otherwise the microphone, or the call's voice source
     * during a call.
     */
    private fun audioSource(): Int {
        // The audio mode is read each time a recorder is built, so a call in progress at prepare
        // time selects the communication source.
        val mode = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode

        return when {
            // Order matters here: source 2 below Android 10 falls through to the call check and
            // then to MIC.
            audioSourceMode == 2 && MediaFileUtils.isAndroid10OrLater() -> MediaRecorder.AudioSource.VOICE_PERFORMANCE
            audioSourceMode == 1 -> MediaRecorder.AudioSource.VOICE_RECOGNITION
            mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_IN_CALL ->
                MediaRecorder.AudioSource.VOICE_COMMUNICATION
            else -> MediaRecorder.AudioSource.MIC
        }
    }

    companion object {
        /**
         * Waits up to 10 ms for a free input buffer before polling output again.
         */
        private const val TIMEOUT_US = 10000L
    }
}
