/*
 * Orders conversations by pinned in descending order, since b is compared against a.
 */
package drabenor.windows.state

import drabenor.windows.model.PalConversation

internal class ReplaceConversationPinnedComparator : Comparator<PalConversation> {
    override fun compare(a: PalConversation, b: PalConversation): Int {
        return compareValues(b.pinned, a.pinned)
    }
}
