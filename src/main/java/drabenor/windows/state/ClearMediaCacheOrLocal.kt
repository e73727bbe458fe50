/*
 * Clears cached media through the API client if there is one, otherwise through a local cache.
 */
package drabenor.windows.state

import drabenor.windows.data.EncryptedMediaCache
import drabenor.windows.data.DrabeNorApiClient

fun clearMediaCacheOrLocal(currentApi: DrabeNorApiClient?) {
    if (currentApi != null) { currentApi.clearMediaCache(); return }
    // use closes the local cache after clearing.
    EncryptedMediaCache().use(EncryptedMediaCache::clearAll)
}
