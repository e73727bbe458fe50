/*
 * Holds one conversation message as an immutable value: its identity, order number, sender and
 * text, plus optional attachments, reactions, poll, reply, thread, scheduling and expiry data, and
 * its local delivery state.
 */
package drabenor.windows.model

/**
 * Only the first eight parameters are required; the rest default to null, empty lists, false,
 * zero, true for published, "grid" and "sent". As a data class, equality compares every field, so
 * two instances with the same id but different reactions are unequal.
 */
data class PalMessage(
    val id: String,
    val sequence: Long,
    val conversationId: String,
    val sender: PalUser,
    val text: String,
    val createdAt: String,
    val `mine`: Boolean,
    val `read`: Boolean,
    val editedAt: String? = null,
    val attachments: List<PalAttachment> = emptyList(),
    val reactions: List<PalMessageReaction> = emptyList(),
    val poll: PalPoll? = null,
    val replyTo: PalReplyPreview? = null,
    val sourceQuote: PalSourceQuote? = null,
    val `pinned`: Boolean = false,
    val scheduledAt: String? = null,
    val published: Boolean = true,
    val entities: List<PalTextEntity> = emptyList(),
    val customEmojis: List<PalCustomEmoji> = emptyList(),
    val mediaLayout: String = "grid",
    val textBackground: PalMessageBackground? = null,
    val threadPostId: String? = null,
    val threadContext: PalThreadContext? = null,
    val commentCount: Int = 0,
    val threadSummary: PalMessageThreadSummary? = null,
    val localClientId: String? = null,
    val localDeliveryState: String = "sent",
    val expiresAt: String? = null,
    val supplementToId: String? = null,
    val mentionedUserIds: Set<String>? = null,
    val reactionPolicy: PalReactionPolicy? = null,
    val scheduledBlockReason: String? = null,
    val senderSlowModeWaitSeconds: Int? = null,
)
