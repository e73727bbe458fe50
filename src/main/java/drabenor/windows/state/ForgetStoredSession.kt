package drabenor.windows.state

import drabenor.windows.data.EncryptedMediaCache
import drabenor.windows.data.DrabeNorApiClient

/**
 * Wipes cached media through the live client, or through a temporary cache that is closed after
 * use.
 */
internal fun forgetStoredSession(currentApi: DrabeNorApiClient?) {
    if (currentApi != null) {
        currentApi.clearMediaCache()
    } else {
        // No client: open a default cache just to wipe it
        EncryptedMediaCache().use(EncryptedMediaCache::clearAll)
    }
}
