/*
 * Adds a tie-breaker to another conversation comparator, which decides the order unless it returns
 * zero.
 */
package drabenor.windows.state

import drabenor.windows.model.PalConversation

internal class ReplaceConversationThenByComparator(
    private val first: Comparator<PalConversation>,
) : Comparator<PalConversation> {
    override fun compare(a: PalConversation, b: PalConversation): Int {
        val previousCompare = first.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Arguments are swapped, so the newest comes first; updatedAt 200 sorts before 100.
            compareValues(b.updatedAt, a.updatedAt)
        }
    }
}
