/*
 * Records one change to a message at a cursor position; message stays null unless given.
 */
package drabenor.windows.model

data class PalMessageChange(
    val cursor: Long,
    val kind: String,
    val messageId: String,
    val message: PalMessage? = null,
)
