/*
 * Shows a draggable floating button as a system overlay during screen recording, displaying the
 * elapsed time and turning gestures into recording broadcasts. Once startTimer is called, a Timer
 * thread counts seconds and sends an update broadcast each second, and the registered receiver
 * writes the time onto the button. Gestures go through GestureHandler, which maps each configured
 * action code to a broadcast, a screenshot or a pause toggle. DragTouchListener moves the window
 * and saves its position. The constructor adds the view to the window manager and publishes the
 * instance, and destroy undoes both.
 */
package app.floating

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.util.AppPreferences
import app.util.ViewUtils
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.customview.SwipeGestureDetector
import com.sollazo.assistivetouch.customview.SwipeGestureDetector.SwipeDirection
import screenshot.ScreenshotTaker
import java.util.Timer
import java.util.TimerTask
import kotlin.math.hypot

/**
 * A floating button that hovers over other applications while recording the screen. Its
 * gestures trigger the configured recording actions.
 */
@SuppressLint("InflateParams", "ClickableViewAccessibility")
class RecordingButton(
    private val context: Context,
    private val windowManager: WindowManager,
    private val appSettings: AppPreferences
) : OverlayWindowBase() {
    /** the timer used to create a counter on the overlay  */
    private var recordingTimer: Timer? = null

    /** Used as an indicator for whether or not currently paused.  */
    @Volatile
    private var paused: Boolean = false

    /** the number of seconds that have elapsed since the timer was started  */
    @Volatile
    private var elapsedSeconds: Long = -1

    /** reference to the actual Button  */
    private var magicButton: FrameLayout? = null

    /** displays the elapsed recording time  */
    private lateinit var txtCountDuration: TextView

    /** updates the elapsed time display on each timer tick  */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("ACTION_UPDATE_TIME" == intent.action) {
                // The seconds count is converted to milliseconds for the formatter, so 75 seconds
                // is passed as 75000.
                txtCountDuration.text = ViewUtils.formatMinutesSeconds(elapsedSeconds * 1000)
            }
        }
    }

    /**
     * Assigned in init once GestureHandler can be built. DragTouchListener feeds every touch event
     * to it.
     */
    private val gestureDetector: GestureDetector

    private fun stopTimer() {
        // Purges and cancels the timer thread, then drops the reference so a later startTimer
        // creates a fresh Timer.
        if (recordingTimer != null) {
            recordingTimer!!.apply {
                purge()
                cancel()
            }
        }
        recordingTimer = null
    }

    /**
     * While paused, the timer sends no updates, so the text stays empty and only the white pause
     * icon shows until resume.
     */
    private fun showPauseIcon() {
        txtCountDuration.text = null
        val icon = ContextCompat.getDrawable(context, R.drawable.ic_pause_black_24dp)!!
            .apply { setTint(Color.WHITE) }
        txtCountDuration.setCompoundDrawablesRelativeWithIntrinsicBounds(
            icon, null, null, null
        )
    }

    /**
     * Removes only the icon. The time text returns with the next timer tick.
     */
    private fun hidePauseIcon() {
        txtCountDuration.setCompoundDrawablesRelativeWithIntrinsicBounds(
            null, null, null, null
        )
    }

    /**
     * Allows hiding the magic button
     */
    fun setButtonVisible(visible: Boolean) {
        // GONE means the hidden button takes no layout space. After destroy, magicButton is null
        // and this does nothing.
        magicButton?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Each call creates a new Timer. The first run fires at once, moving elapsedSeconds from its
     * start value of -1 to 0, and then runs once per second. Ticks while paused are skipped, so
     * paused time is not counted. The task runs on the Timer's own thread, so the view is updated
     * through the broadcast rather than directly.
     */
    fun startTimer() {
        recordingTimer = Timer()
        recordingTimer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (!paused) {
                    elapsedSeconds++
                    context.sendBroadcast(Intent("ACTION_UPDATE_TIME"))
                }
            }
        }, 0, 1000)
    }

    /**
     * Called from init. destroy undoes it through unregisterReceiver.
     */
    fun registerReceiver() {
        context.registerReceiver(receiver, IntentFilter("ACTION_UPDATE_TIME"))
    }

    /**
     * Clears the singleton first, then stops time updates and the timer, and finally removes the
     * overlay view if it is still attached.
     */
    fun destroy() {
        instance = null
        unregisterReceiver()
        stopTimer()

        magicButton?.let {
            windowManager.removeView(it)
            magicButton = null
        }
    }

    /**
     * Writes the volatile flag that the timer thread reads, and swaps the icon on the time view.
     */
    @Synchronized
    fun setPaused(pause: Boolean) {
        paused = pause
        if (paused) showPauseIcon() else hidePauseIcon()
    }

    /**
     * Detects various gestures and handles them as appropriate
     */
    private inner class GestureHandler : SwipeGestureDetector() {
        override fun onSwipe(direction: SwipeDirection) =
            true.also {
                // Only horizontal swipes trigger the swipe action. Other directions are still
                // reported as consumed.
                if (direction == SwipeDirection.left
                    || direction == SwipeDirection.right
                ) {
                    handleAction(appSettings.gestureSwipe)
                }
            }

        override fun onDoubleTap(evt: MotionEvent) =
            true.also {
                handleAction(appSettings.gestureDoubleTap)
            }

        /**
         * Consuming the down event lets the rest of the gesture be reported to this handler.
         */
        override fun onDown(e: MotionEvent) = true

        override fun onLongPress(evt: MotionEvent) =
            handleAction(appSettings.gestureLongPress)

        /**
         * Confirmed single taps wait until a double tap is ruled out, so one double tap does not
         * also fire the single-tap action.
         */
        override fun onSingleTapConfirmed(e: MotionEvent) =
            true.also {
                handleAction(appSettings.gestureSingleTap)
            }

        /**
         * Maps the stored setting code: 0 toggles pause, 1 stops, 2 requests drawing and 3 takes a
         * screenshot. Any other value is ignored.
         */
        private fun handleAction(action: Int) {
            when (action) {
                0 -> toggleRecording()
                1 -> stopRecording()
                2 -> sendDrawPaintBroadcast()
                3 -> ScreenshotTaker(context).startCommand(null)
                // else do nothing
            }
        }

        private fun toggleRecording() {
            // The broadcast goes out before the local state changes. For example, a tap while
            // recording sends ACTION_PAUSE_RECORDING and then shows the pause icon.
            if (!paused) {
                context.sendBroadcast(Intent("ACTION_PAUSE_RECORDING"))
                setPaused(true)
            } else {
                context.sendBroadcast(Intent("ACTION_RESUME_RECORDING"))
                setPaused(false)
            }
        }

        private fun stopRecording() = context.sendBroadcast(Intent("ACTION_STOP_RECORDING"))

        private fun sendDrawPaintBroadcast() =
            context.sendBroadcast(Intent("ACTION_DRAW_PAINT_RECORDING"))
    }

    /**
     * Handles drag related touch events on the magic floating button
     */
    private inner class DragTouchListener : View.OnTouchListener {
        /**
         * The window position and raw pointer position are captured on ACTION_DOWN, and moves are
         * computed as offsets from them.
         */
        private var initialX: Int = 0
        private var initialY: Int = 0
        private var touchStartX: Float = 0f
        private var touchStartY: Float = 0f
        /**
         * A drag moves the window only after the finger travels farther than this many pixels, so
         * taps do not nudge it.
         */
        private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View?, event: MotionEvent?) = when {
            v != null && event != null -> {
                // Every event reaches the gesture detector first, so taps and swipes still fire
                // even when the same touch also drags the window.
                gestureDetector.onTouchEvent(event)

                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        initialX = layoutParams.x
                        initialY = layoutParams.y
                        touchStartX = event.rawX
                        touchStartY = event.rawY
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (!appSettings.lockPositionMagicButton) {
                            val dx = event.rawX - touchStartX
                            val dy = event.rawY - touchStartY
                            // For example, dx 3 and dy 4 give a distance of 5, so the window moves
                            // only if the slop is under 5. Past the slop, the full offset from the
                            // down point is applied, not just the excess.
                            if (hypot(dx, dy) > touchSlop) {
                                layoutParams.x = initialX + dx.toInt()
                                layoutParams.y = initialY + dy.toInt()
                                windowManager.updateViewLayout(v, layoutParams)
                            }
                        }
                    }
                    // The position is saved on every up or cancel, even without a drag, and init
                    // reads it back as the start position.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        appSettings.apply {
                            lastSimpleMagicButtonX = layoutParams.x
                            lastSimpleMagicButtonY = layoutParams.y
                        }
                    }
                }

                true
            }
            else -> false
        }
    }

    init {
        instance = this
        // Inflated without a parent because it becomes the root of its own overlay window.
        magicButton = LayoutInflater.from(context).inflate(R.layout.simple_magic_button, null, false) as FrameLayout
        txtCountDuration = magicButton!!.findViewById(R.id.txtCountDuration)
        txtCountDuration.setTextColor(appSettings.simpleMagicButtonTextColor)

        with(magicButton!!.findViewById<RelativeLayout>(R.id.wrapperLayout)) {
            // The cast requires the wrapper's background to be a GradientDrawable. Its fill color
            // comes from settings.
            val drawable = background as GradientDrawable
            drawable.setColor(appSettings.simpleMagicButtonBackgroundColor)

            // Set wrapper layout width and height
            var layoutWidth = context.resources
                .getDimensionPixelSize(R.dimen.magic_button_width)
            var layoutHeight = context.resources
                .getDimensionPixelSize(R.dimen.magic_button_height)
            val widthHeightOffset = ViewUtils.dpToPx(appSettings.simpleMagicButtonOffsetSize.toFloat()).toInt()

            // Inside with, this is the wrapper view's own layout params, not the overlay window's.
            val layoutParams = layoutParams
            // The configured offset is added to both sides. For example, a base of 100 by 80 px
            // with a 20 px offset gives 120 by 100.
            layoutWidth += widthHeightOffset
            layoutHeight += widthHeightOffset
            layoutParams.width = layoutWidth
            layoutParams.height = layoutHeight
            setLayoutParams(layoutParams)

            ViewUtils.setViewAlpha(this, appSettings.magicButtonOpacity)
        }

        // Built after the views so the handlers can reach txtCountDuration.
        gestureDetector = GestureDetector(context, GestureHandler())

        magicButton!!.setOnTouchListener(DragTouchListener())
        registerReceiver()

        // With top-start gravity, x and y are offsets from the top-start corner, matching the
        // values the drag listener saves.
        layoutParams.gravity = Gravity.TOP or Gravity.START
        layoutParams.x = appSettings.lastSimpleMagicButtonX
        layoutParams.y = appSettings.lastSimpleMagicButtonY
        // API 26 and later use TYPE_APPLICATION_OVERLAY. Older versions use the deprecated system
        // error type.
        layoutParams.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("deprecation")
            WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
        }
        windowManager.addView(magicButton, layoutParams)
    }

    /**
     * instance is set on construction and cleared in destroy. Only this class can assign it.
     */
    companion object {
        /** singleton  */
        @SuppressLint("StaticFieldLeak")
        var instance: RecordingButton? = null
            private set
    }

    fun unregisterReceiver() = context.unregisterReceiver(receiver)
}
