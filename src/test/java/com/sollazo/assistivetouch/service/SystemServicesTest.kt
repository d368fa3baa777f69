/*
 * Tests the services the system starts or binds: the quick-settings tile that toggles the floating
 * icon, the accessibility service BackKeyService provides, the flashlight in CameraService, and
 * the path Timber errors take. Services are built with Robolectric controllers and driven by
 * calling their lifecycle methods directly. The main looper is idled between steps so that posted
 * work completes. Reflection reaches onServiceConnected and the private camera field. One test
 * swaps in a Camera shadow whose preview fails to start.
 */
package com.sollazo.assistivetouch.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import android.provider.Settings
import android.service.quicksettings.Tile
import app.util.MediaFileUtils
import com.sollazo.assistivetouch.clearSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

/** The services the system starts: quick-settings tile, accessibility service, flashlight. */
@RunWith(RobolectricTestRunner::class)
class SystemServicesTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        clearSettings()
    }

    /**
     * Runs every task queued on the main looper, where the services post their work and
     * broadcasts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun tileStartsTheFloatingIconAndShowsItOff() {
        // No icon service exists here, so onStartListening shows the tile inactive and a click
        // starts TouchIconService.
        val tile = Robolectric.buildService(AssistiveTouchFastEnable::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        tile.onClick()
        assertEquals(TouchIconService::class.java.name,
            shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun tileStopsARunningFloatingIconAndShowsItOn() {
        // A created TouchIconService makes the tile read as active. The finally block destroys it
        // so its windows and statics do not reach later tests.
        val icon = Robolectric.buildService(TouchIconService::class.java).create()
        idle()
        try {
            val tile = Robolectric.buildService(AssistiveTouchFastEnable::class.java).create().get()
            tile.onStartListening()
            assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

            tile.onClick()
            assertEquals(TouchIconService::class.java.name,
                shadowOf(app).nextStoppedService.component!!.className)
        } finally {
            icon.destroy()
            idle()
        }
    }

    @Test
    fun backKeyServiceKeepsItsInstanceOnceConnected() {
        val service = Robolectric.buildService(BackKeyService::class.java).create().get()
        // onServiceConnected is called through reflection because nothing binds the service as the
        // system would. After the call, the static instance must be this service.
        BackKeyService::class.java.getDeclaredMethod("onServiceConnected").apply {
            isAccessible = true
        }.invoke(service)
        assertSame(service, BackKeyService.getInstance())
    }

    @Test
    fun backKeyServiceIsTheDeclaredAccessibilityServiceTheAppChecksFor() {
        // single() fails if this package declares no accessibility service, or more than one.
        val found = app.packageManager.queryIntentServices(
            Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.packageName),
            PackageManager.GET_META_DATA
        ).single().serviceInfo
        assertEquals(BackKeyService::class.java.name, found.name)
        assertEquals(android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE, found.permission)
        assertTrue(found.metaData.containsKey(AccessibilityService.SERVICE_META_DATA))

        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        // The enabled-services setting lists "package/class" entries, which is the form
        // isAccessibilityServiceEnabled is checked against here.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            app.packageName + "/" + found.name)
        assertTrue(MediaFileUtils.isAccessibilityServiceEnabled(app))
    }

    /**
     * Reads the service's private camera field; null means no camera is held.
     */
    private fun torch(service: CameraService): Camera? =
        CameraService::class.java.getDeclaredField("camera").apply { isAccessible = true }
            .get(service) as Camera?

    @Test
    fun flashlightTurnsOnInTheForegroundAndOffOnASecondStart() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        // The first start command turns the torch on; a second start command, with start id 2,
        // turns it off.
        val controller = Robolectric.buildService(CameraService::class.java).create().startCommand(0, 1)
        idle()
        val service = controller.get()
        assertSame(service, CameraService.getInstance())
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val camera = torch(service)!!
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
        assertTrue(shadowOf(camera).isPreviewing)

        // The second start makes the service stop itself. Destroy then releases the camera, clears
        // the static instance and broadcasts the panel refresh.
        controller.startCommand(0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        idle()
        assertNull(CameraService.getInstance())
        assertTrue(shadowOf(camera).isReleased)
        assertTrue(shadowOf(app).broadcastIntents.any {
            it.action == "com.example.assistivetouch.REFRESH_ALL_PANEL"
        })
    }

    /** A legacy camera whose preview fails to start and that, like a device's, refuses use after release. */
    @Implements(Camera::class)
    class PreviewFailingCamera : ShadowCamera() {
        /**
         * Makes the preview start throw so the service's failure path runs.
         */
        @Implementation
        override fun startPreview(): Unit = throw RuntimeException("startPreview failed")

        @Implementation
        override fun getParameters(): Camera.Parameters {
            // Reading parameters after release throws, so the test fails if the service touches
            // the camera after releasing it.
            check(!isReleased) { "Camera is being used after Camera.release() was called" }
            return super.getParameters()
        }
    }

    @Test
    @Config(shadows = [PreviewFailingCamera::class])
    fun flashlightWhoseLegacyPreviewFailsStopsCleanly() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        val controller = Robolectric.buildService(CameraService::class.java).create().startCommand(0, 1)
        idle()
        // The test passes only if destroy completes and clears the instance even though the torch
        // never started.
        controller.destroy()
        idle()
        assertNull(CameraService.getInstance())
    }

    @Test
    fun errorsLoggedThroughTimberReachTheCrashReporter() {
        // This passes only if a planted Timber tree forwards error messages to the log under the
        // crash reporter's tag.
        Timber.e("Recorder failed")
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").any { it.msg == "Recorder failed" })
    }
}
