/*
 * Holds one page of parsed conversation actions and the cursor for the next page, or null.
 */
package drabenor.windows.model

data class PalConversationActionPage(
    val events: List<PalConversationAction>,
    val nextCursor: String?,
)
