/*
 * Loads the spaces shared with another user and passes them, or a readable error message, to
 * onResult.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalCommonSpaces
import drabenor.windows.model.PalSession

internal suspend fun DesktopController.commonUserSpaces(currentApi: DrabeNorApiClient, signedIn: PalSession, userId: String, onResult: (PalCommonSpaces?, String?) -> Unit) {
    // Results are delivered only while the same session is still signed in.
    try {
        val result = currentApi.commonUserSpaces(signedIn.token, userId)
        // If the user signed out or switched accounts meanwhile, the tokens differ and onResult is
        // never called.
        if (session?.token == signedIn.token) onResult(result, null)
    } catch (error: Throwable) { if (session?.token == signedIn.token) onResult(null, friendlyMessage(error)) }
}
