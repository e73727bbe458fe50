/*
 * Immutable target holding a message id, a Long sequence and an optional thread post id.
 */
package drabenor.windows.model

data class PalAddressedMessageTarget(
    val messageId: String,
    val sequence: Long,
    val threadPostId: String? = null
)
