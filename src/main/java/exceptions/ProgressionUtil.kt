package exceptions

/**
 * Helper method.
 * Calculates the final element of a bounded arithmetic progression by a given [step],
 * relying on the fact that the [end] value may not always be attainable.
 *
 * @param start first element of progression
 * @param end ending bound for progression
 * @param step increment, or difference of successive elements in progression
 * @return the final element of progression that is in the range from [start] to [end]
 * @throws kotlin.IllegalArgumentException if [step] is zero.
 */
internal fun getProgressionLastElement(start: Int, end: Int, step: Int): Int = when {
  // Example: start 1, end 10, step 4 gives 10 - mod(2 - 1, 4) = 9, the last term of 1, 5, 9.
  step > 0 -> when {
    start >= end -> end
    else -> end - modularDifference(end, start, step)
  }
  // Example: start 10, end 1, step -4 gives 1 + mod(2 - 1, 4) = 2, the last term of 10, 6, 2.
  step < 0 -> when {
    start <= end -> end
    else -> end + modularDifference(start, end, -step)
  }
  else -> throw kotlin.IllegalArgumentException("Step is zero.")
}

// Calculates `(x - y) mod step` defined in modular arithmetic as non-negative value `z < step` such that `(y + z) mod step = x mod step`.
private fun modularDifference(x: Int, y: Int, step: Int): Int = mod(mod(x, step) - mod(y, step), step)

// Non-negative remainder of [a] divided by [b].
private fun mod(a: Int, b: Int): Int {
  // Kotlin's % takes the dividend's sign, so -3 % 4 is -3, which becomes 1 here.
  val mod = a % b
  return if (mod < 0) mod + b else mod
}
