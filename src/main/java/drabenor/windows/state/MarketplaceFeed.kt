/*
 * Pages through marketplace listings for a search query, either all listings or only the user's
 * own, and calls changed after each state change. search stores the new query and clears results
 * without loading; refresh then fetches the first page, next appends the following page, and retry
 * repeats the failed request. A generation counter tags each request, and search, refresh and
 * close bump it so late responses to older requests are ignored.
 */
package drabenor.windows.state

import drabenor.windows.model.PalMarketplaceListing
import drabenor.windows.model.mergeMarketplacePage

internal class MarketplaceFeed(
    private val client: MarketplaceClient,
    val mine: Boolean,
    private val changed: () -> Unit,
) : AutoCloseable {
    private var generation = 0L
    private var closed = false
    /**
     * Holds the cursor of the last failed load so retry resumes there; null makes retry start
     * again from the first page.
     */
    private var failedCursor: String? = null
    var query = ""
        private set
    var items = listOf<PalMarketplaceListing>()
        private set
    var nextCursor = ""
        private set
    var ownCount = 0
        private set
    var maxPerUser = 5
        private set
    var loading = false
        private set
    var loaded = false
        private set
    var error: String? = null
        private set

    /**
     * A one-character query is never loaded, while an empty query lists everything.
     */
    val searchReady: Boolean get() = query.isEmpty() || query.length >= 2
    /**
     * With ownCount 5 and maxPerUser 5, this is false.
     */
    val canCreate: Boolean get() = mine && loaded && ownCount < maxPerUser

    fun search(value: String) {
        if (closed) return
        generation += 1
        query = value.trim().take(120)
        items = emptyList(); nextCursor = ""; loading = false; loaded = false; error = null
        failedCursor = null
        changed()
    }

    fun refresh() { if (!closed && searchReady) { generation += 1; load("") } }
    /**
     * This does not bump generation, and the loading check stops a second page request while one
     * is in flight.
     */
    fun next() { if (!closed && !loading && nextCursor.isNotEmpty()) load(nextCursor) }
    fun retry() { if (!closed && !loading && searchReady) load(failedCursor.orEmpty()) }

    private fun load(cursor: String) {
        val revision = generation
        loading = true; error = null
        changed()
        client.feed(query, mine, cursor) { page, failure ->
            // Responses to a superseded request are dropped.
            if (closed || revision != generation) return@feed
            loading = false
            if (page == null) {
                error = failure ?: "Не удалось загрузить объявления"
                failedCursor = cursor
            } else {
                loaded = true
                failedCursor = null
                // The first page replaces the list, with duplicate ids removed; later pages are
                // merged into the items already shown.
                val merged = if (cursor.isEmpty()) page.items.distinctBy { it.id }
                else mergeMarketplacePage(items, page.items)
                items = merged
                // A cursor that doesn't advance ends paging.
                nextCursor = page.nextCursor.takeIf { it != cursor } ?: ""
                ownCount = page.ownCount.coerceAtLeast(0)
                // Negative counts from the server are clamped to 0.
                maxPerUser = page.maxPerUser.coerceAtLeast(0)
            }
            changed()
        }
    }
    /**
     * Bumping generation drops any response still pending; changed is not called here.
     */
    override fun close() { closed = true; generation += 1; items = emptyList() }
}
