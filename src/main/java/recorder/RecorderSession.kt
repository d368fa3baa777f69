package recorder

import android.content.Context
import app.media.MediaSaver
import app.recorder.DefaultRecorderSession
import app.util.MediaFileUtils
import kotlinx.coroutines.CoroutineScope

/**
 * Engine 1, the default: the MediaRecorder session of DefaultRecorderSession, with the pause and
 * resume that its notification's CallListener asks for, and the finished output published.
 */
class RecorderSession(context: Context, coroutineScope: CoroutineScope) :
    DefaultRecorderSession(context, coroutineScope) {

    init {
        setOnCallListener(object : CallListener {
            override fun pauseRecording() {
                // MediaRecorder.pause exists from Nougat on.
                if (MediaFileUtils.isNougatOrLater()) {
                    mediaRecorder?.pause()
                }
            }

            override fun resumeRecording() {
                if (MediaFileUtils.isNougatOrLater()) {
                    mediaRecorder?.resume()
                }
            }
        })
    }

    /**
     * Called by the service after release: a MediaStore entry is published, a document is
     * scanned, and a plain file goes through the base class.
     */
    override fun publishOutput() {
        val videoUri = outputVideoUri
        val document = outputDocument

        if (MediaFileUtils.isAndroid10OrLater() && videoUri != null) {
            publishVideoUri()
            MediaSaver.scan(uri = videoUri)
        } else if (document != null) {
            MediaSaver.scan(document = document)
        } else {
            super.publishOutput()
        }
    }
}
