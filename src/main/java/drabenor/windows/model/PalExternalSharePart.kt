/*
 * Pairs a post with its message number and an attachment number out of attachmentCount.
 */
package drabenor.windows.model

data class PalExternalSharePart(
    val post: PalExternalPost,
    val messageNumber: Int,
    val attachmentNumber: Int,
    val attachmentCount: Int
)
