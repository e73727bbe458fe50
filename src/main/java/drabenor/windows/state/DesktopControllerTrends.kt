/*
 * Fetches one page of trends from the given offset and revision, authenticated by the session's
 * token.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalSession
import drabenor.windows.model.PalTrendsPage

internal suspend fun trends(
    signedIn: PalSession,
    currentApi: DrabeNorApiClient,
    offset: Int,
    revision: String,
): PalTrendsPage = currentApi.trends(signedIn.token, offset, revision)
