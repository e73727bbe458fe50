/*
 * Purges the server media cache for the signed-in token; returns null and does nothing when no API
 * client is set.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalSession

internal class MediaCachePurge(
    private val currentApi: DrabeNorApiClient?,
    private val signedIn: PalSession,
) {
    suspend fun run() = currentApi?.purgeMediaCache(signedIn.token)
}
