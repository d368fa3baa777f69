/*
 * Drives TouchIconService under Robolectric through its floating icon window. Stored settings give
 * the icon its size, place, colour, corner and fade. Drags move it, snap it to a side edge and
 * store the place, while taps, long presses and swipes run gesture actions. Each test starts from
 * TestSupport.freshState, starts the service as a foreground start, feeds synthetic MotionEvents
 * to the icon window and idles the looper. tearDown destroys the controller so the window and
 * service state do not reach the next test.
 */
package com.sollazo.assistivetouch.service

import android.app.Application
import android.app.Notification
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import app.panel2.TestSupport
import app.panel2.TestSupport.iconWindow
import app.panel2.TestSupport.idle
import app.panel2.TestSupport.panelWindow
import app.util.AppPreferences
import com.google.android.material.imageview.ShapeableImageView
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.activity.AppDrawerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class TouchIconServiceTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var settings: AppPreferences
    /**
     * Stays null until start() runs, so tearDown does nothing for a test that never starts the
     * service.
     */
    private var controller: ServiceController<TouchIconService>? = null

    @Before
    fun setUp() {
        settings = TestSupport.freshState(context)
    }

    @After
    fun tearDown() {
        controller?.destroy()
    }

    /** Starts the service as the system does for startForegroundService. */
    private fun start(): TouchIconService {
        // create alone would not call onStartCommand; startCommand(0, 1) passes flags 0 and start
        // id 1.
        controller = Robolectric.buildService(TouchIconService::class.java).create().startCommand(0, 1)
        idle()
        return controller!!.get()
    }

    private fun event(view: View, downTime: Long, at: Long, action: Int, x: Float, y: Float) {
        // Every time is an offset from one down time, so the detector sees a single gesture with
        // its real durations. recycle returns the event to the pool after dispatch.
        val event = MotionEvent.obtain(downTime, downTime + at, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    private fun tap(view: View) {
        val down = SystemClock.uptimeMillis()
        event(view, down, 0, MotionEvent.ACTION_DOWN, 5f, 5f)
        event(view, down, 50, MotionEvent.ACTION_UP, 5f, 5f)
        // Idling 500 ms lets the tap timeouts run out so the single tap is delivered.
        idle(500)
    }

    private fun drag(view: View, dx: Float, dy: Float) {
        val down = SystemClock.uptimeMillis()
        event(view, down, 0, MotionEvent.ACTION_DOWN, 10f, 10f)
        // The move comes 400 ms after the down, well past a tap, so the icon treats the gesture as
        // a drag.
        event(view, down, 400, MotionEvent.ACTION_MOVE, 10f + dx, 10f + dy)
        event(view, down, 800, MotionEvent.ACTION_UP, 10f + dx, 10f + dy)
        idle(500)
    }

    private fun swipeUp(view: View) {
        val down = SystemClock.uptimeMillis()
        event(view, down, 0, MotionEvent.ACTION_DOWN, 30f, 200f)
        event(view, down, 10, MotionEvent.ACTION_MOVE, 30f, 150f)
        event(view, down, 20, MotionEvent.ACTION_MOVE, 30f, 100f)
        // The finger moves 140 px upward in 30 ms, fast enough to count as a swipe.
        event(view, down, 30, MotionEvent.ACTION_UP, 30f, 60f)
        idle(500)
    }

    private fun params(view: View) = view.layoutParams as WindowManager.LayoutParams

    private fun title(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    private fun screen() = DisplayMetrics().also {
        context.getSystemService(WindowManager::class.java).defaultDisplay.getRealMetrics(it)
    }

    /**
     * The gap kept between a snapped icon and the screen edge.
     */
    private val inset get() = context.resources.getDimensionPixelSize(R.dimen.dimen_2dp)

    @Test
    fun startShowsTheIconWithItsStoredLookAndTheRunningNotification() {
        settings.touchIconSize = 90
        settings.rememberPositionX = 40
        settings.rememberPositionY = 200
        settings.touchIconColor = Color.RED
        settings.floatingTouchIconCornerSize = 50f
        settings.touchTransparent = 40

        val service = start()

        val icon = iconWindow(context)
        // Width and height both take touchIconSize, and x and y are the stored place unchanged.
        assertEquals(listOf(90, 90, 40, 200), params(icon).run { listOf(width, height, x, y) })
        val button = icon.findViewById<ShapeableImageView>(R.id.btnMoveView)
        assertEquals(Color.RED, (button.background as GradientDrawable).color!!.defaultColor)
        // 50 % of half the icon size
        assertEquals(22.5f, button.shapeAppearanceModel.topLeftCornerSize.getCornerSize(RectF()), 0.01f)
        // The icon fades after an idle delay that 3500 ms passes; transparency 40 leaves an alpha
        // of 1 - 0.40 = 0.6.
        idle(3500)
        assertEquals(0.6f, button.alpha, 0.01f)

        assertEquals(1235, shadowOf(service).lastForegroundNotificationId)
        assertEquals(context.getString(R.string.assistive_is_running), title(shadowOf(service).lastForegroundNotification))
        // The panel is added with the icon but stays closed.
        assertEquals(View.INVISIBLE, panelWindow(context).visibility)
    }

    @Test
    fun dragMovesTheIconSnapsItToTheNearerSideAndStoresThePlace() {
        settings.touchIconSize = 60
        settings.rememberPositionX = 2
        settings.rememberPositionY = 100
        start()
        val icon = iconWindow(context)

        drag(icon, 200f, 50f)

        // After the drag, x is 2 + 200 = 202, nearer the right, so it snaps to the short screen
        // side minus the size 60 and the inset. y is 100 + 50 = 150, kept as dropped. min() takes
        // the portrait width whatever orientation the metrics report.
        val right = minOf(screen().widthPixels, screen().heightPixels) - 60 - inset
        assertEquals(listOf(right, 150), params(icon).run { listOf(x, y) })
        assertEquals(listOf(right, 150), listOf(settings.rememberPositionX, settings.rememberPositionY))
    }

    @Test
    fun gesturesRunTheStoredActionsAndTheDefaults() {
        // A locked icon runs actions on swipes; the next test shows that an unlocked icon is
        // dragged instead.
        settings.lockPositionTouchIcon = true
        settings.actionSwipeUp = "com.example.assistivetouch.App_Drawer"
        val service = start()
        val icon = iconWindow(context)
        val panel = panelWindow(context)

        // Single tap by default opens the panel in place of the icon.
        tap(icon)
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(View.GONE, icon.visibility)
        // Back on the open panel closes it and shows the icon again.
        panel.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(View.VISIBLE, icon.visibility)

        // Long press by default hides the icon behind a notification that brings it back.
        val down = SystemClock.uptimeMillis()
        event(icon, down, 0, MotionEvent.ACTION_DOWN, 5f, 5f)
        // Holding for 1000 ms before the up passes the long-press timeout.
        idle(1000)
        event(icon, down, 1000, MotionEvent.ACTION_UP, 5f, 5f)
        assertEquals(View.GONE, icon.visibility)
        val hidden = shadowOf(service).lastForegroundNotification
        assertEquals(context.getString(R.string.assistive_hidden), title(hidden))
        // Sending the hidden notification's content intent restores the icon and the running
        // notification.
        hidden.contentIntent.send()
        idle()
        assertEquals(View.VISIBLE, icon.visibility)
        assertEquals(context.getString(R.string.assistive_is_running), title(shadowOf(service).lastForegroundNotification))

        // A swipe runs its stored action.
        swipeUp(icon)
        assertEquals(AppDrawerActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
    }

    @Test
    fun swipesOnAnUnlockedIconDragItInsteadOfRunningActions() {
        settings.actionSwipeUp = "com.example.assistivetouch.App_Drawer"
        start()

        swipeUp(iconWindow(context))

        // The unlocked icon moved with the swipe, so no activity was started.
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun snapKeepsTheLeftSideAndLeavesAnIconDroppedAtTheBottomWhereItIs() {
        settings.touchIconSize = 60
        settings.rememberPositionX = 100
        settings.rememberPositionY = 100
        start()
        val icon = iconWindow(context)

        // From x 100, a drag of -60 leaves 40, which is nearer the left, so x snaps to the inset.
        drag(icon, -60f, 0f)
        assertEquals(inset, params(icon).x)

        // The long screen side minus the size 60, the lowest y the icon can take.
        val bottom = maxOf(screen().widthPixels, screen().heightPixels) - 60
        // From y 100, adding bottom - 100 drops the icon on the bottom edge. There x stays at
        // inset + 100 rather than snapping, and that x is stored.
        drag(icon, 100f, (bottom - 100).toFloat())
        assertEquals(listOf(inset + 100, bottom), params(icon).run { listOf(x, y) })
        assertEquals(inset + 100, settings.rememberPositionX)
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land")
    fun aServiceStartedInLandscapeSnapsToTheLandscapeEdges() {
        settings.touchIconSize = 60
        settings.rememberPositionX = 2
        settings.rememberPositionY = 100
        start()
        val icon = iconWindow(context)

        // The qualifiers give a screen 470 dp wide in landscape, read here as 470 pixels, so x
        // snaps to 470 - 60 - inset rather than to the short side.
        drag(icon, 300f, 0f)

        assertEquals(470 - 60 - inset, params(icon).x)
    }
}
