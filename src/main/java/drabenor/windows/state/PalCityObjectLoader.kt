/*
 * Loads a JSON object from the editorial API path and reports it through one callback, as either
 * (object, null) or (null, message).
 */
package drabenor.windows.state

import org.json.JSONObject

import drabenor.windows.data.PalCityEditorialApiClient

internal class PalCityObjectLoader(
    private val onResult: (JSONObject?, String?) -> Unit,
    private val currentApi: PalCityEditorialApiClient,
    private val path: String,
    private val controller: DesktopController,
) {
    suspend operator fun invoke() {
        runCatching { onResult(currentApi.getObject(path), null) }
            .onFailure {
                // The session failure is handled before the callback receives the readable
                // message.
                controller.handlePalCitySessionFailure(it)
                onResult(null, controller.friendlyMessage(it))
            }
    }
}
