/*
 * Orders messages by sequence in ascending order, so lower values come first.
 */
package drabenor.windows.state

import drabenor.windows.model.PalMessage

internal class SortedBySequenceComparator : Comparator<PalMessage> {
    override fun compare(a: PalMessage, b: PalMessage): Int {
        return compareValues(a.sequence, b.sequence)
    }
}
