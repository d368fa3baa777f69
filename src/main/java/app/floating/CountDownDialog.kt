/*
 * Shows a centered, touch-through overlay that counts down from startCount to 1, one animated
 * number per step, and lets a coroutine caller wait until the count finishes. The constructor
 * inflates the view, shows the starting number and adds the window at once. countDown then runs
 * playStep once per number inside the given scope, and each step suspends until its animation
 * ends. dismiss removes the window and is expected after countDown returns.
 */
package app.floating

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import app.util.AppPreferences
import com.sollazo.assistivetouch.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class CountDownDialog(val context: Context,
                      val windowManager: WindowManager,
                      appSettings: AppPreferences,
                      private val startCount: Int,
                      private val scope: CoroutineScope) : OverlayWindowBase() {

    private var rootLayout: FrameLayout? = null

    private val countText: TextView

    init {
        // FLAG_NOT_TOUCHABLE lets touches pass to whatever lies beneath, so the countdown never
        // blocks the screen.
        layoutParams.flags = layoutParams.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        layoutParams.gravity = Gravity.CENTER
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

        rootLayout = LayoutInflater.from(context).inflate(R.layout.down_time_dialog_layout, null) as FrameLayout

        countText = rootLayout?.findViewById(R.id.txtCountDownTime) as TextView
        countText.text = startCount.toString()

        windowManager.addView(rootLayout, layoutParams)
    }

    /**
     * Suspends until one pass of the shared animators ends, about 1000 ms in all: a 200 ms delay,
     * then 800 ms of growing from 1x to 3x while fading out. The number is written only when the
     * set starts, so it changes after the delay, while the text is back at full size and opacity.
     */
    private suspend fun playStep(
        scaleX: ObjectAnimator,
        scaleY: ObjectAnimator,
        fade: ObjectAnimator,
        number: Int) {
        suspendCancellableCoroutine<Unit> { cont ->
            val set = AnimatorSet()
            set.interpolator = AccelerateDecelerateInterpolator()
            set.duration = 800
            set.startDelay = 200
            set.playTogether(scaleX, scaleY, fade)
            set.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    countText.text = number.toString()
                }

                override fun onAnimationEnd(animation: Animator) {}
                override fun onAnimationCancel(p0: Animator) {}
                override fun onAnimationRepeat(p0: Animator) {}
            })
            // Kept as a second listener so the text update and the resume stay separate; resuming
            // on end is what lets countDown's loop move to the next number.
            set.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    cont.resume(Unit)
                }

                override fun onAnimationStart(p0: Animator) {}
                override fun onAnimationCancel(p0: Animator) {}
                override fun onAnimationRepeat(p0: Animator) {}
            })
            set.start()
        }
    }

    suspend fun countDown() {
        suspendCancellableCoroutine<Unit> { cont ->
            val scaleX = ObjectAnimator.ofFloat(countText, View.SCALE_X, 1f, 3f)
            val scaleY = ObjectAnimator.ofFloat(countText, View.SCALE_Y, 1f, 3f)
            val fade = ObjectAnimator.ofFloat(countText, View.ALPHA, 1f, 0f)

            scope.launch {
                // With startCount 3 the steps show 3, 2 and 1, about three seconds in all; a value
                // below 1 skips the loop and resumes at once.
                var x = startCount
                while (x >= 1) {
                    playStep(scaleX, scaleY, fade, x--)
                }
                cont.resume(Unit)
            }
        }
    }

    fun dismiss() {
        // rootLayout is cleared after removal, so a second call does nothing.
        if (rootLayout != null) {
            windowManager.removeView(rootLayout)
            rootLayout = null
        }
    }
}
