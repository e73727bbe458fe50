/*
 * Fetches one store's details and swaps them into the store list in place, or prepends the store
 * if it is absent. Every write is guarded by isCurrentStoreDetailLoad with the caller's
 * generation, fence and API client, so a superseded or signed-out load changes nothing.
 */
package drabenor.windows.state

import java.util.concurrent.CancellationException

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalSession

internal suspend fun DesktopController.loadStoreDetail(
    currentApi: DrabeNorApiClient,
    signedIn: PalSession,
    storeId: Int,
    generation: Long,
    fence: DesktopSessionFence,
) {
    try {
        val store = currentApi.store(signedIn.token, storeId)
        if (!isCurrentStoreDetailLoad(generation, fence, currentApi)) return
        stores = if (stores.any { it.id == store.id }) {
            stores.map { if (it.id == store.id) store else it }
        } else {
            listOf(store) + stores
        }
        storesLoaded = true
        loadedStoreDetailIds += store.id
        failedStoreDetailIds -= store.id
        persistOfflineSnapshotSoon()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Throwable) {
        if (isCurrentStoreDetailLoad(generation, fence, currentApi)) {
            failedStoreDetailIds += storeId
            errorMessage = friendlyMessage(error)
        }
    } finally {
        // The loading id and job are cleared only while this load still owns them, so a newer load
        // for another store keeps its loading state.
        if (isCurrentStoreDetailLoad(generation, fence, currentApi) && loadingStoreId == storeId) {
            loadingStoreId = null
            storeDetailJob = null
            publish()
        }
    }
}
