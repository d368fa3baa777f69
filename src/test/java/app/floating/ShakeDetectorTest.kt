/*
 * Feeds ShakeDetector accelerometer readings of a chosen force at chosen times on Robolectric's
 * clock, and records every count its listener receives. event puts the whole force on the z axis,
 * so a reading's magnitude is exactly the given g. after advances the shadow system clock between
 * readings.
 */
package app.floating

import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

// ShakeDetector reads System.currentTimeMillis(); instrumenting it puts that on the test clock.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.floating.ShakeDetector"])
class ShakeDetectorTest {

    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)

    /** A reading of the given force in g, all along one axis. */
    private fun event(g: Float) = SensorEventBuilder.newBuilder().setSensor(accelerometer)
        .setValues(floatArrayOf(0f, 0f, g * SensorManager.GRAVITY_EARTH)).build()

    private fun after(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

    private fun detector(counts: MutableList<Int>) = ShakeDetector().apply {
        setListener(object : ShakeDetector.OnShakeListener {
            override fun onShake(shakeCount: Int) {
                counts += shakeCount
            }
        })
    }

    @Test
    fun shakesNeedMoreThan27gHalfASecondApartAndTheCountResetsAfterThreeSeconds() {
        val counts = mutableListOf<Int>()
        val detector = detector(counts)
        // The clock is moved on before any reading, so the timings below start well past zero.
        after(5000)
        detector.onSensorChanged(event(1f))
        // 1 g and 2.6 g both stay under the threshold, so no count is reported.
        detector.onSensorChanged(event(2.6f))
        assertEquals(emptyList<Int>(), counts)

        detector.onSensorChanged(event(3f))
        after(300)
        detector.onSensorChanged(event(3f))
        // Of two 3 g readings 300 ms apart, only one is counted; the second falls inside the
        // half-second gap.
        assertEquals(listOf(1), counts)
        after(300)
        detector.onSensorChanged(event(3f))
        // 600 ms after the counted shake, the next reading counts as shake 2.
        assertEquals(listOf(1, 2), counts)
        after(3100)
        detector.onSensorChanged(event(3f))
        // 3100 ms without a shake passes the 3 s reset, so the count starts again at 1.
        assertEquals(listOf(1, 2, 1), counts)
    }
}
