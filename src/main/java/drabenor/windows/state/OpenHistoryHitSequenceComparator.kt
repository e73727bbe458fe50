/*
 * Sorts history hits, as PalMessage values, by ascending sequence; the cast fails on any other
 * type.
 */
package drabenor.windows.state

import drabenor.windows.model.PalMessage

class OpenHistoryHitSequenceComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as PalMessage).sequence, (b as PalMessage).sequence)
}
