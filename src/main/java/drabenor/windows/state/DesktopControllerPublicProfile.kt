/*
 * Fetches a user's public profile with the session token, and require throws
 * IllegalArgumentException when the returned profile belongs to a different user id.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalPublicProfile
import drabenor.windows.model.PalSession
import drabenor.windows.model.PalUser

internal suspend fun DesktopController.publicProfile(
    signedIn: PalSession,
    currentApi: DrabeNorApiClient,
    user: PalUser
): PalPublicProfile =
    currentApi.publicProfile(signedIn.token, user.id).also { profile ->
        require(profile.user.id == user.id)
    }
