/*
 * Loads a JSON array from the editorial API path and reports it through one callback, as either
 * (array, null) or (null, message).
 */
package drabenor.windows.state

import org.json.JSONArray

import drabenor.windows.data.PalCityEditorialApiClient

internal class PalCityArrayLoader(
    private val onResult: (JSONArray?, String?) -> Unit,
    private val currentApi: PalCityEditorialApiClient,
    private val path: String,
    private val controller: DesktopController,
) {
    suspend operator fun invoke() {
        // Because onResult sits inside runCatching, an exception it throws is also caught, and the
        // callback then runs again with null.
        runCatching { onResult(currentApi.getArray(path), null) }
            .onFailure {
                controller.handlePalCitySessionFailure(it)
                onResult(null, controller.friendlyMessage(it))
            }
    }
}
