/*
 * Holds the search hits for one query and conversation, with hasMore flagging further results.
 */
package drabenor.windows.model

data class PalMessageSearchResults(
    val query: String = "",
    val conversationId: String = "",
    val threadPostId: String? = null,
    val hits: List<PalMessageSearchHit> = emptyList(),
    val hasMore: Boolean = false
)
