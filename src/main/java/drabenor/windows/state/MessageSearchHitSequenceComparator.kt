/*
 * Sorts message search hits by sequence, descending, so higher sequence numbers come first.
 */
package drabenor.windows.state

import java.util.Comparator

import drabenor.windows.model.PalMessageSearchHit

class MessageSearchHitSequenceComparator : Comparator<PalMessageSearchHit> {
    override fun compare(a: PalMessageSearchHit, b: PalMessageSearchHit): Int =
        compareValues(b.sequence, a.sequence)
}
