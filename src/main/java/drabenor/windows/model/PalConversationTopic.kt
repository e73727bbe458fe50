/*
 * Immutable value describing one conversation topic, with its permission flags, counters and
 * optional last message.
 */
package drabenor.windows.model

/**
 * Only id and title must be given; the rest default to empty, false, zero, null or "mentions".
 */
data class PalConversationTopic(
    val id: String,
    val title: String,
    val icon: String = "",
    val pinned: Boolean = false,
    val closed: Boolean = false,
    val canManage: Boolean = false,
    val replyCount: Int = 0,
    val unreadCount: Int = 0,
    val canDelete: Boolean = false,
    val notificationMode: String = "mentions",
    val lastMessage: PalMessage? = null,
    val updatedAt: String = "",
    val addressedUnread: Int = 0
)
