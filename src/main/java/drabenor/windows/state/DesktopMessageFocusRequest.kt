/*
 * Asks the thread view to scroll to a message, optionally inside a thread.
 */
package drabenor.windows.state

data class DesktopMessageFocusRequest(
    val id: Long,
    val conversationId: String,
    val messageId: String,
    val threadPostId: String? = null,
)
