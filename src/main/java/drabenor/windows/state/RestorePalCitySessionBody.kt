/*
 * Restores an editorial session from a saved cookie and always reports through onResult, with
 * either the restored state or a friendly message.
 */
package drabenor.windows.state

import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

import drabenor.windows.data.PalCityEditorialApiClient

internal suspend fun DesktopController.restorePalCitySessionBody(
    onResult: (JSONObject?, String?) -> Unit,
    client: PalCityEditorialApiClient,
    savedCookie: String,
) {
    try {
        val state = client.restore(savedCookie)
        onResult(state, null)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Throwable) {
        handlePalCitySessionFailure(error)
        onResult(null, friendlyMessage(error))
    }
}
