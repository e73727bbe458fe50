/*
 * Asks the API client to bring client moderation online for the session token; runCatching
 * swallows any failure, so callers never see it throw.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.data.ensureClientModerationOnline
import drabenor.windows.model.PalSession

internal suspend fun connectLiveUpdatesModeration(
  client: DrabeNorApiClient,
  session: PalSession,
) {
        runCatching {
                client.ensureClientModerationOnline(session.token, true)
        }
}
