/*
 * Orders messages by ascending sequence, comparing the values with compareValues.
 */
package drabenor.windows.state

import drabenor.windows.model.PalMessage

internal class PalMessageSequenceComparator : Comparator<PalMessage> {
    override fun compare(a: PalMessage, b: PalMessage): Int =
        compareValues(a.sequence, b.sequence)
}
