/*
 * Tests three screens that other parts of the app open. LockScreenAssistActivity locks only when
 * the AdminReceiver device admin is active, and otherwise requests admin rights.
 * PermissionHelperActivity requests the camera permission. ColorPickerActivity saves a colour
 * chosen for a request number. The admin state is faked through the DevicePolicyManager shadow,
 * and locking is observed through KeyguardManager. The pick helper drives the colour picker
 * through a full request, so each colour test only checks the settings it should write.
 */
package com.sollazo.assistivetouch.activity

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Looper
import android.view.View
import app.util.AppPreferences
import androidx.core.content.ContextCompat
import com.larswerkman.holocolorpicker.ColorPicker
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.clearSettings
import com.sollazo.assistivetouch.receiver.AdminReceiver
import com.sollazo.assistivetouch.service.CameraService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The screens other parts open: lock screen, camera permission, colour picker. */
@RunWith(RobolectricTestRunner::class)
class SystemActivitiesTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var settings: AppPreferences
    /**
     * These are getters, so each use fetches the service from the current application.
     */
    private val dpm get() = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val keyguard get() = app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    private val adminComponent get() = ComponentName(app, AdminReceiver::class.java)

    @Before
    fun setUp() {
        settings = clearSettings()
    }

    @Test
    fun lockScreenLocksWhenDeviceAdminIsActive() {
        // With the admin already active, setup locks the device and finishes without asking.
        shadowOf(dpm).setActiveAdmin(adminComponent)
        val activity = Robolectric.buildActivity(LockScreenAssistActivity::class.java).setup().get()
        assertTrue(keyguard.isKeyguardLocked)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lockScreenAsksForDeviceAdminAndLocksOnceGranted() {
        val activity = Robolectric.buildActivity(LockScreenAssistActivity::class.java).setup().get()
        // Without an admin, the screen asks for ACTION_ADD_DEVICE_ADMIN for AdminReceiver and does
        // not lock yet. The admin is activated before RESULT_OK arrives, so the result then locks
        // and finishes.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.action)
        assertEquals(adminComponent,
            request.intent.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
        assertFalse(keyguard.isKeyguardLocked)

        shadowOf(dpm).setActiveAdmin(adminComponent)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertTrue(keyguard.isKeyguardLocked)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lockScreenToastsWhenDeviceAdminIsRefused() {
        val activity = Robolectric.buildActivity(LockScreenAssistActivity::class.java).setup().get()
        val request = shadowOf(activity).nextStartedActivityForResult
        // A refusal shows the must_activate_admin toast, leaves the device unlocked and still
        // finishes.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.must_activate_admin), ShadowToast.getTextOfLatestToast())
        assertFalse(keyguard.isKeyguardLocked)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun permissionHelperAsksForCameraThenStartsTheFlashlight() {
        val activity = Robolectric.buildActivity(PermissionHelperActivity::class.java).setup().get()
        // Only CAMERA is requested. A granted result for request code 1 starts CameraService,
        // broadcasts the REFRESH_ALL_PANEL action and finishes.
        assertEquals(listOf(Manifest.permission.CAMERA),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(CameraService::class.java.name,
            shadowOf(app).nextStartedService.component!!.className)
        assertTrue(shadowOf(app).broadcastIntents.any {
            it.action == "com.example.assistivetouch.REFRESH_ALL_PANEL"
        })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun permissionHelperStartsNothingWhenCameraIsDenied() {
        val activity = Robolectric.buildActivity(PermissionHelperActivity::class.java).setup().get()
        // A denied result starts no service, and the screen still finishes.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(shadowOf(app).peekNextStartedService())
        assertTrue(activity.isFinishing)
    }

    /**
     * Opens the picker with the request number as EXTRA_REQUEST_PANEL_NUMBER, sets the colour and
     * clicks the button, then checks for RESULT_OK and finishing. It returns the colour the picker
     * reports, which is what the settings are compared against instead of the colour passed in.
     */
    private fun pick(request: Int, button: Int, color: Int = Color.RED): Pair<ColorPickerActivity, Int> {
        val intent = Intent(app, ColorPickerActivity::class.java)
            .putExtra("EXTRA_REQUEST_PANEL_NUMBER", request)
        val activity = Robolectric.buildActivity(ColorPickerActivity::class.java, intent).setup().get()
        val picker = activity.findViewById<ColorPicker>(R.id.colorPicker)
        picker.color = color
        val picked = picker.color
        activity.findViewById<View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        return activity to picked
    }

    @Test
    fun colorPickerSavesThePanelColour() {
        // Request 11 is the panel: the reset button is hidden, the colour goes to panelColor, and
        // savePathPanelImage becomes "default".
        val (activity, picked) = pick(11, R.id.btnChangeColor)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnResetDefault).visibility)
        assertEquals(picked, settings.panelColor)
        assertEquals("default", settings.savePathPanelImage)
    }

    @Test
    fun colorPickerSavesAndResetsTheActionIconColour() {
        // Request 12 is the action-icon colour. The reset button is visible here, and reset stores
        // 0.
        val (activity, picked) = pick(12, R.id.btnChangeColor, Color.BLUE)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnResetDefault).visibility)
        assertEquals(picked, settings.iconActionColor)

        pick(12, R.id.btnResetDefault)
        assertEquals(0, settings.iconActionColor)
    }

    @Test
    fun colorPickerSavesAndResetsTheTouchIconColour() {
        // Request 13 is the touch icon: the colour goes to touchIconColor and savePathIconImage
        // becomes "default". Reset restores the touch_icon_color_default resource colour rather
        // than 0.
        val picked = pick(13, R.id.btnChangeColor, Color.GREEN).second
        assertEquals(picked, settings.touchIconColor)
        assertEquals("default", settings.savePathIconImage)

        pick(13, R.id.btnResetDefault)
        assertEquals(ContextCompat.getColor(app, R.color.touch_icon_color_default), settings.touchIconColor)
    }
}
