/*
 * Groups search hits with their query and scope; hasMore flags whether more hits exist.
 */
package drabenor.windows.model

data class PalHistorySearchResults(
    val query: String = "",
    val scope: PalSearchScope = PalSearchScope.CHATS,
    val hits: List<PalHistorySearchHit> = emptyList(),
    val hasMore: Boolean = false,
)
