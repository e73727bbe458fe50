/*
 * Fetches one profile publication by forwarding the session token and the given identifiers to the
 * API client; the result is returned unchanged and failures propagate to the caller.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalProfilePublication
import drabenor.windows.model.PalSession

internal suspend fun DesktopController.profilePublication(
    signedIn: PalSession,
    currentApi: DrabeNorApiClient,
    userId: String,
    source: String,
    id: String,
    kind: String,
    title: String
): PalProfilePublication =
    currentApi.profilePublication(
        token = signedIn.token,
        userId = userId,
        source = source,
        id = id,
        kind = kind,
        title = title
    )
