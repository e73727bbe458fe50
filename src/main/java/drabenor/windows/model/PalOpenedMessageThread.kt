/*
 * Holds a message thread summary together with its root message.
 */
package drabenor.windows.model

data class PalOpenedMessageThread(
    val thread: PalMessageThreadSummary,
    val rootMessage: PalMessage
)
