/*
 * Runs one debounced history search: it waits, queries the API, and only if the search is still
 * current caches the results and reports them through onResult. A search is current when its
 * generation, the fence and the client all still match, as judged by searchHistoryCurrent. A
 * failure reports the given empty results with a friendly error message instead.
 */
package drabenor.windows.state

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalHistorySearchResults
import drabenor.windows.model.PalHistorySearchState
import drabenor.windows.model.PalSearchInput
import drabenor.windows.model.PalSearchScope
import drabenor.windows.model.PalSession
import drabenor.windows.model.palSearchDebounceMillis

internal suspend fun searchHistoryTask(
    input: PalSearchInput,
    currentApi: DrabeNorApiClient,
    signedIn: PalSession,
    query: String,
    searchScope: PalSearchScope,
    controller: DesktopController,
    key: String,
    onResult: (PalHistorySearchState) -> Unit,
    empty: PalHistorySearchResults,
    generation: Long,
    fence: DesktopSessionFence,
) {
        try {
            // A newer search can cancel this job during the delay, which throws
            // CancellationException before any network call is made.
            delay(palSearchDebounceMillis(input))
            val results = currentApi.searchHistory(signedIn.token, query, searchScope)
            // If a newer search started, or the session or client changed while the request was in
            // flight, nothing is cached or reported.
            if (!DesktopController.searchHistoryCurrent(generation, controller, fence, currentApi)) return
            // The cache entry pairs the time of storage with the results, under the caller's key.
            controller.historySearchCache[key] = System.currentTimeMillis() to results
            // Evict the oldest entries once the cache grows past 12.
            while (controller.historySearchCache.size > 12) {
                controller.historySearchCache.remove(controller.historySearchCache.entries.first().key)
            }
            onResult(PalHistorySearchState(results = results))
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancellation propagates instead of being reported as a search
            // error.
            throw cancelled
        } catch (error: Exception) {
            if (!DesktopController.searchHistoryCurrent(generation, controller, fence, currentApi)) return
            onResult(
                PalHistorySearchState(
                    results = empty,
                    errorMessage = controller.friendlyMessage(error),
                )
            )
        } finally {
            // Only the current search clears the job slot, so a superseded job never drops a newer
            // job's reference.
            if (generation == controller.historySearchGeneration) controller.historySearchJob = null
        }
}
