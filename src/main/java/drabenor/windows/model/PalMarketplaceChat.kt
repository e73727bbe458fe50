/*
 * Ties one marketplace listing ID to its conversation and opened thread.
 */
package drabenor.windows.model

data class PalMarketplaceChat(
    val listingId: String,
    val conversation: PalConversation,
    val openedThread: PalOpenedMessageThread
)
