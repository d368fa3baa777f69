/*
 * Tests SettingsActivity and the night-mode handling in MyApplication under Robolectric. setUp
 * clears the stored preferences so each test starts from the defaults. tearDown resets
 * PurchaseHelper.purchased, a global flag that one test sets. The click helper drains the main
 * looper after each click, so posted work such as dialogs, fragments and service starts is
 * finished before the assertions run. Results are read from the application shadow's queues of
 * started and stopped services and activities, from the latest dialog or toast, and from
 * AppPreferences.
 */
package com.sollazo.assistivetouch.activity

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.isVisible
import app.admin.AdminHelper
import app.panel.AppInfo
import app.util.AppPreferences
import app.util.PurchaseHelper
import com.sollazo.assistivetouch.MyApplication
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.clearSettings
import com.sollazo.assistivetouch.panel.gesture.GestureActionFragment
import com.sollazo.assistivetouch.service.TouchIconService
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var settings: AppPreferences

    @Before
    fun setUp() {
        settings = clearSettings()
    }

    @After
    fun tearDown() {
        // purchasedHidesRemoveAds sets this flag, and resetting it here keeps later tests out of
        // the premium state.
        PurchaseHelper.purchased = false
    }

    private fun start(): SettingsActivity =
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun SettingsActivity.click(id: Int) {
        findViewById<TextView>(id).performClick()
        idle()
    }

    /**
     * The gesture picker is the fragment tagged "Gesture_Action_Dialog". A null result is how
     * tests check that it was dismissed or never opened.
     */
    private fun SettingsActivity.picker() =
        supportFragmentManager.findFragmentByTag("Gesture_Action_Dialog") as GestureActionFragment?

    @Test
    fun startAppliesNightModeAndOpensSettingsWithItsControls() {
        // The stored value is set before onCreate runs again, so starting the application applies
        // MODE_NIGHT_YES.
        settings.nightMode = 1
        (app as MyApplication).onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // The launcher intent resolves to SettingsActivity, so that screen is what the app opens
        // with.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SettingsActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, launch).setup().get()

        val ids = listOf(
            R.id.toolbar, R.id.btnSwitchEasyTouch, R.id.btnCustomPanel, R.id.btnKeepService,
            R.id.btnLockFloatingIconPosition, R.id.btnStartOnBoot, R.id.btnVibrate,
            R.id.btnNightMode, R.id.btnScreenRecorder, R.id.btnHideTouchIconWhileRecording,
            R.id.btnSingleTap, R.id.btnDoubleTap, R.id.btnLongPress, R.id.btnSwipeLeft,
            R.id.btnSwipeRight, R.id.btnSwipeUp, R.id.btnSwipeDown, R.id.btnRemoveAds,
            R.id.btnChangeLog, R.id.btnRateApp, R.id.btnShareApp, R.id.btnMoreApp,
            R.id.btnUninstall, R.id.txtVersionName
        )
        // Every listed control must be visible in the default state.
        ids.forEach { assertTrue(activity.findViewById<android.view.View>(it).isVisible) }
        // A gesture button shows its label followed by the stored action name in parentheses.
        assertEquals(activity.getString(R.string.single_tap) + " (" + settings.actionSingleTapName + ")",
            activity.text(R.id.btnSingleTap))
        // The stored night mode 1 is labelled "Dark".
        assertEquals("Dark", activity.text(R.id.btnNightMode))
        assertTrue(activity.text(R.id.txtVersionName).endsWith(" 1.0"))
        // With no service running, the icon switch starts unchecked, while keep-service starts
        // checked from the defaults.
        assertFalse(activity.findViewById<CompoundButton>(R.id.btnSwitchEasyTouch).isChecked)
        assertTrue(activity.findViewById<CompoundButton>(R.id.btnKeepService).isChecked)
    }

    @Test
    fun applyNightModeMapsStoredValues() {
        val application = app as MyApplication
        // The stored values map as 0 to NO, 1 to YES and 2 to FOLLOW_SYSTEM, and each one is
        // applied directly through applyNightMode.
        mapOf(0 to AppCompatDelegate.MODE_NIGHT_NO, 1 to AppCompatDelegate.MODE_NIGHT_YES,
            2 to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM).forEach { (stored, mode) ->
            settings.nightMode = stored
            application.applyNightMode()
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
        }
    }

    @Test
    fun iconSwitchStartsAndStopsTheServiceWithOverlayPermission() {
        // With the overlay permission granted, the first click starts TouchIconService and the
        // second click stops it.
        ShadowSettings.setCanDrawOverlays(true)
        val activity = start()
        activity.click(R.id.btnSwitchEasyTouch)
        assertEquals(TouchIconService::class.java.name,
            shadowOf(app).nextStartedService.component!!.className)

        activity.click(R.id.btnSwitchEasyTouch)
        assertEquals(TouchIconService::class.java.name,
            shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun iconSwitchAsksForOverlayPermissionAndUnchecksOnRefusal() {
        // Without the overlay permission, the switch opens the manage-overlay screen with a
        // "package:" URI for this app and starts no service. A cancelled result then leaves the
        // switch unchecked.
        ShadowSettings.setCanDrawOverlays(false)
        val activity = start()
        activity.click(R.id.btnSwitchEasyTouch)

        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        assertEquals("package:" + app.packageName, request.intent.dataString)
        assertNull(shadowOf(app).peekNextStartedService())

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertFalse(activity.findViewById<CompoundButton>(R.id.btnSwitchEasyTouch).isChecked)
    }

    @Test
    fun switchFollowsRunningServiceAndKeepServiceRestartsIt() {
        // A service created before the activity starts makes the switch come up checked. The
        // started-service queue is cleared so the restart below is the only start recorded.
        val service = Robolectric.buildService(TouchIconService::class.java).create()
        idle()
        try {
            val activity = start()
            assertTrue(activity.findViewById<CompoundButton>(R.id.btnSwitchEasyTouch).isChecked)
            shadowOf(app).clearStartedServices()

            // Turning keep-service off writes showNotification as false, and the running service
            // is stopped and then started again.
            activity.click(R.id.btnKeepService)
            assertFalse(settings.showNotification)
            assertEquals(TouchIconService::class.java.name,
                shadowOf(app).nextStoppedService.component!!.className)
            assertEquals(TouchIconService::class.java.name,
                shadowOf(app).nextStartedService.component!!.className)
        } finally {
            // Destroying the service in finally stops it from staying created for later tests,
            // even when an assertion fails.
            service.destroy()
            idle()
        }
    }

    @Test
    fun gestureButtonsStoreThePickedActionAndLabelIt() {
        val activity = start()
        // Picking an action stores its package in actionDoubleTap and its name in
        // actionDoubleTapName, relabels the button and closes the picker.
        activity.click(R.id.btnDoubleTap)
        val picker = activity.picker()!!

        picker.onAppSelected(AppInfo(appName = "Back", packageName = "com.example.assistivetouch.Back_Key"))
        idle()
        assertEquals("com.example.assistivetouch.Back_Key", settings.actionDoubleTap)
        assertEquals("Back", settings.actionDoubleTapName)
        assertEquals(activity.getString(R.string.double_tap) + " (Back)", activity.text(R.id.btnDoubleTap))
        assertNull(activity.picker())
    }

    @Test
    fun swipeGesturesNeedTheLockedIconPosition() {
        val activity = start()
        // While the icon position is unlocked, a swipe button shows a toast and opens no picker.
        // After the lock switch is turned on, the same button opens it.
        activity.click(R.id.btnSwipeUp)
        assertEquals(activity.getString(R.string.request_enable_lock_touch_icon),
            ShadowToast.getTextOfLatestToast())
        assertNull(activity.picker())

        activity.click(R.id.btnLockFloatingIconPosition)
        assertTrue(settings.lockPositionTouchIcon)
        activity.click(R.id.btnSwipeUp)
        activity.picker()!!.onAppSelected(AppInfo(appName = "Home", packageName = "com.example.assistivetouch.Home_Button"))
        idle()
        assertEquals("com.example.assistivetouch.Home_Button", settings.actionSwipeUp)
        assertEquals(activity.getString(R.string.swipe_up) + " (Home)", activity.text(R.id.btnSwipeUp))
    }

    @Test
    fun switchesWriteTheirSettings() {
        val activity = start()
        // startOnBoot reads true after one click, so it starts off. Keep-service turns off without
        // starting a service because none is running. Vibrate and hide are compared with their
        // switch state, so these checks hold whatever the defaults are.
        activity.click(R.id.btnStartOnBoot)
        activity.click(R.id.btnVibrate)
        activity.click(R.id.btnHideTouchIconWhileRecording)
        activity.click(R.id.btnKeepService)
        assertTrue(settings.startOnBoot)
        assertEquals(false, settings.showNotification)
        assertNull(shadowOf(app).peekNextStartedService())
        val vibrate = activity.findViewById<CompoundButton>(R.id.btnVibrate).isChecked
        assertEquals(vibrate, settings.vibrateWhenTouch)
        val hide = activity.findViewById<CompoundButton>(R.id.btnHideTouchIconWhileRecording).isChecked
        assertEquals(hide, settings.hideTouchIconWhileRecording)
    }

    @Test
    fun nightModeIsPickedSavedAppliedAndRecreatesTheScreen() {
        // The controller is kept because a change of night mode recreates the activity, after
        // which get() returns the new instance.
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val activity = controller.get()
        activity.click(R.id.btnNightMode)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 0 is Light. Picking it stores 0, applies MODE_NIGHT_NO, closes the dialog and
        // recreates the screen, whose button then reads "Light".
        dialog.listView.performItemClick(null, 0, 0)
        idle()

        assertEquals(0, settings.nightMode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertFalse(dialog.isShowing)
        assertTrue(controller.get() !== activity)
        assertEquals("Light", controller.get().text(R.id.btnNightMode))
    }

    @Test
    fun shareRateMoreAppsAndVersion() {
        val activity = start()
        // Share opens a chooser that wraps an ACTION_SEND intent whose text ends with this
        // package's id.
        activity.click(R.id.btnShareApp)
        val chooser = shadowOf(app).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("id=" + app.packageName))

        // Rating opens the store-scheme details page, and more-apps opens a web developer page.
        activity.click(R.id.btnRateApp)
        assertEquals("market://details?id=" + app.packageName, shadowOf(app).nextStartedActivity.dataString)

        activity.click(R.id.btnMoreApp)
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.startsWith("https://play.google.com/store/apps/dev"))

        // Without a store app, rating opens the web listing in a browser
        shadowOf(app).checkActivities(true)
        // With checkActivities on, an intent that no activity can handle cannot start. Only an
        // https browser is registered, so rating falls back to the web listing.
        val browser = ComponentName("browser", "Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        activity.click(R.id.btnRateApp)
        assertEquals("https://play.google.com/store/apps/details?id=" + app.packageName, shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun uninstallRemovesAnActiveDeviceAdminAfterConfirming() {
        val activity = start()
        activity.click(R.id.btnUninstall)
        // With no active device admin, uninstall starts straight away.
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, shadowOf(app).nextStartedActivity.action)

        val admin = AdminHelper(app)
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Once the app's admin is active, uninstall starts nothing until a dialog is confirmed.
        // Confirming removes the admin and then requests uninstall of this package.
        shadowOf(dpm).setActiveAdmin(admin.componentName)
        activity.click(R.id.btnUninstall)
        assertNull(shadowOf(app).peekNextStartedActivity())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(admin.isActive())
        val uninstall = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.action)
        assertEquals("package:" + app.packageName, uninstall.dataString)
    }

    @Test
    fun changeLogShowsInTheButtonsTextColour() {
        val activity = start()
        // The change-log dialog shows the change_log_text string in the same text colour as the
        // button that opened it.
        activity.click(R.id.btnChangeLog)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val text = dialog.findViewById<TextView>(R.id.txtChangeLog)!!
        assertEquals(activity.getString(R.string.change_log_text), text.text.toString())
        assertEquals(activity.findViewById<TextView>(R.id.btnChangeLog).currentTextColor, text.currentTextColor)
    }

    @Test
    fun notPurchasedKeepsAdsAndRemoveAdsAndBackFinishes() {
        // When not purchased, premiumVersion is false and Remove Ads stays visible after it is
        // clicked and after a gesture action is picked. Back then finishes the screen.
        val activity = start()
        assertFalse(settings.premiumVersion)
        assertTrue(activity.findViewById<TextView>(R.id.btnRemoveAds).isVisible)
        activity.click(R.id.btnRemoveAds)
        activity.click(R.id.btnSingleTap)
        activity.picker()!!.onAppSelected(AppInfo(appName = "Home", packageName = "com.example.assistivetouch.Home_Button"))
        idle()
        assertTrue(activity.findViewById<TextView>(R.id.btnRemoveAds).isVisible)

        activity.onBackPressed()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun purchasedHidesRemoveAds() {
        // The flag is set before start, so the screen reads the premium state and hides Remove
        // Ads.
        PurchaseHelper.purchased = true
        val activity = start()
        assertTrue(settings.premiumVersion)
        assertFalse(activity.findViewById<TextView>(R.id.btnRemoveAds).isVisible)
    }
}
