/*
 * Robolectric tests cover the panel that TouchIconService opens from its floating icon. The first
 * test taps the icon window and checks where the panel is placed and which labels its slots show.
 * It then checks what app, folder, empty-slot, back-key and outside-touch actions do. The second
 * test drives icon visibility with the hide broadcast. Slots are reached through nested
 * RecyclerViews: the main panel's first child is a list of pages, and each page is a grid.
 * TestSupport.freshState resets stored state before each test, and each test must create the
 * service that tearDown destroys.
 */
package touchpanel

import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.databinding.TouchPanelBinding
import app.panel.ActionDatabase
import app.panel2.TestSupport
import app.panel2.TestSupport.iconWindow
import app.panel2.TestSupport.idle
import app.panel2.TestSupport.panelWindow
import app.panel2.TestSupport.waitFor
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.activity.SettingsActivity
import com.sollazo.assistivetouch.service.TouchIconService
import com.sollazo.assistivetouch.taskcustompanel.panel.PanelAndIconSettingsActivity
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

@RunWith(RobolectricTestRunner::class)
class TouchPanelTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Every test must assign this, or tearDown throws because the lateinit property is still
     * uninitialised.
     */
    private lateinit var controller: ServiceController<TouchIconService>

    @Before
    fun setUp() {
        TestSupport.freshState(context)
    }

    @After
    fun tearDown() {
        controller.destroy()
    }

    /**
     * Only positions that have been laid out have a view holder; !! fails for any other position.
     */
    private fun slot(grid: RecyclerView, position: Int): View =
        grid.findViewHolderForAdapterPosition(position)!!.itemView

    private fun label(grid: RecyclerView, position: Int) =
        slot(grid, position).findViewById<TextView>(R.id.txtAppName).text.toString()

    /**
     * The main panel's first child is the pager of pages, and each page's item view is itself the
     * slot grid.
     */
    private fun page(binding: TouchPanelBinding, position: Int): RecyclerView {
        val pages = binding.mainPanel.getChildAt(0) as RecyclerView
        return pages.findViewHolderForAdapterPosition(position)!!.itemView as RecyclerView
    }

    /**
     * A down at (5, 5), then an up 50 ms later, counts as a short tap rather than a drag. The 500
     * ms idle lets the panel finish opening.
     */
    private fun tapIcon(icon: View) {
        val down = SystemClock.uptimeMillis()
        for ((at, action) in listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(down, down + at, action, 5f, 5f, 0)
            icon.dispatchTouchEvent(event)
            event.recycle()
        }
        idle(500)
    }

    @Test
    fun panelOpensBesideTheIconRunsItsSlotsAndClosesOnBackOrOutsideTouch() {
        // An app in the first slot of the main page, besides the seeded actions
        ActionDatabase(context).apply {
            openWritableDatabase()
            insertAction(ContentValues().apply {
                put("appType", 2)
                put("appName", "Settings app")
                put("packageName", context.packageName)
                put("activityName", SettingsActivity::class.java.name)
                put("positionOnPanel", 0)
                put("panelNumber", 0)
            })
            close()
        }
        controller = Robolectric.buildService(TouchIconService::class.java).create()
        val icon = iconWindow(context)
        val panel = panelWindow(context)
        val binding = TouchPanelBinding.bind(panel)

        tapIcon(icon)
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(View.GONE, icon.visibility)
        // The icon rests at the right edge, so the panel opens to its left.
        val iconParams = icon.layoutParams as WindowManager.LayoutParams
        // Panel x is the shorter screen side minus the panel size minus the icon width; for
        // example, 320 - 200 - 50 = 70.
        val panelSize = context.resources.getDimensionPixelSize(R.dimen.touch_panel_size)
        val screen = minOf(context.resources.displayMetrics.widthPixels, context.resources.displayMetrics.heightPixels)
        assertEquals(screen - panelSize - iconParams.width, (panel.layoutParams as WindowManager.LayoutParams).x)

        // The main panel has three pages.
        assertEquals(3, binding.mainPanel.adapter!!.itemCount)
        // Slot labels load asynchronously, so the test waits for a seeded one before reading them.
        waitFor { label(page(binding, 0), 1) == "Actions" }
        assertEquals(
            listOf("Settings app", "Actions", "WiFi", "App Drawer", "Flashlight", "Home"),
            listOf(0, 1, 3, 4, 5, 7).map { label(page(binding, 0), it) }
        )

        // An app slot launches the app and closes the panel.
        slot(page(binding, 0), 0).performClick()
        idle()
        // The app slot starts SettingsActivity by its stored class name.
        assertEquals(SettingsActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
        assertEquals(View.GONE, panel.visibility)
        assertEquals(View.VISIBLE, icon.visibility)

        // The Actions slot opens the folder; its back arrow returns to the main page.
        tapIcon(icon)
        slot(page(binding, 0), 1).performClick()
        idle(100)
        assertEquals(View.VISIBLE, binding.actionPanel.visibility)
        assertEquals(View.GONE, binding.mainPanel.visibility)
        // Folder slots are read at odd positions; slot 4 is the back arrow clicked next.
        assertEquals(listOf("Home", "Lock Screen", "Phone Settings", "Auto Rotate"), listOf(1, 3, 5, 7).map { label(binding.actionPanel, it) })
        slot(binding.actionPanel, 4).performClick()
        idle(100)
        assertEquals(View.VISIBLE, binding.mainPanel.visibility)
        assertEquals(View.GONE, binding.actionPanel.visibility)

        // An empty slot opens the customisation screen.
        slot(page(binding, 0), 2).performClick()
        idle()
        val customise = shadowOf(context).nextStartedActivity
        assertEquals(PanelAndIconSettingsActivity::class.java.name, customise.component!!.className)
        // The extra tells the customisation screen that the service started it.
        assertTrue(customise.getBooleanExtra("EXTRA_START_FROM_SERVICE", false))
        assertEquals(View.GONE, panel.visibility)

        // BACK and a touch outside close the panel and bring the icon back.
        tapIcon(icon)
        // BACK reaches the panel's root view as a key event.
        panel.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(View.GONE, panel.visibility)
        assertEquals(View.VISIBLE, icon.visibility)
        tapIcon(icon)
        // An ACTION_OUTSIDE event stands for a touch outside the panel window.
        val outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0)
        panel.dispatchTouchEvent(outside)
        assertEquals(View.GONE, panel.visibility)
        assertEquals(View.VISIBLE, icon.visibility)
    }

    @Test
    fun aRecordingStartKeepsTheIconHiddenWhenItIsToBeHiddenWhileRecording() {
        controller = Robolectric.buildService(TouchIconService::class.java).create()
        val icon = iconWindow(context)
        // The icon is hidden first, so the test can tell whether each broadcast changes it.
        controller.get().hideIcon()

        // "Hide the icon while recording" is on by default.
        context.sendBroadcast(Intent(TouchPanel.ACTION_HIDE_DIALOG_AND_TOUCH_ICON).putExtra(TouchPanel.EXTRA_TAKE_SCREEN_SHOT, true))
        idle()
        // A start broadcast leaves the already hidden icon hidden.
        assertEquals(View.GONE, icon.visibility)

        // Stopping the recording brings it back.
        context.sendBroadcast(Intent(TouchPanel.ACTION_HIDE_DIALOG_AND_TOUCH_ICON).putExtra(TouchPanel.EXTRA_TAKE_SCREEN_SHOT, false))
        idle()
        assertEquals(View.VISIBLE, icon.visibility)
    }
}
