package drabenor.windows.state

import org.json.JSONObject

import drabenor.windows.data.PalCityEditorialApiClient

internal suspend fun DesktopController.restorePalCitySessionBody(
    onResult: (JSONObject?, String?) -> Unit,
    client: PalCityEditorialApiClient,
    savedCookie: String,
) {
    try {
        val state = client.restore(savedCookie)
        onResult(state, null)
    } catch (error: Throwable) {
        handlePalCitySessionFailure(error)
        onResult(null, friendlyMessage(error))
    }
}
