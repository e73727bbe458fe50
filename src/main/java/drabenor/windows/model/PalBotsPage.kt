/*
 * One page of bots and its paging fields, each of which defaults to empty or zero.
 */
package drabenor.windows.model

data class PalBotsPage(
    val items: List<PalBot> = emptyList(),
    val hasMore: Boolean = false,
    val nextOffset: Int = 0,
)
