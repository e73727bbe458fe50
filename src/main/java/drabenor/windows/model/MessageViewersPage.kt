/*
 * Holds one page of PalUser results with the total count, the next offset and a flag for more
 * pages.
 */
package drabenor.windows.model

data class MessageViewersPage(
    val users: List<PalUser>,
    val total: Int,
    val nextOffset: Int,
    val hasMore: Boolean,
)
