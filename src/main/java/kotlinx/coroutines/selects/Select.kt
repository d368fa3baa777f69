/*
 * Holds four Symbol marker objects, each with its own label, and one shared SeqNumber instance,
 * all created once.
 */
package kotlinx.coroutines.selects

import kotlinx.coroutines.internal.Symbol

/**
 * Internal sentinel helpers for select implementation.
 */
internal object SelectKt {
    val NOT_SELECTED: Any = Symbol("NOT_SELECTED")
    val ALREADY_SELECTED: Any = Symbol("ALREADY_SELECTED")
    val UNDECIDED: Any = Symbol("UNDECIDED")
    val RESUMED: Any = Symbol("RESUMED")
    val selectOpSequenceNumber = SeqNumber()
}
