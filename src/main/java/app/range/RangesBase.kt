/*
 * Declares an empty open internal class with no members for subclassing.
 */
package app.range

internal open class RangesBase
