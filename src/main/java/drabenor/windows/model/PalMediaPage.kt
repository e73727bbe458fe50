/*
 * Holds one page of media items plus whether more exist and the offset to request next.
 */
package drabenor.windows.model

data class PalMediaPage(
    val items: List<PalMediaItem>,
    val hasMore: Boolean,
    val nextOffset: Int,
)
