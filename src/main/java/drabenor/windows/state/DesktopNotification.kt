/*
 * Holds one desktop notification as an immutable value; only id, title and preview must be given.
 */
package drabenor.windows.state

/**
 * Left at their defaults, the other fields give kind "message", sequence 0, both flags false and
 * no conversation, message, mention or thread ids.
 */
data class DesktopNotification(
    val id: String,
    val title: String,
    val preview: String,
    val kind: String = "message",
    val conversationId: String? = null,
    val messageId: String? = null,
    val sequence: Long = 0,
    val openProposalQueue: Boolean = false,
    val quiet: Boolean = false,
    val mentionedAccountId: String? = null,
    val threadRootMessageId: String? = null,
)
