/*
 * Runs a draggable floating overlay button that shows elapsed recording time and, on tap, expands
 * into a row of recording controls. A Timer thread counts unpaused seconds and broadcasts
 * ACTION_UPDATE_TIME, and this object's own receiver turns that into the button's text on the main
 * thread. The control buttons send recording broadcasts or take a screenshot, then collapse the
 * panel. updateVisibility switches between the collapsed square and the expanded panel, and it is
 * reached from taps, outside touches, control clicks and the system-dialog broadcast. The
 * constructor registers the receiver, restores the saved position and adds the window. dispose
 * undoes these steps and clears the shared instance.
 */
package app.floating

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import app.util.AppPreferences
import app.util.MediaFileUtils
import app.util.ViewUtils
import app.util.getDefaultDisplay
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.customview.SquareTextView
import screenshot.ScreenshotTaker
import java.util.Timer
import java.util.TimerTask

@SuppressLint("ClickableViewAccessibility", "InflateParams")
class MagicButton(val context: Context,
                  val windowManager: WindowManager,
                  val appSettings: AppPreferences) : OverlayWindowBase() {

    companion object {
        @SuppressLint("StaticFieldLeak")
        var instance: MagicButton? = null
            private set
    }

    private var rootLayout: FrameLayout? = null

    private val wrapperLayout: LinearLayout
    private val openButton: SquareTextView
    private val controlLayout: LinearLayout

    private val resumeButton: ImageView
    private val pauseButton: ImageView
    private val stopButton: ImageView
    private val paintButton: ImageView
    private val faceCamButton: ImageView
    private val screenshotButton: ImageView

    private val gestureDetector: GestureDetector
    private val displayMetrics: DisplayMetrics
    /**
     * Pixel size of the collapsed square, used for both the button and the window.
     */
    private val defaultButtonSize = context.resources.getDimensionPixelSize(R.dimen.control_magic_button_width_default)

    //Timer register
    private var timer: Timer? = null
    @Volatile
    private var elapsedSeconds: Long = -1

    //tracking recording paused or not
    @Volatile
    private var paused = false

    /**
     * This receiver runs on the main thread, so the text update happens there while the Timer
     * thread only sends broadcasts.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS == intent.action) {
                updateVisibility(View.GONE, appSettings.magicButtonOpacity)
            } else if ("ACTION_UPDATE_TIME" == intent.action) {
                // The formatter takes milliseconds, so 75 seconds become 75000.
                openButton.text = ViewUtils.formatMinutesSeconds(elapsedSeconds * 1000)
            }
        }
    }

    init {
        instance = this

        rootLayout = LayoutInflater.from(context).inflate(R.layout.magic_button_layout, null, false) as FrameLayout

        wrapperLayout = rootLayout?.findViewById(R.id.wrapperLayout) as LinearLayout
        openButton = rootLayout?.findViewById(R.id.btnOpenMagicButton) as SquareTextView
        controlLayout = rootLayout?.findViewById(R.id.magicButtonControlLayout) as LinearLayout

        resumeButton = rootLayout?.findViewById(R.id.btnResumeRecording) as ImageView
        pauseButton = rootLayout?.findViewById(R.id.btnPauseRecording) as ImageView
        stopButton = rootLayout?.findViewById(R.id.btnStopRecording) as ImageView
        paintButton = rootLayout?.findViewById(R.id.btnPaint) as ImageView
        faceCamButton = rootLayout?.findViewById(R.id.btnFaceCam) as ImageView
        screenshotButton = rootLayout?.findViewById(R.id.btnTakeScreenShot) as ImageView

        // This first call runs before addView, so updateViewLayout throws IllegalArgumentException
        // inside updateVisibility, which catches it. The sizes and alpha set here still take
        // effect when the window is added below.
        updateVisibility(View.GONE, appSettings.magicButtonOpacity)

        val onButtonClick = View.OnClickListener { v -> onButtonClick(v) }
        resumeButton.setOnClickListener(onButtonClick)
        pauseButton.setOnClickListener(onButtonClick)
        stopButton.setOnClickListener(onButtonClick)
        paintButton.setOnClickListener(onButtonClick)
        faceCamButton.setOnClickListener(onButtonClick)
        screenshotButton.setOnClickListener(onButtonClick)

        gestureDetector = GestureDetector(context, TapListener())
        rootLayout?.setOnTouchListener(object : View.OnTouchListener {
            private var initialX: Int = 0
            private var initialY: Int = 0
            private var initialTouchX: Float = 0f
            private var initialTouchY: Float = 0f
            private val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (v == null || event == null) return false

                // Every event goes to the gesture detector, even when the position is locked, so
                // taps still open the panel.
                gestureDetector.onTouchEvent(event)

                if (!appSettings.lockPositionMagicButton) {
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            initialX = layoutParams.x
                            initialY = layoutParams.y
                            initialTouchX = event.rawX
                            initialTouchY = event.rawY
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            appSettings.lastXPositionOfMagicButton = layoutParams.x
                            appSettings.lastYPositionOfMagicButton = layoutParams.y
                        }
                        // Collapses the panel on an outside touch, but only when the position is
                        // not locked, since this sits inside the lock check.
                        MotionEvent.ACTION_OUTSIDE -> {
                            updateVisibility(View.GONE, appSettings.magicButtonOpacity)
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val diffX = event.rawX - initialTouchX
                            val diffY = event.rawY - initialTouchY

                            // The move is measured from the down point, and the window stays put
                            // until it passes touch slop. With a slop of 8 px, a move of 5 px by 5
                            // px gives about 7.07 and moves nothing.
                            val dist = Math.hypot(diffX.toDouble(), diffY.toDouble()).toFloat()
                            if (dist > touchSlop) {
                                layoutParams.x = initialX + diffX.toInt()
                                layoutParams.y = initialY + diffY.toInt()
                                windowManager.updateViewLayout(v, layoutParams)
                            }
                        }
                    }
                }
                // Consuming every event keeps the full gesture stream, including the up event,
                // flowing to this listener and the detector.
                return true
            }
        })

        registerReceiver()

        layoutParams.x = appSettings.lastXPositionOfMagicButton
        layoutParams.y = appSettings.lastYPositionOfMagicButton

        displayMetrics = DisplayMetrics()
        context.getDefaultDisplay().getRealMetrics(displayMetrics)

        // -1 for both coordinates means no saved position. x is then set to the real display width
        // minus the root's width, and y to half the remaining height.
        if (layoutParams.x == -1 && layoutParams.y == -1) {
            layoutParams.x = displayMetrics.widthPixels - rootLayout?.width!!
            layoutParams.y = (displayMetrics.heightPixels - rootLayout?.height!!) / 2
        }

        windowManager.addView(rootLayout, layoutParams)
    }

    private fun onButtonClick(v: View) {
        when (v.id) {
            R.id.btnStopRecording -> context.sendBroadcast(Intent("ACTION_STOP_RECORDING"))
            R.id.btnPauseRecording -> context.sendBroadcast(Intent("ACTION_PAUSE_RECORDING"))
            R.id.btnResumeRecording -> context.sendBroadcast(Intent("ACTION_RESUME_RECORDING"))
            R.id.btnPaint -> context.sendBroadcast(Intent("ACTION_DRAW_PAINT_RECORDING"))
            R.id.btnFaceCam -> context.sendBroadcast(Intent("ACTION_FACECAM_RECORDING"))
            // Unlike the other buttons, a screenshot is taken directly rather than by broadcast.
            R.id.btnTakeScreenShot -> ScreenshotTaker(context).startCommand(null)
        }

        // Every click, known id or not, collapses the panel afterwards.
        updateVisibility(View.GONE, appSettings.magicButtonOpacity)
    }

    private fun stopTimer() {
        if (timer != null) {
            timer?.purge()
            timer?.cancel()
        }

        // Cleared so startTimer can make a fresh Timer. elapsedSeconds is not reset here.
        timer = null
    }

    private inner class TapListener : GestureDetector.SimpleOnGestureListener() {

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // The side of the screen picks the direction the controls open in. On a 1080 px wide
            // display, x = 900 is past 540, so the layout is left-to-right; x = 200 gives
            // right-to-left.
            if (layoutParams.x > displayMetrics.widthPixels / 2) {
                rootLayout?.layoutDirection = View.LAYOUT_DIRECTION_LTR
            } else {
                rootLayout?.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }

            if (controlLayout.visibility == View.GONE) {
                updateVisibility(View.VISIBLE, 100)
                // Only under this condition do pause and resume swap to match the paused flag;
                // otherwise both keep the visibility they already had.
                if (appSettings.recordingEngine >= 1 || MediaFileUtils.isNougatOrLater()) {
                    if (paused) {
                        pauseButton.visibility = View.GONE
                        resumeButton.visibility = View.VISIBLE
                    } else {
                        pauseButton.visibility = View.VISIBLE
                        resumeButton.visibility = View.GONE
                    }
                }
            } else {
                updateVisibility(View.GONE, appSettings.magicButtonOpacity)
            }

            return true
        }
    }

    /**
     * transparent is a percentage. With 100 the alpha becomes 1.0 and with 50 it becomes 0.5.
     * Expanding applies the alpha at once, while collapsing fades over 300 ms.
     */
    private fun updateVisibility(visibility: Int, transparent: Int) {
        if (rootLayout == null) return

        if (View.VISIBLE == visibility) {
            rootLayout?.setBackgroundResource(R.drawable.round_background)
        } else {
            rootLayout?.background = null
        }

        controlLayout.visibility = visibility

        try {
            if (rootLayout == null) return

            if (View.VISIBLE == visibility) {
                openButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f)

                // Expanded, both the button and the window wrap their content, so the control row
                // sets the size.
                var layoutParamsTmp = openButton.layoutParams
                layoutParamsTmp.width = ViewGroup.LayoutParams.WRAP_CONTENT
                layoutParamsTmp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                openButton.layoutParams = layoutParamsTmp

                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

                windowManager.updateViewLayout(rootLayout, layoutParams)
            } else {
                openButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7.0f)

                // Collapsed, both the button and the window shrink to the same default square.
                var layoutParamsTmp = openButton.layoutParams
                layoutParamsTmp.height = defaultButtonSize
                layoutParamsTmp.width = defaultButtonSize
                openButton.layoutParams = layoutParamsTmp

                layoutParams.height = defaultButtonSize
                layoutParams.width = defaultButtonSize

                windowManager.updateViewLayout(rootLayout, layoutParams)
            }
        } catch (ignored: Exception) {
        }

        wrapperLayout.animate().alpha(0.01f * transparent).setDuration((if (View.VISIBLE == visibility) 0 else 300).toLong()).setInterpolator(DecelerateInterpolator()).start()
    }

    fun unregister() {
        // dispose already calls this, and unregistering the same receiver twice throws
        // IllegalArgumentException.
        context.unregisterReceiver(receiver)
    }

    fun setHidden(hidden: Boolean) {
        // This only hides or shows the whole window and leaves the expanded or collapsed state as
        // it was.
        rootLayout?.visibility = if (hidden) View.GONE else View.VISIBLE
    }

    /**
     * Ticks run on a Timer thread, first at once and then every 1000 ms. Paused ticks are skipped,
     * so elapsedSeconds counts only unpaused seconds.
     */
    fun startTimer() {
        timer = Timer()
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // Skipped ticks still use up their slot, so after a pause the count resumes from
                // where it stopped.
                if (!paused) {
                    elapsedSeconds++
                    context.sendBroadcast(Intent("ACTION_UPDATE_TIME"))
                }
            }

        }, 0, 1000)
    }

    fun registerReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        intentFilter.addAction("ACTION_UPDATE_TIME")

        // The constructor calls this, so the receiver is live as soon as the button exists.
        context.registerReceiver(receiver, intentFilter)
    }

    fun dispose() {
        // The order here releases the receiver, then the timer thread, then the window. removeView
        // runs only while rootLayout is set, so a repeat call does not remove the window again.
        instance = null

        unregister()
        stopTimer()
        if (rootLayout != null) {
            windowManager.removeView(rootLayout)
            rootLayout = null
        }
    }

    /**
     * The flag is written here and read on the Timer thread, so a tick sees a change from its next
     * run.
     */
    @Synchronized
    fun setPaused(pause: Boolean) {
        paused = pause
    }
}
