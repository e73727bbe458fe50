/*
 * Runs one debounced remote global search and reports a merged result state through a callback. It
 * waits for the debounce, queries the client, and then checks the generation and session fence
 * before touching shared state. It writes accepted results into a global search cache of at most
 * 12 entries and merges them with the local results. On failure it reports the local results with
 * a readable error.
 */
package drabenor.windows.state

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalGlobalSearchResults
import drabenor.windows.model.PalGlobalSearchState
import drabenor.windows.model.PalSearchInput
import drabenor.windows.model.PalSearchScope
import drabenor.windows.model.PalSession
import drabenor.windows.model.mergePalGlobalSearchResults
import drabenor.windows.model.palSearchDebounceMillis

internal suspend fun DesktopController.runGlobalSearch(
    input: PalSearchInput,
    currentApi: DrabeNorApiClient,
    signedIn: PalSession,
    query: String,
    searchScope: PalSearchScope,
    cacheKey: String,
    onResult: (PalGlobalSearchState) -> Unit,
    local: PalGlobalSearchResults,
    generation: Long,
    fence: DesktopSessionFence
) {
    try {
        // The wait depends on the input, so each keystroke that cancels this coroutine also
        // cancels its pending request.
        delay(palSearchDebounceMillis(input))
        val remote = currentApi.globalSearch(signedIn.token, query, searchScope)
        // If the check fails, the response is dropped without being cached or reported.
        if (!searchGlobalCurrent(generation, fence, currentApi)) return

        globalSearchCache[cacheKey] = DesktopGlobalSearchCacheEntry(
            storedAtMillis = System.currentTimeMillis(),
            results = remote
        )
        // Drops the first entry in iteration order until 12 remain. Adding a 13th key removes
        // exactly one entry.
        while (globalSearchCache.size > 12) {
            globalSearchCache.remove(globalSearchCache.entries.iterator().next().key)
        }

        onResult(
            PalGlobalSearchState(
                query = input.normalized,
                scope = searchScope,
                results = mergePalGlobalSearchResults(query, searchScope, signedIn.user.id, local, remote)
            )
        )
    } catch (throwable: CancellationException) {
        // Rethrown so that cancellation from a newer search is not reported as an error.
        throw throwable
    } catch (throwable: Throwable) {
        // The error is shown only if this search is still the current one.
        if (searchGlobalCurrent(generation, fence, currentApi)) {
            onResult(
                PalGlobalSearchState(
                    query = input.normalized,
                    scope = searchScope,
                    results = local,
                    errorMessage = friendlyMessage(throwable)
                )
            )
        }
    } finally {
        // Clears the job only if no newer search has replaced it.
        if (generation == globalSearchGeneration) globalSearchJob = null
    }
}
