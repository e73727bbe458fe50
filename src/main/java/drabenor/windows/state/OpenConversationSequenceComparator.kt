/*
 * Orders PalMessage values by ascending sequence; any value of another type throws
 * ClassCastException at the cast.
 */
package drabenor.windows.state

import drabenor.windows.model.PalMessage

class OpenConversationSequenceComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (a as PalMessage).sequence,
        (b as PalMessage).sequence,
    )
}
