/*
 * Holds a link span given by offset and length, an action, and an optional target handle.
 */
package drabenor.windows.model

data class PalConversationDescriptionLink(
    val offset: Int,
    val length: Int,
    val action: String,
    val targetHandle: String? = null,
)
