/*
 * Looks up people matching the query through the client's global search, using the session token,
 * and returns only the user list.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalSearchScope
import drabenor.windows.model.PalSession
import drabenor.windows.model.PalUser

/**
 * The search is always scoped to people, so other result kinds are dropped.
 */
internal suspend fun fetchCallInviteUsers(
    signedIn: PalSession,
    currentApi: DrabeNorApiClient,
    query: String
): List<PalUser> = currentApi.globalSearch(
    signedIn.token,
    query,
    PalSearchScope.PEOPLE
).users
