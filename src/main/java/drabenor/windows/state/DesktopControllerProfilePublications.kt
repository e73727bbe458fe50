/*
 * Loads one page of a user's publications for the given tab, starting at the caller-supplied
 * offset, using the session token; API errors propagate uncaught.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalProfilePublicationsPage
import drabenor.windows.model.PalSession
import drabenor.windows.model.ProfileContentTab

internal suspend fun DesktopController.profilePublications(
    signedIn: PalSession,
    currentApi: DrabeNorApiClient,
    userId: String,
    tab: ProfileContentTab,
    offset: Int
): PalProfilePublicationsPage =
    currentApi.profilePublications(
        token = signedIn.token,
        userId = userId,
        tab = tab,
        offset = offset
    )
