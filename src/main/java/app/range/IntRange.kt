/*
 * Models a closed integer range with step 1. Any two empty ranges are equal regardless of bounds.
 * `EMPTY` is the canonical empty instance (1..0).
 */
package app.range

class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {
    override fun equals(other: Any?): Boolean {
        return other is IntRange && (isEmpty() && other.isEmpty() ||
                first == other.first && last == other.last)
    }

    override fun hashCode(): Int {
        // All empty ranges share hash -1, matching `equals`; for example 2..5 hashes to 31*2+5 =
        // 67.
        return if (isEmpty()) -1 else 31 * first + last
    }

    override fun isEmpty(): Boolean {
        return first > last
    }

    val endInclusive: Int?
        get() = last

    val start: Int?
        get() = first

    override fun toString(): String {
        return "$first..$last"
    }

    companion object {
        val EMPTY = IntRange(1, 0)
    }
}
