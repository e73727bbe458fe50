/*
 * Fetches a user's media page with the session token and reports either (page, null) or (null,
 * error message); the outcome reaches the caller only through the callback.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalMediaPage
import drabenor.windows.model.PalSession
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun DesktopController.publicUserMedia(
    currentApi: DrabeNorApiClient,
    signedIn: PalSession,
    userId: String,
    onResult: (PalMediaPage?, String?) -> Unit
) {
    // A failure inside the success callback is reported through the same callback.
    try {
        onResult(currentApi.publicUserMedia(signedIn.token, userId), null)
    } catch (cancellation: CancellationException) {
        // Rethrown so cancellation ends the coroutine rather than being reported as an error.
        throw cancellation
    } catch (throwable: Throwable) {
        onResult(null, friendlyMessage(throwable))
    }
}
