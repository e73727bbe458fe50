/*
 * Asks the API for the destination of a profile subscription item for the given user and returns
 * the server's JSON object as is.
 */
package drabenor.windows.state

import org.json.JSONObject

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalProfileSubscription
import drabenor.windows.model.PalSession

internal suspend fun DesktopController.openProfileSubscription(
    signedIn: PalSession,
    currentApi: DrabeNorApiClient,
    userId: String,
    item: PalProfileSubscription,
): JSONObject = currentApi.profileSubscriptionDestination(signedIn.token, userId, item)
