/*
 * Wraps one share target, either an existing conversation or a user with no chat yet; key gives a
 * stable identity used for deduplication and for tracking finished sends.
 */
package drabenor.windows.state

import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalUser

data class MessageShareRecipient(
    val conversation: PalConversation? = null,
    val user: PalUser? = null,
) {
    // Exactly one of conversation or user must be set.
    init { require((conversation == null) != (user == null)) }

    /**
     * A direct chat with a known other user yields "user:<id>", the same key as that bare user, so
     * the two collapse into one entry; every other chat yields "chat:<id>".
     */
    val key: String
        get() = conversation?.let { current ->
            current.otherUser?.takeIf { current.kind == "direct" }?.let { "user:${it.id}" } ?: "chat:${current.id}"
        } ?: "user:${requireNotNull(user).id}"

    val title: String
        get() = conversation?.title ?: requireNotNull(user).displayName

    val isChannel: Boolean
        get() = conversation?.kind == "channel"
}
