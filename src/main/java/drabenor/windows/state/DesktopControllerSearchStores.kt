/*
 * Runs one store search and merges its results into controller state. A generation counter makes
 * results from an older search get dropped once a newer one starts. Failures other than
 * cancellation are swallowed.
 */
package drabenor.windows.state

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalSession

internal suspend fun DesktopController.searchStores(
    normalized: String,
    currentApi: DrabeNorApiClient,
    signedIn: PalSession,
    generation: Long
) {
    if (normalized.isNotBlank()) {
        // Debounces typed queries, while an empty query loads at once.
        delay(320)
    }
    try {
        val result = currentApi.stores(signedIn.token, normalized)
        if (generation == storeSearchGeneration) {
            // Entries whose details are already loaded replace the plain search result with the
            // same id.
            val detailed = stores.filter { it.id in loadedStoreDetailIds }.associateBy { it.id }
            stores = result.map { detailed[it.id] ?: it }
            if (normalized.isBlank()) storesLoaded = true
            loadedStoreDetailIds.retainAll(stores.map { it.id }.toSet())
            failedStoreDetailIds.retainAll(stores.map { it.id }.toSet())
            persistOfflineSnapshotSoon()
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Throwable) {
    } finally {
        if (generation == storeSearchGeneration) {
            storeSearchJob = null
            publish()
        }
    }
}
