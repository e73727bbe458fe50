/*
 * Collects shared chats, channels and blogger subscriptions, each list empty by default.
 */
package drabenor.windows.model

data class PalCommonSpaces(
    val chats: List<PalConversation> = emptyList(),
    val channels: List<PalConversation> = emptyList(),
    val bloggers: List<PalProfileSubscription> = emptyList()
) {
    /**
     * Recomputed on every read, e.g. 2 chats, 1 channel and 0 bloggers give 3.
     */
    val totalCount: Int get() = chats.size + channels.size + bloggers.size
}
