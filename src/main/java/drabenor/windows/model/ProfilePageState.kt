/*
 * Tracks paginated profile publications and uses a generation counter to discard stale loads.
 * Callers use `reset` to start over and take a token from `begin`, which returns null while a load
 * is running. They then pass that token to `finish` with the fetched page, or with null on
 * failure. `finish` ignores the result if a reset happened in between. Each page is appended with
 * invisible entries dropped and duplicates removed by key, and the first occurrence wins.
 */
package drabenor.windows.model

class ProfilePageState {
    var generation: Long = 0
        private set
    var items: List<PalProfilePublication> = emptyList()
        private set
    var nextOffset: Int = 0
        private set
    var hasMore: Boolean = false
        private set
    var loading: Boolean = false
        private set

    fun reset(): Long {
        generation += 1
        items = emptyList()
        nextOffset = 0
        hasMore = false
        loading = false
        return generation
    }

    fun begin(): Long? {
        if (loading) return null
        loading = true
        return generation
    }

    fun updateMedia(item: PalMediaItem) {
        items = items.map { publication ->
            if (publication.source == "media" && publication.id == item.id) {
                publication.copy(mediaItem = item)
            } else {
                publication
            }
        }
    }

    fun finish(expected: Long, page: PalProfilePublicationsPage?): Boolean {
        if (generation != expected) return false
        loading = false
        if (page != null) {
            items = (items + page.items).filter { it.visibleAt() }.distinctBy(PalProfilePublication::key)
            // `hasMore` stays true only while the offset advances, so a page that does not move
            // forward ends paging.
            hasMore = page.hasMore && page.nextOffset > nextOffset
            nextOffset = maxOf(nextOffset, page.nextOffset)
        }
        return true
    }
}
