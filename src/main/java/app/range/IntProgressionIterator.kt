/*
 * Iterates an integer progression from `first` toward `end` by `step`, stopping once a returned
 * value equals `end`. A progression that is empty at construction starts with `hasNext` false.
 */
package app.range

class IntProgressionIterator(first: Int, last: Int, private val step: Int) : IntIterator() {
    private val end: Int = last
    private var hasNext = if (step > 0) first <= end else first >= end
    private var next: Int = if (hasNext) first else end

    override fun hasNext(): Boolean {
        return hasNext
    }

    override fun nextInt(): Int {
        val value = next
        // Reaching `end` returns it once and then ends; a further call throws.
        if (value == end) {
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        } else {
            next += step
        }
        return value
    }
}
