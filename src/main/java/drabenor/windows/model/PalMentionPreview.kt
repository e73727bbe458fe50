/*
 * Carries a message id with its sender name and text for showing a mention preview.
 */
package drabenor.windows.model

data class PalMentionPreview(
    val messageId: String,
    val senderName: String,
    val text: String,
)
