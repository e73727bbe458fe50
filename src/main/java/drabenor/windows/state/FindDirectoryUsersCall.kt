/*
 * Fetches users for the directory, listing everyone when the query is empty and otherwise
 * searching by it.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalSession
import drabenor.windows.model.PalUser

internal suspend fun findDirectoryUsersCall(
    signedIn: PalSession,
    currentApi: DrabeNorApiClient,
    clean: String
): List<PalUser> = if (clean.isEmpty()) {
    // Only an exactly empty string takes this branch, so a whitespace-only query still goes to
    // searchUsers.
    currentApi.allUsers(signedIn.token)
} else {
    currentApi.searchUsers(signedIn.token, clean)
}
