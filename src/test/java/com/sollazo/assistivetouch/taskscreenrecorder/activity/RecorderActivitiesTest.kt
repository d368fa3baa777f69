/*
 * Robolectric tests drive the recorder's activities through their real launch and result paths:
 * the tabbed recorder screen, the support activity that asks for screen-capture consent and starts
 * ScreenRecorderService, the folder re-pick dialog, and the camera permission helper. Each test
 * starts from freshSettings(). tearDown resets PurchaseHelper.purchased and the service reference
 * held by ScreenRecorderService, because both outlive a single test. The record() helper builds
 * the support activity with the record extra, and consent gives the component that started
 * requests are compared against. Results are fed back through shadowOf(activity).receiveResult, so
 * the code under test sees the same callback a real consent or picker would send.
 */
package com.sollazo.assistivetouch.taskscreenrecorder.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import adapter.ScreenRecorderPagerAdapter
import app.media.VideoFragment
import app.util.AppPreferences
import app.util.PurchaseHelper
import app.util.getMediaProjectionManager
import app.util.getStoragePermissions
import app.videosettings.VideoRecorderSettingsFragment
import com.google.android.material.tabs.TabLayout
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.taskscreenrecorder.FakeMediaProvider
import com.sollazo.assistivetouch.taskscreenrecorder.FakeTreeProvider
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.app
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.field
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.freshSettings
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.idle
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.prefs
import com.sollazo.assistivetouch.taskscreenrecorder.RecorderTestSupport.projectionData
import com.sollazo.assistivetouch.taskscreenrecorder.service.ScreenRecorderService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecorderActivitiesTest {

    /**
     * Fresh preferences for each test; tests write it to pick a path (locationStorageType) and
     * read it to check what the activity stored (externalStorageUri, premiumVersion).
     */
    private lateinit var settings: AppPreferences

    @Before
    fun setUp() {
        settings = freshSettings()
    }

    @After
    fun tearDown() {
        // Without this reset, the premium half of the first test would leave later tests running
        // as a premium build. Clearing the service reference matters because a registered service
        // turns record() into a stop toggle, as the cancel test shows.
        PurchaseHelper.purchased = false
        ScreenRecorderService.setService(null)
    }

    private fun grantEverything() {
        // Storage, camera, audio and overlay permissions are all granted up front so that record()
        // can go on to the consent request, which each caller asserts next.
        shadowOf(app).grantPermissions(*getStoragePermissions(), Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
    }

    /** The panel's record action (take-action extra 1). */
    private fun record(): ScreenRecordSupportActivity {
        // setup() runs create, start and resume, so the activity's launch handling has already run
        // by the time record() returns it.
        val intent = Intent(app, ScreenRecordSupportActivity::class.java).putExtra("EXTRA_KEY_TAKE_ACTION", 1)
        return Robolectric.buildActivity(ScreenRecordSupportActivity::class.java, intent).setup().get()
    }

    /**
     * The component of the platform's own screen-capture intent, so the tests do not hard-code the
     * consent activity's name.
     */
    private val consent get() = app.getMediaProjectionManager().createScreenCaptureIntent().component

    @Test
    fun recorderScreenShowsTheVideoListAndSettingsTabsAndBackLeavesThroughTheInterstitial() {
        val activity = Robolectric.buildActivity(ScreenRecorderActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Videos", "Settings"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val pager = activity.findViewById<ViewPager2>(R.id.viewPager)
        assertTrue(pager.adapter is ScreenRecorderPagerAdapter)
        // Lets the pager attach its first fragment before the fragment manager is checked.
        idle()
        assertTrue(activity.supportFragmentManager.fragments.any { it is VideoFragment })
        // Jumps to the second page without a smooth scroll, so the settings fragment exists after
        // the next idle.
        pager.setCurrentItem(1, false)
        idle()
        assertTrue(activity.supportFragmentManager.fragments.any { it is VideoRecorderSettingsFragment })

        // Not premium: the interstitial stand-in is loaded for the way out
        assertFalse(settings.premiumVersion)
        // field reads a private member by name; non-null here means the non-premium path prepared
        // an ad before the user leaves.
        assertNotNull(field<Any>(activity, "interstitialAd"))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        // Setting the purchase flag makes settings.premiumVersion true, as the next assertion
        // checks, so a new activity leaves interstitialAd null.
        PurchaseHelper.purchased = true
        val premium = Robolectric.buildActivity(ScreenRecorderActivity::class.java).setup().get()
        assertTrue(settings.premiumVersion)
        assertNull(field<Any>(premium, "interstitialAd"))
    }

    @Test
    fun recordActionGetsTheConsentAndOkStartsTheRecorderServiceInTheForeground() {
        grantEverything()
        val activity = record()
        // The first thing the activity starts for a result must be the consent request.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(consent, request.intent.component)

        // OK plus projection data must reach the service as extras, after which the support
        // activity finishes.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, projectionData())
        val started = shadowOf(app).nextStartedService
        assertEquals(ScreenRecorderService::class.java.name, started.component!!.className)
        // The default of 0 differs from RESULT_OK (-1), so a missing extra fails the assertion.
        assertEquals(Activity.RESULT_OK, started.getIntExtra("EXTRA_RESULT_CODE", 0))
        assertNotNull(started.getParcelableExtra<Intent>("EXTRA_DATA"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancelledConsentToastsAndShowsTheIconAgain_recordingAlreadyRunningIsStopped() {
        grantEverything()
        val activity = record()
        val request = shadowOf(activity).nextStartedActivityForResult
        // A cancel must show the user_cancelled toast, broadcast ACTION_SHOW_MOVE_BUTTON and start
        // no service.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.user_cancelled), ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "ACTION_SHOW_MOVE_BUTTON" })
        assertNull(shadowOf(app).peekNextStartedService())

        // With a service registered through setService, record() asks for no consent; the service
        // stops itself and the activity finishes.
        val running = Robolectric.buildService(ScreenRecorderService::class.java).get()
        ScreenRecorderService.setService(running)
        val toggle = record()
        assertNull(shadowOf(toggle).peekNextStartedActivityForResult())
        assertTrue(shadowOf(running).isStoppedBySelf)
        assertTrue(toggle.isFinishing)
    }

    @Test
    fun chosenFolderWithoutAGrantIsPickedAgainAndKeptBeforeTheConsent() {
        grantEverything()
        // Registers the fake tree provider so that the tree URI resolves.
        Robolectric.setupContentProvider(FakeTreeProvider::class.java, FakeTreeProvider.AUTHORITY)
        // A value of 1 selects the chosen-folder storage. No URI or persisted grant exists yet, so
        // the activity shows a dialog before any consent.
        settings.locationStorageType = 1
        val activity = record()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button starts the document-tree picker.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // OK started the picker: the task stays for its result
        assertFalse(activity.isFinishing)

        // The picker's result must be saved to externalStorageUri and kept as a persisted grant,
        // and only then is consent requested.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(FakeTreeProvider.TREE))
        idle()
        assertEquals(FakeTreeProvider.TREE.toString(), settings.externalStorageUri)
        assertEquals(listOf(FakeTreeProvider.TREE), app.contentResolver.persistedUriPermissions.map { it.uri })
        assertEquals(consent, shadowOf(activity).nextStartedActivityForResult.intent.component)
    }

    @Test
    fun cameraHelperAsksForCameraThenShowsTheFaceCamOfTheRunningRecorder() {
        // Declares a camera feature and one front camera so the face-cam view has a camera to
        // open.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        ShadowCamera.clearCameraInfo()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, "media")
        prefs().edit().putInt("COUNT_DOWN_TIME", 0).commit()
        val intent = Intent(app, ScreenRecorderService::class.java).putExtra("EXTRA_DATA", projectionData())
        // Creates and starts a service with projection data; this running service is the one whose
        // overlay the helper activity should show.
        val controller = Robolectric.buildService(ScreenRecorderService::class.java, intent).create().startCommand(0, 1)
        val service = controller.get()
        idle()

        val activity = Robolectric.buildActivity(CameraPermissionHelperActivity::class.java).setup().get()
        // The helper must ask for CAMERA alone and show no overlay before it is granted.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        assertFalse(service.hasOverlay())

        // Grants in the shadow as well as passing GRANTED to the callback, so a later permission
        // check agrees with the result.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(asked.requestCode, arrayOf(Manifest.permission.CAMERA),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(service.hasOverlay())
        assertTrue(activity.isFinishing)
        // Destroying the service must remove the face-cam overlay.
        controller.destroy()
        idle()
        assertFalse(service.hasOverlay())
    }
}
