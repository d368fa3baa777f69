/*
 * Shared setup for the panel tests. It resets the AppPreferences singleton and the BackKeyService
 * instance and re-points ActionDispatcher's static fields at the current test application. It also
 * offers helpers that run the paused main looper and find the windows added through the window
 * manager. freshState must run before any dispatcher action in a test, because otherwise the
 * dispatcher keeps the application and lazies of an earlier test.
 */
package app.panel2

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerImpl
import app.util.AppPreferences
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.customview.TouchPanelView
import com.sollazo.assistivetouch.service.BackKeyService
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/**
 * Shared steps of the panel tests. The settings singleton and the ActionDispatcher object outlive
 * a test's application, so each test points them at its own.
 */
object TestSupport {

    fun freshState(context: Application): AppPreferences {
        AppPreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Touching the object first runs its class initializer; fields written before that would
        // be overwritten when it ran.
        ActionDispatcher.getApp()
        setStatic(ActionDispatcher::class.java, "app", context)
        // Lazies, so the preferences and audio manager are built from this context on first use.
        setStatic(ActionDispatcher::class.java, "preferences", lazy { AppPreferences(context) })
        setStatic(ActionDispatcher::class.java, "audioManager", lazy { context.getSystemService(AudioManager::class.java) })
        clearBackKeyService()
        // The singleton was cleared above, so this builds a new instance for this context.
        return AppPreferences.getInstance(context)
    }

    fun clearBackKeyService() {
        BackKeyService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Writes a static field through sun.misc.Unsafe's static field base and offset. This stores
     * the value even where the field is final and plain reflection would refuse. The value is not
     * checked against the field's type.
     */
    private fun setStatic(type: Class<*>, name: String, value: Any) {
        val unsafeClass = Class.forName("sun.misc.Unsafe")
        val unsafe = unsafeClass.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        val field = type.getDeclaredField(name)
        val base = unsafeClass.getMethod("staticFieldBase", java.lang.reflect.Field::class.java).invoke(unsafe, field)
        val offset = unsafeClass.getMethod("staticFieldOffset", java.lang.reflect.Field::class.java).invoke(unsafe, field)
        unsafeClass.getMethod("putObject", Any::class.java, Long::class.javaPrimitiveType, Any::class.java)
            .invoke(unsafe, base, offset, value)
    }

    fun idle(ms: Long = 0) {
        // Advances the paused looper's clock by ms and runs every task due by then; 0 runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Runs the main looper until the condition holds; work on the IO dispatcher runs meanwhile. */
    fun waitFor(condition: () -> Boolean) {
        // Real-time limit of 5 s. The condition is tested before each round, so one that already
        // holds returns at once.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            // A real sleep gives background threads time to post, then 20 ms of looper time run
            // what they posted.
            Thread.sleep(10)
            idle(20)
        }
    }

    private fun windows(context: Context): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java) as WindowManagerImpl).views

    /**
     * single throws if no window, or more than one, contains the move button.
     */
    fun iconWindow(context: Context): View = windows(context).single { it.findViewById<View>(R.id.btnMoveView) != null }

    fun panelWindow(context: Context): TouchPanelView = windows(context).filterIsInstance<TouchPanelView>().single()
}
