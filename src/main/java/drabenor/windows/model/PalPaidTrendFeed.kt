/*
 * Keeps one account's paged ranking list and loads it through the injected request callback,
 * notifying listeners on each state change. syncAccount resets the page whenever account() differs
 * from the stored owner. The generation counter is bumped on each reset and each request, so late
 * responses for older requests or accounts are dropped. refresh reuses the page for 15 seconds
 * while revision() is unchanged. loadMore appends only if the revision still matches, and
 * otherwise reloads from offset 0.
 */
package drabenor.windows.model

import org.json.JSONObject

/** Paged ranking feed, cached per account and revision. */
internal class PalPaidTrendFeed(
    private val account: () -> String?,
    private val revision: () -> Long,
    private val request: (String, (JSONObject?) -> Unit) -> Unit,
    private val now: () -> Long = { System.nanoTime() / 1_000_000 }
) {
    private var owner: String? = null
    // Responses compare this counter with the value captured at request time to detect staleness.
    private var generation = 0L
    private var loadedAt: Long? = null
    private var loadedRevision = -1L
    private var page = PalPaidTrendPage()
    private val listeners = linkedSetOf<() -> Unit>()

    fun listen(listener: () -> Unit): AutoCloseable {
        listeners += listener
        return AutoCloseable { listeners -= listener }
    }

    // Copying the set first lets a listener close itself or add another while being notified.
    private fun changed() = listeners.toList().forEach { it() }

    private fun syncAccount() {
        if (owner == account()) return
        generation++
        owner = account()
        page = PalPaidTrendPage()
        loadedAt = null
        loadedRevision = -1L
    }

    fun snapshot(): PalPaidTrendPage {
        syncAccount()
        return page
    }

    fun clear() {
        generation++
        owner = null
        page = PalPaidTrendPage()
        loadedAt = null
        loadedRevision = -1L
        changed()
    }

    fun refresh(force: Boolean = false) = load(append = false, force = force)
    fun loadMore() = load(append = true, force = false)

    private fun load(append: Boolean, force: Boolean) {
        syncAccount()
        // With no account there is nothing to fetch, but listeners are still notified.
        val token = owner ?: return changed()
        // Only one request runs at a time, and calls made while busy are dropped, not queued.
        if (page.busy || append && !page.hasMore) return
        val version = revision()
        // Example: a load finished at 0 ms with the same revision makes a refresh at 10 000 ms
        // return early, while a refresh at 15 000 ms reloads.
        if (!append && !force && loadedRevision == version &&
            loadedAt != null && now() - loadedAt!! < 15_000
        ) return

        val add = append && loadedRevision == version
        val offset = if (add) page.nextOffset else 0
        // Bumping the counter here makes any request still in flight stale.
        val expected = ++generation
        page = page.copy(busy = true, failed = false)
        changed()

        request("/ranking?includeStores=true&offset=$offset") { value ->
            if (generation != expected || owner != token || account() != token) return@request
            page = page.copy(busy = false, failed = value == null)
            // The revision moved during the request, so the result is discarded and a forced full
            // reload starts; busy was cleared just above, so that reload is not skipped.
            if (version != revision()) {
                loadedAt = null
                refresh(force = true)
                return@request
            }
            if (value != null) {
                val values = value.optJSONArray("items")
                val loaded = buildList {
                    for (i in 0 until (values?.length() ?: 0)) values?.optJSONObject(i)?.let { add(it) }
                }
                val source = if (add) page.items + loaded else loaded
                // Duplicates by targetKind:targetId keep their first occurrence. Each kept row is
                // copied before "rank" is set, so appended rows continue the 1-based numbering.
                val items = source
                    .distinctBy { it.optString("targetKind") + ":" + it.optString("targetId") }
                    .mapIndexed { index, item -> JSONObject(item.toString()).put("rank", index + 1) }
                val next = value.optInt("nextOffset")
                // hasMore also needs nextOffset to pass the current offset, so a repeated offset
                // cannot loop loadMore.
                page = PalPaidTrendPage(
                    items = items,
                    nextOffset = next,
                    hasMore = value.optBoolean("hasMore") && next > offset
                )
                // Only full loads set the cache time and revision, and appends leave them
                // unchanged.
                if (!add) {
                    loadedAt = now()
                    loadedRevision = version
                }
            }
            changed()
        }
    }
}
