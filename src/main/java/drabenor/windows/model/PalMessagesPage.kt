/*
 * One page of messages, whether more remain, and an optional change cursor.
 */
package drabenor.windows.model

data class PalMessagesPage(
    val messages: List<PalMessage>,
    val hasMore: Boolean,
    val changeCursor: Long? = null,
)
