/*
 * Logs in to the editorial API and reports through onResult: the payload on success, or null with
 * a readable message on failure.
 */
package drabenor.windows.state

import org.json.JSONObject

import drabenor.windows.data.PalCityEditorialApiClient

internal class PalCityLogin(
    private val currentApi: PalCityEditorialApiClient,
    private val login: String,
    private val password: String,
    private val controller: DesktopController,
    private val onResult: (JSONObject?, String?) -> Unit,
) {
    suspend fun run() = try {
                        val payload = currentApi.login(login, password)
                        // Saves the session cookie to the vault, if there is one, before onResult
                        // reports success.
                        currentApi.savedSessionCookie()?.let { controller.palCityVault.save(it) }
                        onResult(payload, null)
                    } catch (error: Throwable) {
                        controller.handlePalCitySessionFailure(error)
                        onResult(null, controller.friendlyMessage(error))
                    }
}
