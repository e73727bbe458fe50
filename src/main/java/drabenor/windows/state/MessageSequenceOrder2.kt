/*
 * Orders messages by ascending sequence number, so the lowest sequence comes first.
 */
package drabenor.windows.state

import drabenor.windows.model.PalMessage

class MessageSequenceOrder2 : java.util.Comparator<PalMessage> {
    override fun compare(a: PalMessage, b: PalMessage): Int {
        return compareValues(a.sequence, b.sequence)
    }
}
