/*
 * Loads one page of a user's profile subscriptions from the given offset using the session token;
 * no state is kept here, and API errors reach the caller.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalProfileSubscriptionsPage
import drabenor.windows.model.PalSession

internal suspend fun DesktopController.profileSubscriptions(
    signedIn: PalSession,
    currentApi: DrabeNorApiClient,
    userId: String,
    offset: Int
): PalProfileSubscriptionsPage =
    currentApi.profileSubscriptions(
        token = signedIn.token,
        userId = userId,
        offset = offset
    )
