/*
 * Holds a conversation's read sequence and unread counts; addressedUnread may be null.
 */
package drabenor.windows.model

data class PalReadReceipt(
    val conversationId: String,
    val sequence: Long,
    val unread: Int,
    val addressedUnread: Int? = null,
)
