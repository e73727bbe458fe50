/*
 * Accumulates pages of profile subscriptions, removing duplicates by key and keeping the first
 * occurrence. A page marked not visible clears everything and stores visible false. `hasMore`
 * needs an advancing offset, and `nextOffset` never decreases.
 */
package drabenor.windows.model

class ProfileSubscriptionsState {
    var items: List<PalProfileSubscription> = emptyList()
        private set
    var visible: Boolean = true
        private set
    var nextOffset: Int = 0
        private set
    var hasMore: Boolean = false
        private set

    fun clear() {
        items = emptyList()
        nextOffset = 0
        hasMore = false
    }

    fun accept(page: PalProfileSubscriptionsPage) {
        visible = page.visible
        if (!visible) {
            clear()
            return
        }
        items = (items + page.items).distinctBy { it.key }
        hasMore = page.hasMore && page.nextOffset > nextOffset
        nextOffset = maxOf(nextOffset, page.nextOffset)
    }
}
