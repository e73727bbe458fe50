/*
 * One page of profile publications, with the offset for requesting the next page.
 */
package drabenor.windows.model

data class PalProfilePublicationsPage(
    val items: List<PalProfilePublication>,
    val hasMore: Boolean,
    val nextOffset: Int
)
