/*
 * Pairs a message ID with a text string; neither field has a default.
 */
package drabenor.windows.model

data class PalMessageShareOrigin(
    val messageId: String,
    val text: String
)
