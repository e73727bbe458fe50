/*
 * Asks the API whether a normalized handle is available and reports either (answer, null) or
 * (null, error message) through the callback.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalSession
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun DesktopController.publicHandleAvailable(
    currentApi: DrabeNorApiClient,
    signedIn: PalSession,
    normalized: String,
    onResult: (Boolean?, String?) -> Unit
) {
    // A failure inside the success callback is reported through the same callback.
    try {
        onResult(currentApi.publicHandleAvailable(signedIn.token, normalized), null)
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so a cancelled coroutine stops instead of reporting an error.
        throw cancellation
    } catch (throwable: Throwable) {
        onResult(null, friendlyMessage(throwable))
    }
}
