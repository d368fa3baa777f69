/*
 * Keeps a floating touch icon on screen as an overlay window and ties its life to the service
 * lifecycle. On create it caches gesture actions and the saved position from settings, adds the
 * icon view to the window manager and shows the panel next to it. On destroy it removes all of
 * that again. Each touch goes both to a gesture detector, which maps taps, long presses and swipes
 * to stored action strings for doAction, and to a drag listener that moves the window and snaps it
 * to a side edge on release. Notification id 1235 holds either the running or the hidden
 * notification.
 */
package com.sollazo.assistivetouch.service

import android.accessibilityservice.AccessibilityService
import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.DisplayMetrics
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.getSystemService
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.activity.SettingsActivity
import app.databinding.MoveViewBinding
import app.panel2.ActionDispatcher
import app.util.AppPreferences
import app.util.getDefaultDisplay
import app.util.isOreoOrLater
import app.util.isPieOrLater
import app.util.sendBroadcastAction
import screenshot.ScreenshotTaker
import com.sollazo.assistivetouch.taskscreenrecorder.activity.ScreenRecordSupportActivity
import com.sollazo.assistivetouch.taskscreenrecorder.service.ScreenRecorderService
import touchpanel.TouchPanel
import app.log.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import kotlin.math.hypot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Other code reaches the live service through instance, which initializeIcon sets and teardown
 * clears; binding and layoutParams exist only after initializeIcon, so most public methods must
 * not be called before it.
 */
class TouchIconService : LifecycleService() {

    private val settings by lazy { AppPreferences.getInstance(this) }
    private val windowManager by lazy { getSystemService<WindowManager>()!! }
    private val gestureDetector by lazy { GestureDetector(this, PanelGestureListener()) }
    /**
     * Built on first access with a themed context and the service's lifecycleScope, so the panel's
     * coroutines end with the service.
     */
    val panel by lazy { TouchPanel(this, ContextThemeWrapper(this, R.style.AppTheme), settings, lifecycleScope) }
    private val panelSize by lazy { resources.getDimensionPixelSize(R.dimen.touch_panel_size) }
    /**
     * Integer division, so an odd panel size rounds down by half a pixel.
     */
    private val panelHalfSize by lazy { panelSize / 2 }
    private val accelerateInterpolator = AccelerateInterpolator()
    /**
     * All zeros until initializeIcon fills it with getRealMetrics, and not refreshed afterwards.
     */
    private val displayMetrics = DisplayMetrics()

    private lateinit var binding: MoveViewBinding
    private lateinit var layoutParams: WindowManager.LayoutParams
    private val vibrator by lazy { getSystemService<Vibrator>()!! }

    /**
     * Cached copies of the settings; a changed setting takes effect only after the matching
     * refresh method copies it in.
     */
    private var doubleTapAction: String? = null
    private var longPressAction: String? = null
    private var singleTapAction: String? = null
    private var swipeLeftAction: String? = null
    private var swipeRightAction: String? = null
    private var swipeUpAction: String? = null
    private var swipeDownAction: String? = null
    private var hapticFeedback = false

    private val dp2px by lazy { resources.getDimensionPixelSize(R.dimen.dimen_2dp) }
    /**
     * Places the panel one icon width in from the side the icon is on. Example: screenWidth 1080,
     * panelSize 600, icon 150 wide in the right half gives 1080 - 600 - 150 = 330, so the panel's
     * right edge is at 930.
     */
    private val panelX: Int
        get() = if (layoutParams.x < screenWidth / 2) layoutParams.width
        else (screenWidth - panelSize) - layoutParams.width

    /**
     * Centres the panel vertically on the icon. Example: icon y 800 and height 150, half panel
     * 300, gives 800 + 75 - 300 = 575.
     */
    private val panelY: Int
        get() = layoutParams.y + layoutParams.height / 2 - panelHalfSize

    /**
     * displayMetrics is read once in initializeIcon, in whichever orientation the service started.
     * In portrait this returns the longer side, and snapToEdge uses it as the vertical bound for y.
     */
    private val screenHeight: Int
        get() = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            minOf(displayMetrics.widthPixels, displayMetrics.heightPixels) else maxOf(displayMetrics.widthPixels, displayMetrics.heightPixels)

    /**
     * In portrait this returns the shorter side, and it serves as the horizontal extent for x in
     * snapToEdge and panelX.
     */
    private val screenWidth: Int
        get() = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            maxOf(displayMetrics.widthPixels, displayMetrics.heightPixels) else minOf(displayMetrics.widthPixels, displayMetrics.heightPixels)

    /**
     * Fired by the PendingIntent of the hidden notification. It restores the icon and, when
     * notifications are on, puts the running notification back under the same id.
     */
    private val showMoveButtonReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                if (intent.action == "ACTION_SHOW_MOVE_BUTTON") {
                    showIcon()
                    if (settings.showNotification) {
                        showRunningNotification()
                    }
                }
            }
        }
    }

    /**
     * Haptic feedback runs for every call, even when the action is null. Record_Screen only hides
     * the icon and then still falls through to the dispatcher, while the other three cases handled
     * here return early.
     */
    fun doAction(action: String?) {
        if (hapticFeedback) vibrate()

        when (action) {
            "com.example.assistivetouch.Record_Screen" -> {
                if (settings.hideTouchIconWhileRecording) hideIcon()
            }
            "com.example.assistivetouch.Take_Screenshot" -> {
                // Runs in lifecycleScope so the delays do not block the main thread; the 100 ms
                // pause gives the hide time to take effect before the system screenshot.
                lifecycleScope.launch {
                    hideIcon()
                    if (isPieOrLater()) {
                        delay(100)
                        ActionDispatcher.performGlobalAction(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT)
                        delay(500)
                        showIcon()
                    } else {
                        // Below Pie the icon is not shown again in this branch; it stays hidden
                        // until something calls showIcon.
                        if (ScreenRecorderService.isRecording()) {
                            ScreenshotTaker(this@TouchIconService).startCommand(null)
                        } else {
                            val i = Intent(this@TouchIconService, ScreenRecordSupportActivity::class.java)
                                .putExtra("EXTRA_KEY_TAKE_ACTION", 2)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(i)
                        }
                    }
                }
                return
            }
            "com.example.assistivetouch.Hide_Touch_Icon" -> {
                // The notification's broadcast is the way to bring the hidden icon back.
                hideIcon()
                showHiddenNotification()
                return
            }
            "com.example.assistivetouch.Open_Panel" -> {
                // Puts the panel next to the icon's current window position, then hides the icon
                // so only the panel remains.
                panel.updatePosition(panelX, panelY)
                hideIcon()
                return
            }
        }

        ActionDispatcher.performAction(action)
    }

    /**
     * Fades the icon to the configured transparency after a 2 second delay
     */
    private fun fadeIcon() {
        binding.btnMoveView.animate().apply {
            cancel()
            // touchTransparent is a percentage, so 30 gives an alpha of 0.7.
            alpha(1f - (settings.touchTransparent * .01f))
            this.duration = 1000
            this.startDelay = 2000
            interpolator = AccelerateInterpolator()
        }
    }

    private fun showHiddenNotification() {
        val intent = Intent("ACTION_SHOW_MOVE_BUTTON")
        // Request code 33437 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each call.
        val pIntent = PendingIntent.getBroadcast(this, 33437, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val channelId = getString(R.string.notification_channel_floating_icon)
        val mBuilder = NotificationCompat.Builder(this, channelId)
            .setContentTitle(getString(R.string.assistive_hidden))
            .setContentText(getString(R.string.click_to_show))
            .setSmallIcon(R.drawable.ic_fiber_manual_record_white_24dp)
            .setContentIntent(pIntent)

        if (isOreoOrLater()) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The id doubles as the user-visible name; creating a channel again with an existing
            // id does not change its importance.
            val channel = NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW)
            notificationManager.createNotificationChannel(channel)
        }

        val notification = mBuilder.build()
        // Tapping dismisses it, but clear-all does not remove it.
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL or Notification.FLAG_NO_CLEAR

        // With notifications on, this replaces the running foreground notification under the
        // shared id 1235; otherwise it is posted plainly, and showIcon cancels it.
        if (settings.showNotification) {
            startForeground(1235, notification)
        } else {
            val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.notify(1235, notification)
        }
    }

    private fun showRunningNotification() {
        val intent = Intent(this, SettingsActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)

        val pIntent = PendingIntent.getActivity(this, 33447, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val channelId = getString(R.string.notification_channel_floating_icon)
        val mBuilder = NotificationCompat.Builder(this, channelId)
            .setContentTitle(getString(R.string.assistive_is_running))
            .setContentText(getString(R.string.click_to_configure))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSmallIcon(R.drawable.ic_fiber_manual_record_white_24dp)
            .setContentIntent(pIntent)

        if (isOreoOrLater()) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW)
            notificationManager.createNotificationChannel(channel)
        }
        // Same id 1235 as the hidden notification, so the two replace each other instead of
        // stacking.
        startForeground(1235, mBuilder.build())
    }

    private inner class PanelGestureListener : GestureListener() {
        override fun onSwipe(direction: Direction): Boolean {
            // Swipes trigger actions only while the position is locked; unlocked, the same
            // movement drags the icon in IconTouchListener.
            if (settings.lockPositionTouchIcon) {
                // Matches by enum name; a direction outside these four does nothing.
                when (direction.name) {
                    Direction.left.name -> doAction(swipeLeftAction)
                    Direction.right.name -> doAction(swipeRightAction)
                    Direction.up.name -> doAction(swipeUpAction)
                    Direction.down.name -> doAction(swipeDownAction)
                }
            }
            return super.onSwipe(direction)
        }

        override fun onDoubleTap(e: MotionEvent?): Boolean {
            doAction(doubleTapAction)
            return true
        }

        /**
         * Each new touch makes the icon fully opaque at once and cancels any pending fade;
         * snapToEdge fades it again after release.
         */
        override fun onDown(e: MotionEvent?): Boolean {
            binding.btnMoveView.animate().apply {
                cancel()
                alpha(1f)
                duration = 0
                startDelay = 0
            }
            return true
        }

        override fun onLongPress(e: MotionEvent?) {
            doAction(longPressAction)
        }

        /**
         * Fires only once the double-tap timeout has passed, so a double tap never also runs the
         * single-tap action.
         */
        override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
            doAction(singleTapAction)
            return true
        }
    }

    /**
     * Animates the icon to the nearest side edge, unless it was dropped at the top or bottom
     */
    private fun snapToEdge(x: Int, y: Int) {
        val height = screenHeight
        // A drop at or above the top, or within two icon heights of the bottom, keeps the spot
        // where it was dropped. Example: height 2340 and icon 150 keeps any y of 2040 or more.
        if (y <= 0 || y >= (height - layoutParams.height * 2)) {
            windowManager.updateViewLayout(binding.root, layoutParams)
            savePosition()

            fadeIcon()
            return
        }

        val width = screenWidth
        // Target is dp2px in from the nearer side. Example: width 1080, icon 150, x 700 is past
        // 540, so the target is 1080 - 150 - dp2px.
        layoutParams.x = if (x < width / 2)
            dp2px else width - layoutParams.width - dp2px

        // layoutParams.x is immediately overwritten frame by frame from the dropped x toward the
        // target, so the window slides there over 200 ms.
        ValueAnimator.ofInt(x, layoutParams.x).apply {
            duration = 200
            interpolator = accelerateInterpolator
            addUpdateListener {
                layoutParams.x = it.animatedValue as Int
                windowManager.updateViewLayout(binding.root, layoutParams)
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }

                // Position is saved and the fade starts only once the slide finishes, so the
                // stored x is the edge position.
                override fun onAnimationEnd(animator: Animator) {
                    savePosition()
                    fadeIcon()
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                }

            })
            start()
        }
    }

    private inner class IconTouchListener : View.OnTouchListener {

        /**
         * Platform distance a finger may wander before a touch counts as a drag.
         */
        private val touchSlop = ViewConfiguration.get(this@TouchIconService).scaledTouchSlop

        private var startIconX: Int = 0
        private var startIconY: Int = 0
        private var touchDownRawX: Float = 0f
        private var touchDownRawY: Float = 0f

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            if (view == null || event == null) return false

            // Every event reaches the gesture detector first, so taps, long presses and swipes are
            // recognised whether or not the window is being dragged.
            gestureDetector.onTouchEvent(event)

            when (event.actionMasked) {
                // Records where the window and the finger started; moves are measured from these,
                // not from the previous event.
                MotionEvent.ACTION_DOWN -> {
                    startIconX = layoutParams.x
                    startIconY = layoutParams.y
                    touchDownRawX = event.rawX
                    touchDownRawY = event.rawY
                }
                MotionEvent.ACTION_MOVE -> {
                    // Locked icons swallow moves without moving, which leaves swipes to
                    // PanelGestureListener.
                    if (settings.lockPositionTouchIcon) return true

                    val dX = event.rawX - touchDownRawX
                    val dY = event.rawY - touchDownRawY

                    // Below the slop the window stays put. Past it, it follows the full offset
                    // from the down point. Example: down at rawX 500 and move to 520 with slop 16
                    // gives hypot 20 > 16, so x becomes startIconX + 20.
                    if (hypot(dX, dY) > touchSlop) {
                        layoutParams.x = (startIconX + dX).toInt()
                        layoutParams.y = (startIconY + dY).toInt()

                        windowManager.updateViewLayout(view, layoutParams)
                    }
                }
                // Cancel is treated like release, so an interrupted drag still snaps and saves.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> snapToEdge(layoutParams.x, layoutParams.y)
            }
            return true
        }
    }

    /**
     * These values become the window's starting x and y the next time initializeIcon runs.
     */
    private fun savePosition() {
        settings.apply {
            rememberPositionX = layoutParams.x
            rememberPositionY = layoutParams.y
        }
    }

    init {
        // Routes ON_CREATE to initializeIcon and ON_DESTROY to teardown, so setup and cleanup
        // follow the LifecycleService's own callbacks.
        lifecycle.addObserver(object : LifecycleObserver {

            @Suppress("unused")
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun create() {
                initializeIcon()
            }

            @Suppress("unused")
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() {
                teardown()
            }

        })
    }

    /**
     * Tolerates a service whose icon was never added: removeIconView checks the binding and the
     * unregister ignores an unregistered receiver. instance is cleared last.
     */
    private fun teardown() {
        panel.destroy()
        removeIconView()
        unregisterScreenReceiver(showMoveButtonReceiver)
        stopForeground(true)
        instance = null
    }

    @SuppressLint("InflateParams", "ClickableViewAccessibility")
    fun initializeIcon() {
        // Set first so callers can reach the service while the rest of setup runs.
        instance = this

        if (settings.showNotification) {
            showRunningNotification()
        }

        singleTapAction = settings.actionSingleTap
        doubleTapAction = settings.actionDoubleTap
        longPressAction = settings.actionLongPress
        swipeLeftAction = settings.actionSwipeLeft
        swipeRightAction = settings.actionSwipeRight
        swipeUpAction = settings.actionSwipeUp
        swipeDownAction = settings.actionSwipeDown
        hapticFeedback = settings.vibrateWhenTouch

        // Real metrics include the system bars; screenWidth and screenHeight derive their
        // orientation-aware sizes from this one reading.
        getDefaultDisplay().getRealMetrics(displayMetrics)

        registerReceiver(showMoveButtonReceiver, IntentFilter("ACTION_SHOW_MOVE_BUTTON"))

        val themedContext = ContextThemeWrapper(this, R.style.AppTheme)
        val rootView = LayoutInflater.from(themedContext).inflate(R.layout.touch_icon_layout, null, false)
        // The inflated root must be a FrameLayout, otherwise the cast throws.
        binding = MoveViewBinding.bind(rootView as FrameLayout)

        // A square window of touchIconSize pixels. The overlay type depends on the API level, and
        // NOT_FOCUSABLE leaves key input to the app underneath.
        layoutParams = WindowManager.LayoutParams(
            settings.touchIconSize,
            settings.touchIconSize,
            if (isOreoOrLater()) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            // Top-left gravity makes x and y plain offsets from the screen's top-left, which
            // snapToEdge and the drag code assume.
            gravity = Gravity.START or Gravity.TOP
            x = settings.rememberPositionX
            y = settings.rememberPositionY
        }

        windowManager.addView(binding.root, layoutParams)

        // Must follow the layoutParams assignment, since the default drawable is sized from it.
        changeFloatingIcon()
        binding.root.setOnTouchListener(IconTouchListener())
        fadeIcon()
        // The panel's first position is derived from the icon's restored position.
        panel.show(panelX, panelY)
    }

    fun restorePanelItems() {
        // Reloads panel modes 0, 1 and 2 in that order before broadcasting.
        panel.reloadPanelData(0)
        panel.reloadPanelData(1)
        panel.reloadPanelData(2)
        sendBroadcastAction()
    }

    fun resetPanelAll() {
        panel.setPanelBackground()
        panel.resetPanelItems()
        sendBroadcastAction()
    }

    fun setPanelMode(panelMode: Int) {
        panel.reloadPanelData(panelMode)
    }

    fun refreshPanelAdapters() {
        panel.refreshAdapters()
    }

    fun updatePageTransformer() {
        panel.updatePageTransformer()
    }

    /**
     * Remove floating icon from screen
     */
    private fun removeIconView() {
        // Guards teardown when initializeIcon never ran.
        if (!this::binding.isInitialized) return
        val rootView = binding.root
        // Only an attached view is removed; any failure is logged rather than thrown out of
        // teardown.
        if (ViewCompat.isAttachedToWindow(rootView)) {
            try {
                windowManager.removeViewImmediate(rootView)
            } catch (e: Exception) {
                Logger.d(e, "Error remove moveView -> ")
            }
        }
    }

    /**
     * Needs initializeIcon to have run, since binding is read here. The shared notification is
     * cancelled only when notifications are off, because otherwise id 1235 holds the running
     * notification.
     */
    fun showIcon() {
        binding.root.visibility = View.VISIBLE
        if (!settings.showNotification) {
            NotificationManagerCompat.from(this).cancel(1235)
        }
        fadeIcon()
    }

    /**
     * GONE keeps the window added but invisible, so showIcon can bring it back without re-adding
     * it.
     */
    fun hideIcon() {
        binding.root.visibility = View.GONE
    }

    /**
     * Applies the configured icon image, or the default colored icon, and its corner size
     */
    fun changeFloatingIcon() {
        // "default" selects the drawable icon; any other value is a directory expected to hold
        // floating_icon.png.
        if (settings.savePathIconImage == "default") {
            var color = settings.touchIconColor
            // A stored color of 0 means none was chosen, so the resource default is used.
            if (color == 0) {
                color = ContextCompat.getColor(this, R.color.touch_icon_color_default)
            }
            val drawable = ContextCompat.getDrawable(this, R.drawable.default_floating_icon) as GradientDrawable
            drawable.setSize(layoutParams.width, layoutParams.height)
            drawable.setColor(color)
            binding.btnMoveView.background = drawable
            binding.btnMoveView.setImageBitmap(null)
        } else {
            val imageFile = File(settings.savePathIconImage, "floating_icon.png")
            // The file is decoded on the IO dispatcher and applied back on the main thread; a
            // missing file only prints a stack trace and leaves the current icon.
            lifecycleScope.launch {
                try {
                    val bitmap = withContext(Dispatchers.IO) {
                        FileInputStream(imageFile).use { BitmapFactory.decodeStream(it) }
                    }
                    binding.btnMoveView.setImageBitmap(bitmap)
                    binding.btnMoveView.background = null
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            }
        }
        // Runs at once, without waiting for the image coroutine to finish.
        applyIconShape(settings.floatingTouchIconCornerSize)
    }

    /**
     * Applies the corner size, as a percentage of half the icon size, to the icon's shape
     */
    fun applyIconShape(cornerSize: Float) {
        binding.btnMoveView.apply {
            // Example: cornerSize 50 and touchIconSize 150 give 50 × 0.01 × 150 / 2 = 37.5 px, so
            // 100 yields a full circle. It uses the stored size, not the current window width.
            shapeAppearanceModel = shapeAppearanceModel.toBuilder()
                .setAllCornerSizes(cornerSize * 0.01f * settings.touchIconSize / 2f)
                .build()
        }
    }

    /**
     * Resizes only the window; the default drawable's size and the corner radius are set
     * separately by changeFloatingIcon and applyIconShape.
     */
    fun setIconSize(size: Int) {
        layoutParams.width = size
        layoutParams.height = size
        windowManager.updateViewLayout(binding.root, layoutParams)
    }

    fun resetIconAlpha() {
        // Unlike fadeIcon, applies the configured transparency at once with no delay.
        binding.btnMoveView.animate().apply {
            cancel()
            alpha(1f - (settings.touchTransparent * .01f))
            this.startDelay = 0
            this.duration = 0
        }
    }

    fun setPanelCorner(cornerSize: Float) {
        panel.setPanelCorner(cornerSize)
    }

    private fun unregisterScreenReceiver(receiver: BroadcastReceiver) {
        try {
            // An IllegalArgumentException here means the receiver was not registered, which
            // teardown accepts.
            unregisterReceiver(receiver)
        } catch (ignore: IllegalArgumentException) {
            //Ignore
        }
    }

    //*************** vibrate when touch ***************\\

    private fun vibrate() {
        if (isOreoOrLater()) {
            // A 40 ms pulse at amplitude 70 on the platform's 1 to 255 scale; older versions use
            // duration only.
            vibrator.vibrate(VibrationEffect.createOneShot(40, 70))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(40)
        }
    }

    /**
     * Each refresh method copies one setting into its cached field so later gestures use the new
     * value.
     */
    fun refreshHapticFeedback() {
        hapticFeedback = settings.vibrateWhenTouch
    }

    fun refreshSingleTapAction() {
        singleTapAction = settings.actionSingleTap
    }

    fun refreshDoubleTapAction() {
        doubleTapAction = settings.actionDoubleTap
    }

    fun refreshLongPressAction() {
        longPressAction = settings.actionLongPress
    }

    fun refreshSwipeLeftAction() {
        swipeLeftAction = settings.actionSwipeLeft
    }

    fun refreshSwipeRightAction() {
        swipeRightAction = settings.actionSwipeRight
    }

    fun refreshSwipeUpAction() {
        swipeUpAction = settings.actionSwipeUp
    }

    fun refreshSwipeDownAction() {
        swipeDownAction = settings.actionSwipeDown
    }

    companion object {
        /**
         * Read-only outside the class; non-null only between initializeIcon and teardown.
         */
        @SuppressLint("StaticFieldLeak")
        var instance: TouchIconService? = null
            private set
    }

}
