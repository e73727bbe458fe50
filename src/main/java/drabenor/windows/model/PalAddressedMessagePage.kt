/*
 * One page of targets with a total count and hasMore flag; the defaults describe an empty page.
 */
package drabenor.windows.model

data class PalAddressedMessagePage(
    val targets: List<PalAddressedMessageTarget> = emptyList(),
    val total: Int = 0,
    val hasMore: Boolean = false
)
