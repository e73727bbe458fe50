/*
 * Loads the signed-in user's own store and moves it to the front of the store list in place of any
 * entry with the same id, then marks its details loaded; ownedStoreJob is cleared and state is
 * published on every outcome.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.data.DrabeNorApiException
import drabenor.windows.model.PalSession
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun DesktopController.loadOwnedStore(
    currentApi: DrabeNorApiClient,
    signedIn: PalSession,
    force: Boolean,
) {
    try {
        val store = currentApi.ownedStore(signedIn.token)
        stores = listOf(store) + stores.filterNot { it.id == store.id }
        storesLoaded = true
        loadedStoreDetailIds += store.id
        failedStoreDetailIds -= store.id
        persistOfflineSnapshotSoon()
    } catch (error: Throwable) {
        if (error is CancellationException) throw error
        // A 404 stays silent unless force is set.
        if (force || error !is DrabeNorApiException || error.statusCode != 404) {
            errorMessage = friendlyMessage(error)
        }
    } finally {
        ownedStoreJob = null
        publish()
    }
}
