/*
 * Carries one message's ids, conversation title, sender and text as an immutable value, with later
 * fields defaulting to empty, false or null.
 */
package drabenor.windows.model

data class PalSourceQuote(
    val messageId: String,
    val conversationId: String,
    val conversationTitle: String,
    val senderName: String,
    val text: String,
    val createdAt: String = "",
    val canOpen: Boolean = false,
    val senderId: String = "",
    val senderHandle: String? = null,
    val storyId: String? = null
)
