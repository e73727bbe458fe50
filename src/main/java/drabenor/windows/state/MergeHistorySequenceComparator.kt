/*
 * Orders messages by ascending sequence, treating equal sequences as ties.
 */
package drabenor.windows.state

import drabenor.windows.model.PalMessage

internal class MergeHistorySequenceComparator : Comparator<PalMessage> {
    override fun compare(a: PalMessage, b: PalMessage): Int = compareValues(a.sequence, b.sequence)
}
