/*
 * Holds one message as an immutable value: its text with entities, attachments, reply, quote,
 * poll, schedule and thread references, plus state, attempt count and next-attempt fields.
 */
package drabenor.windows.data

import java.time.Instant
import drabenor.windows.model.PalPollDraft
import drabenor.windows.model.PalTextEntity

/**
 * createdAt defaults to Instant.now() rendered as ISO-8601 text and is evaluated at each
 * construction; copy() keeps the existing value, so only newly built instances get a fresh
 * timestamp.
 */
data class DesktopOutboxMessage(
    val localId: String,
    val clientId: String,
    val conversationId: String,
    val text: String,
    val entities: List<PalTextEntity> = emptyList(),
    val attachmentFiles: List<DesktopOutboxAttachment> = emptyList(),
    val replyToId: String? = null,
    val sourceMessageId: String? = null,
    val sourceQuoteText: String? = null,
    val supplementToId: String? = null,
    val mediaLayout: String = "grid",
    val scheduledAt: String? = null,
    val poll: PalPollDraft? = null,
    val textBackgroundId: String? = null,
    val threadPostId: String? = null,
    val state: String = "queued",
    val attempts: Int = 0,
    val nextAttemptAt: Long = 0,
    val createdAt: String = Instant.now().toString(),
)
