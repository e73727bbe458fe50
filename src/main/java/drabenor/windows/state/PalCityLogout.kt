/*
 * Logs out of the editorial API, then clears the vault and the client session and calls
 * onFinished, even when logout throws.
 */
package drabenor.windows.state

import drabenor.windows.data.PalCityEditorialApiClient

internal class PalCityLogout(
    private val currentApi: PalCityEditorialApiClient?,
    private val controller: DesktopController,
    private val onFinished: () -> Unit,
) {
    suspend fun run() = try {
                        currentApi?.logout()
                    } finally {
                        controller.palCityVault.clear()
                        currentApi?.clearSession()
                        onFinished()
                    }
}
