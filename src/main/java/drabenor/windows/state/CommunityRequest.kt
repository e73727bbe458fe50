/*
 * Runs a request with the client and session token; its result and exceptions pass straight
 * through.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalSession

internal suspend fun <T> communityRequest(request: suspend (DrabeNorApiClient, String) -> T, signedIn: PalSession, currentApi: DrabeNorApiClient): T = request(currentApi, signedIn.token)
