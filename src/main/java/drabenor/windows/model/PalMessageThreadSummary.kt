/*
 * Immutable record of one message thread: the root message and the two conversation ids it links,
 * reply and unread counts, viewer permissions, timestamps and optional topic fields.
 */
package drabenor.windows.model

data class PalMessageThreadSummary(
    val rootMessageId: String,
    val sourceConversationId: String,
    val conversationId: String,
    val kind: String = "message",
    val visibility: String = "isolated",
    val status: String = "open",
    val replyCount: Int = 0,
    val unreadCount: Int = 0,
    val notificationMode: String = "mentions",
    val canManage: Boolean = false,
    val canReply: Boolean = true,
    val createdAt: String = "",
    val updatedAt: String = "",
    val viewerUpdatedAt: String = "",
    val topicTitle: String? = null,
    val topicIcon: String? = null,
    val parentTopicId: String? = null,
)
