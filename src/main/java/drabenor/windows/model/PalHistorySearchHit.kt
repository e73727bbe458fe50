/*
 * Describes one match from a history search, with defaults for the sequence, snippet text and
 * creation time.
 */
package drabenor.windows.model

data class PalHistorySearchHit(
    val conversationId: String,
    val conversationKind: String,
    val conversationTitle: String,
    val messageId: String,
    val sequence: Long = 0L,
    val snippet: String = "Сообщение",
    val createdAt: String = "",
    val threadPostId: String? = null,
)
