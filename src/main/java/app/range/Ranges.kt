/*
 * Provides range helpers: clamping a value into bounds, and building descending or half-open
 * progressions from an `Int` receiver.
 */
package app.range

fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    // An inverted range has no valid result, so it is rejected.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    return if (this < minimumValue) minimumValue else if (this > maximumValue) maximumValue else this
}

fun Int.downTo(to: Int): IntProgression {
    return IntProgression.Companion.fromClosedRange(this, to, -1)
}

infix fun Int.until(to: Int): IntRange {
    // `to - 1` would overflow at `MIN_VALUE`, so that case yields `EMPTY`; otherwise `3 until 7`
    // gives 3..6.
    return if (to <= Integer.MIN_VALUE) IntRange.EMPTY else IntRange(this, to - 1)
}

fun Int.coerceAtLeast(minimumValue: Int): Int {
    return if (this < minimumValue) minimumValue else this
}

fun Long.coerceAtLeast(minimumValue: Long): Long {
    return if (this < minimumValue) minimumValue else this
}

fun Int.coerceAtMost(maximumValue: Int): Int {
    return if (this > maximumValue) maximumValue else this
}

fun Long.coerceAtMost(maximumValue: Long): Long {
    return if (this > maximumValue) maximumValue else this
}
