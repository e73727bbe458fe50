/*
 * Runs a PalCity editorial change in a coroutine and reports either the returned object or a
 * readable error through one callback.
 */
package drabenor.windows.state

import kotlinx.coroutines.launch

import org.json.JSONObject

import drabenor.windows.data.PalCityEditorialApiClient

fun DesktopController.mutatePalCity(
    onResult: (JSONObject?, String?) -> Unit,
    currentApi: PalCityEditorialApiClient,
    path: String,
    method: String,
    body: JSONObject? = null,
) {
    launch {
        try {
            // A missing body is sent as an empty JSON object.
            onResult(currentApi.mutateObject(path, method, body ?: JSONObject()), null)
        } catch (error: Throwable) {
            // Session failure handling runs before the callback receives null and a message.
            handlePalCitySessionFailure(error)
            onResult(null, friendlyMessage(error))
        }
    }
}
