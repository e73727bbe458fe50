/*
 * Groups an id, sender and text with an optional attachment name.
 */
package drabenor.windows.model

data class PalReplyPreview(
    val id: String,
    val sender: PalUser,
    val text: String,
    val attachmentName: String? = null,
)
