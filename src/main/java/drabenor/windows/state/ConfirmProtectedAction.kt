/*
 * Confirms a protected action by passing the session token, challenge id, code and PIN to the API
 * client, returning its string.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalSession

internal suspend fun confirmProtectedAction(
  signedIn: PalSession,
  currentApi: DrabeNorApiClient,
  challengeId: String,
  code: String,
  pin: String,
): String {
        val token = signedIn.token
        return currentApi.confirmProtectedAction(token, challengeId, code, pin)
}
