/*
 * One page of profile subscriptions plus the offset to request next.
 */
package drabenor.windows.model

data class PalProfileSubscriptionsPage(
    val visible: Boolean,
    val items: List<PalProfileSubscription>,
    val hasMore: Boolean,
    val nextOffset: Int
)
