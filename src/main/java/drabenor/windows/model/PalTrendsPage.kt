/*
 * Holds one parsed page of trends with its revision and paging cursor.
 */
package drabenor.windows.model

internal data class PalTrendsPage(
    val items: List<PalTrend>,
    val revision: String,
    val hasMore: Boolean,
    val nextOffset: Int,
)
