/*
 * Checks the app's broadcast receivers under Robolectric. A boot broadcast starts the
 * floating-icon service only when the start-on-boot setting is on, and the device-admin receiver
 * shows a toast when admin is enabled and again when it is disabled. Each test begins from cleared
 * settings, sends a broadcast, and idles the main looper so the receiver has run before the
 * assertions.
 */
package com.sollazo.assistivetouch.receiver

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import app.util.AppPreferences
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.clearSettings
import com.sollazo.assistivetouch.service.TouchIconService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var settings: AppPreferences

    @Before
    fun setUp() {
        // Cleared before each test so a startOnBoot value set by one test cannot carry into the
        // next.
        settings = clearSettings()
    }

    private fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Broadcasts are delivered on the main looper; without idling, no receiver would have run
        // when the assertions read the started services.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bootStartsTheFloatingIconWhenStartOnBootIsSet() {
        settings.startOnBoot = true
        boot()
        assertEquals(TouchIconService::class.java.name,
            shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun bootStartsNothingByDefault() {
        boot()
        // With startOnBoot left at its cleared value, the queue of started services must be empty.
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun adminReceiverToastsOnEnableAndDisable() {
        val admin = ComponentName(app, AdminReceiver::class.java)
        // The explicit component sends the intent straight to AdminReceiver; the toast text is the
        // only effect the test checks.
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.assistive_touch_activated_admin), ShadowToast.getTextOfLatestToast())

        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.assistive_touch_deactivated_admin), ShadowToast.getTextOfLatestToast())
    }
}
