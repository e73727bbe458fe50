/*
 * Holds the general topic's title, flags, version and last message; null unread counts stay
 * distinct from a zero count.
 */
package drabenor.windows.model

data class PalGeneralTopic(
    val title: String = "Общая",
    val closed: Boolean = false,
    val hidden: Boolean = false,
    val canManage: Boolean = false,
    val version: Long = 0,
    val lastMessage: PalMessage? = null,
    val updatedAt: String = "",
    val unreadCount: Int? = null,
    val addressedUnread: Int? = null
)
