/*
 * Drives the recorder settings page of ScreenRecorderActivity row by row. Each click opens a
 * dialog or a request, the test answers it, then it checks both the stored AppPreferences value
 * and the row's shown text. Setup gives a 1080x2400 display so the size list and defaults are
 * fixed, opens the activity and moves its pager to page 1, where the settings are. The helpers act
 * on the latest dialog and run the looper after each click, so the dialog's effect has landed
 * before the asserts.
 */
package app.videosettings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.viewpager2.widget.ViewPager2
import app.util.AppPreferences
import app.util.getDefaultDisplay
import app.util.getStoragePermissions
import com.google.android.material.slider.Slider
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.taskscreenrecorder.FakeTreeProvider
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.app
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.freshSettings
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.idle
import com.sollazo.assistivetouch.taskscreenrecorder.activity.ScreenRecorderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VideoRecorderSettingsFragmentTest {

    private lateinit var settings: AppPreferences
    private lateinit var activity: ScreenRecorderActivity

    @Before
    fun setUp() {
        settings = freshSettings()
        // A 1080x2400 screen
        shadowOf(app.getDefaultDisplay()).apply { setRealWidth(1080); setRealHeight(2400) }
        activity = Robolectric.buildActivity(ScreenRecorderActivity::class.java).setup().get()
        // Jumps without a smooth scroll, so idle() settles the page at once.
        activity.findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(1, false)
        idle()
    }

    /**
     * Clicks the row, runs posted work, and returns the view.
     */
    private fun row(id: Int) = activity.findViewById<View>(id).also { it.performClick(); idle() }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun choose(which: Int) {
        // The click goes through the list, so the dialog's choice listener runs as it would for a
        // tap.
        dialog().listView.performItemClick(null, which, which.toLong())
        idle()
    }

    private fun ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Item labels as shown, in list order.
     */
    private fun items() = dialog().listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    @Test
    fun eachChoiceIsStoredAndShown() {
        // Frame rate list index 2 stores 30.
        row(R.id.btnFrameRate); choose(2)
        assertEquals(30, settings.videoFrameRate)
        assertEquals("Frame rate (30 fps)", text(R.id.frameRateText))

        // Bit rate list index 9 stores 12.
        row(R.id.btnVideoBitRate); choose(9)
        assertEquals(12, settings.videoBitRate)
        assertEquals("Bit rate (12 Mbps)", text(R.id.bitRateText))

        row(R.id.btnVideoEncoder); choose(1)
        assertEquals(1, settings.videoEncoder)
        assertEquals("MPEG-4 SP", text(R.id.encoderText))

        // Engine list index 1 stores 2, so list position and stored value differ.
        row(R.id.btnRecordingEngine); choose(1)
        assertEquals(2, settings.recordingEngine)
        assertEquals("Advanced (MediaCodec)", text(R.id.recordingEngineText))

        // Engine 1 resets the audio source; internal audio forces engine 2 again
        row(R.id.btnRecordingEngine); choose(0)
        row(R.id.btnAudioSource); choose(1)
        // Choosing internal audio sets the engine back to 2 after index 0 had changed it.
        assertEquals(1 to 2, settings.audioSource to settings.recordingEngine)
        assertEquals("Internal audio", text(R.id.audioSourceText))

        row(R.id.btnCountDownTime)
        val slider = dialog().findViewById<Slider>(R.id.seekBarTime)!!
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and an up at 70% of the slider width move the thumb there, and the stored
            // value must then equal the slider's.
            slider.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, action, slider.width * 0.7f, slider.height / 2f, 0))
        }
        assertEquals(slider.value.toInt(), settings.countDownTime)
        // A value other than 3 shows the touch changed it.
        assertTrue(slider.value.toInt() != 3)
        assertEquals("Countdown: ${slider.value.toInt()}s", text(R.id.delayText))
        dialog().dismiss()

        row(R.id.btnVideoSize)
        assertEquals("Screen resolution", items().first())
        // The last entry opens the custom size form.
        choose(items().size - 1)
        dialog().findViewById<View>(R.id.btnRatio_16_9)!!.performClick()
        // With 16:9 chosen, a height of 1080 gives a width of 1920. It is stored long side first
        // with a colon and shown with an x.
        dialog().findViewById<EditText>(R.id.editTextVideoHeight)!!.setText("1080")
        ok()
        assertEquals("1920:1080", settings.videoSize)
        assertEquals("1920x1080", text(R.id.sizeText))

        // One click turns the option on in both the settings and the switch.
        row(R.id.btnPauseWhenScreenOff)
        assertTrue(settings.pauseRecordingWhenScreenOff)
        assertTrue(activity.findViewById<SwitchCompat>(R.id.pauseWhenScreenOffSwitch).isChecked)
    }

    @Test
    fun the720pEntryKeepsA720ShortSideLikeTheDefaultSize() {
        row(R.id.btnVideoSize)
        // On this 1080x2400 screen the list offers this entry after Screen resolution. A short
        // side of 720 gives 1600 on the long side, the same result as the default size.
        val entry = items().indexOf("1600x720 (20:9)")
        assertTrue(entry > 0)
        choose(entry)
        assertEquals("1600:720", settings.videoSize)
        assertEquals("1600x720", text(R.id.sizeText))
    }

    @Test
    fun recordSoundAsksForTheMicrophoneAndTheAnswerIsStoredAndShown() {
        val switch = activity.findViewById<SwitchCompat>(R.id.btnSwitchRecordSound)
        assertEquals(false, switch.isChecked)

        // Each click asks for RECORD_AUDIO afresh, and the answer decides both the switch and the
        // stored value.
        row(R.id.btnRecordSound)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        // A denial leaves both off.
        assertEquals(false to false, switch.isChecked to settings.recordSound)

        row(R.id.btnRecordSound)
        val again = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(true to true, switch.isChecked to settings.recordSound)
    }

    @Test
    fun folderIsInternalOrAChosenDocumentTreeKeptWithItsGrant() {
        shadowOf(app).grantPermissions(*getStoragePermissions())
        // The registered provider answers for the tree URI that the picker result returns.
        Robolectric.setupContentProvider(FakeTreeProvider::class.java, FakeTreeProvider.AUTHORITY)

        // Index 1 is the chosen-folder option; OK then starts the document tree picker.
        row(R.id.btnChooseDirectory); choose(1)
        ok()
        // (the video list asked for storage first, when its page opened)
        val picker = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE }
        // The sequence above skips earlier requests until the tree picker. It ends at null if none
        // is left, and first then throws. Receiving the result stores type 1, the tree URI and a
        // persisted write grant.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(FakeTreeProvider.TREE))
        assertEquals(1, settings.locationStorageType)
        assertEquals(FakeTreeProvider.TREE.toString(), settings.externalStorageUri)
        // The grant is persisted, so it survives a restart and not just this process.
        assertTrue(app.contentResolver.persistedUriPermissions.any { it.uri == FakeTreeProvider.TREE && it.isWritePermission })
        assertEquals(FakeTreeProvider.TREE.toString(), text(R.id.directoryPathText))

        // Index 0 returns to internal storage, and the row shows the public DCIM folder path.
        row(R.id.btnChooseDirectory); choose(0)
        ok()
        assertEquals(0, settings.locationStorageType)
        assertEquals("Folder: " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).path,
            text(R.id.directoryPathText))
    }
}
