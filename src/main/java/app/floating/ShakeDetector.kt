package app.floating

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * A simple shake detector that can be used for shaking gestures.
 */
class ShakeDetector(): SensorEventListener {

    companion object {
        /**
         * The minimum normalized force needed for a shake (approx 2.7G).
         */
        private const val MIN_SHAKE_FORCE = 2.7f

        /**
         * The minimum number of milliseconds allowed between 2 shakes.
         * This reduces the probability of false positives.
         */
        private const val MIN_SHAKE_DELAY = 500

        /**
         * The number of milliseconds without shakes after which the shake count is reset.
         */
        private const val MIN_BREAK_DELAY = 3000

    }

    /**
     * Interface to communicate detected shakes to the application.
     */
    interface OnShakeListener {
        /**
         * A method which should be called when a shake is detected.
         */
        fun onShake(shakeCount: Int)
    }

    /** stores the last time a shake has been initiated */
    private var lastShakeTime: Long = 0

    /** stores the number of shakes since the last break */
    private var shakeCount: Int = 0

    /** used to trigger the appropriate actions when the device is shaken  */
    private var listener: OnShakeListener? = null

    fun setListener(listener: OnShakeListener) {
        this.listener = listener
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Without a listener the event is dropped before any state changes, so the count and time
        // stay as they were.
        if (listener == null)
            return

        val x = event.values[0]
        val y = event.values[1]
        val z = event.values[2]

        // calculate the normalized force - a value of 1 indicates there is no more
        // force acting on the device than gravity
        val forceX = x / SensorManager.GRAVITY_EARTH
        val forceY = y / SensorManager.GRAVITY_EARTH
        val forceZ = z / SensorManager.GRAVITY_EARTH
        val forceSquared = forceX * forceX + forceY * forceY + forceZ * forceZ
        val forceMagnitude = sqrt(forceSquared.toDouble()).toFloat()
        // The magnitude includes gravity, so a device at rest reads about 1.0. For example (0, 0,
        // 9.81) gives 1.0. Only readings above 2.7 times gravity count as a shake.
        if (forceMagnitude > MIN_SHAKE_FORCE) {
            val now = System.currentTimeMillis()

            // ignore shake events too close to each other (500ms)
            if (lastShakeTime + MIN_SHAKE_DELAY > now) {
                return
            }

            // reset the shake count after 3 seconds of no shakes
            if (lastShakeTime + MIN_BREAK_DELAY < now) {
                shakeCount = 0
            }

            lastShakeTime = now
            shakeCount++

            listener?.onShake(shakeCount)

        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

    }
}
