/*
 * Drives ActionDispatcher.performAction with panel action ids and checks the visible effect in
 * Robolectric. That effect is the started activity or service, the sent broadcast, the changed
 * system setting, volume or ringer mode, or the accessibility global action performed. Each test
 * starts from TestSupport.freshState, which points the dispatcher's static state at this test's
 * application, and tearDown clears the services a test created. Where an action needs a
 * permission, the test runs it first without the permission to see the request screen, then with
 * it to see the effect. Started activities and broadcasts are read from the application's shadow
 * queues, so each check consumes or counts what earlier actions in the same test left there.
 */
package app.panel2

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.AppOpsManager
import android.app.Application
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.os.Process
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import app.panel2.TestSupport.idle
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.activity.AppDrawerActivity
import com.sollazo.assistivetouch.activity.PermissionHelperActivity
import com.sollazo.assistivetouch.service.BackKeyService
import com.sollazo.assistivetouch.service.CameraService
import com.sollazo.assistivetouch.service.TouchIconService
import com.sollazo.assistivetouch.taskscreenrecorder.activity.ScreenRecordSupportActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActionDispatcherTest {

    /**
     * setUp re-points the dispatcher at this same object, so the effects of its actions show up on
     * this context's shadow.
     */
    private val context: Application = RuntimeEnvironment.getApplication()
    private val resolver get() = context.contentResolver
    /**
     * Set only by the test that builds the panel service and null otherwise, hence the safe call
     * in tearDown.
     */
    private var touchService: ServiceController<TouchIconService>? = null

    @Before
    fun setUp() {
        TestSupport.freshState(context)
    }

    @After
    fun tearDown() {
        // Destroys the panel service if this test built one. The next line clears the
        // accessibility service's static instance so a connected service does not carry into later
        // tests.
        touchService?.destroy()
        TestSupport.clearBackKeyService()
    }

    /**
     * Panel action ids share the com.example.assistivetouch. prefix, so callers give only the
     * suffix.
     */
    private fun act(name: String) {
        ActionDispatcher.performAction("com.example.assistivetouch.$name")
    }

    /**
     * Pops the oldest started activity not yet read, so successive calls check launches in the
     * order they happened.
     */
    private fun nextActivity() = shadowOf(context).nextStartedActivity

    /**
     * Counts every matching broadcast since the test began, not just those since the previous
     * check.
     */
    private fun sent(action: String) =
        shadowOf(context).broadcastIntents.filter { it.action == "com.example.assistivetouch.$action" }

    /**
     * Sets this app's WRITE_SETTINGS app-op. The tests expect the dispatcher to follow it: allowed
     * writes the setting, errored sends the user to the grant screen.
     */
    private fun writeSettings(mode: Int) {
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.packageName, mode)
    }

    @Test
    fun screenActionsOpenTheirScreensAndCloseThePanel() {
        val screens = listOf(
            "WiFi" to Settings.Panel.ACTION_WIFI,
            "GPS" to Settings.ACTION_LOCATION_SOURCE_SETTINGS,
            "Phone_Settings" to Settings.ACTION_SETTINGS,
            "Mobile_Data" to Settings.ACTION_DATA_ROAMING_SETTINGS,
            "Battery_Usage" to Intent.ACTION_POWER_USAGE_SUMMARY,
            "Quick_SMS" to Intent.ACTION_SENDTO
        )
        for ((name, action) in screens) {
            act(name)
            assertEquals(name, action, nextActivity().action)
        }
        act("App_Drawer")
        assertEquals(AppDrawerActivity::class.java.name, nextActivity().component!!.className)
        // Six screen actions plus App_Drawer each hide the panel, giving 7 broadcasts.
        assertEquals(screens.size + 1, sent("HIDE_DIALOG").size)
    }

    @Test
    fun deviceActionsChangeTheDeviceOrAskForWhatTheyNeed() {
        val audio = context.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        // One step per press: 5 to 6, then two presses down to 4.
        act("Volume_Up")
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        act("Volume_Down")
        act("Volume_Down")
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        val bluetooth = BluetoothAdapter.getDefaultAdapter()
        shadowOf(bluetooth).setEnabled(false)
        act("Bluetooth")
        assertTrue(bluetooth.isEnabled)

        writeSettings(AppOpsManager.MODE_ALLOWED)
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        act("Auto_Rotate")
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION))
        // With write access revoked, the toggle opens the grant screen instead and leaves the
        // value at 1.
        writeSettings(AppOpsManager.MODE_ERRORED)
        act("Auto_Rotate")
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, nextActivity().action)
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION))

        // Without CAMERA the helper screen opens to ask for it; once the permission is granted,
        // the same action starts the camera service.
        act("Flashlight")
        assertEquals(PermissionHelperActivity::class.java.name, nextActivity().component!!.className)
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        act("Flashlight")
        assertEquals(CameraService::class.java.name, shadowOf(context).nextStartedService.component!!.className)

        // Recording and the action panel are handed to the panel.
        act("Record_Screen")
        val record = nextActivity()
        assertEquals(ScreenRecordSupportActivity::class.java.name, record.component!!.className)
        // Record_Screen starts the support screen with EXTRA_KEY_TAKE_ACTION 1. It also sends
        // exactly one HIDE_DIALOG_AND_TOUCH_ICON broadcast whose EXTRA_TAKE_SCREEN_SHOT is true.
        assertEquals(1, record.getIntExtra("EXTRA_KEY_TAKE_ACTION", 0))
        assertTrue(sent("HIDE_DIALOG_AND_TOUCH_ICON").single().getBooleanExtra("EXTRA_TAKE_SCREEN_SHOT", false))
        act("Actions")
        assertEquals(1, sent("SHOW_ACTION_PANEL").size)
    }

    @Test
    fun globalActionsAskForTheAccessibilityServiceOrRunThroughIt() {
        // With no accessibility service connected, a global action shows a dialog whose positive
        // button opens accessibility settings.
        act("Recent_Task")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity().action)

        // Home without the accessibility service: the panel is hidden, then the home screen opens.
        touchService = Robolectric.buildService(TouchIconService::class.java).create()
        // Runs the work the service posted while being created, before the action is sent.
        idle()
        act("Home_Button")
        // Advances 100 ms so the home launch that follows hiding the panel has run.
        idle(100)
        assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME))

        // Marks BackKeyService as an enabled accessibility service of this package in secure
        // settings.
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(
            resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            context.packageName + "/" + BackKeyService::class.java.canonicalName
        )
        val backKey = Robolectric.buildService(BackKeyService::class.java).create().get()
        // onServiceConnected is protected, so it is called through reflection. After it runs, the
        // following global actions go through this service.
        BackKeyService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(backKey)
        act("Recent_Task")
        act("Home_Button")
        idle(100)
        // The panel takes the screenshot request and hands it to the icon's screenshot path.
        act("Take_Screenshot")
        // The screenshot runs through the panel and the icon's path with delays, so 700 ms of
        // looper time pass before the check.
        idle(700)
        // The shadow records global actions in order: exactly these three, one per action sent
        // after the service connected.
        assertEquals(
            listOf(AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_HOME, AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT),
            shadowOf(backKey).globalActionsPerformed
        )
    }

    @Test
    fun ringerModeCyclesSilentVibrateNormalOnceDoNotDisturbAccessIsGranted() {
        val audio = context.getSystemService(AudioManager::class.java)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        // Without Do Not Disturb access, the action opens the access settings and leaves the mode
        // unchanged.
        notifications.setNotificationPolicyAccessGranted(false)
        act("Ringer_Mode")
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, nextActivity().action)
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)

        notifications.setNotificationPolicyAccessGranted(true)
        // Three presses from normal, reading the mode after each one.
        val modes = (1..3).map { act("Ringer_Mode"); audio.ringerMode }
        assertEquals(
            listOf(AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL),
            modes
        )
    }

    @Test
    fun brightnessStepsThroughFourLevelsFromTheStoredState() {
        writeSettings(AppOpsManager.MODE_ALLOWED)
        // Each press writes the system brightness and shows a toast, and both are captured per
        // press.
        val steps = (1..4).map {
            act("Brightness")
            Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS) to ShadowToast.getTextOfLatestToast()
        }
        // The stored state starts at 2.
        assertEquals(
            listOf(
                70 to context.getString(R.string.brightness_set_to_low),
                125 to context.getString(R.string.brightness_set_to_medium),
                255 to context.getString(R.string.brightness_set_to_height),
                1 to context.getString(R.string.brightness_set_to_auto)
            ),
            steps
        )
    }
}
