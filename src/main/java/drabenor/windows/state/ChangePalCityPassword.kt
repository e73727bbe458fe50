/*
 * Changes the PalCity password and reports through onResult: null means success, otherwise a
 * readable error message.
 */
package drabenor.windows.state

import drabenor.windows.data.PalCityEditorialApiClient

suspend fun DesktopController.changePalCityPassword(currentApi: PalCityEditorialApiClient, currentPassword: String, newPassword: String, onResult: (String?) -> Unit) {
    try {
        currentApi.changePassword(currentPassword, newPassword)
        onResult(null)
    } catch (error: Throwable) {
        // The failure goes through session handling before the message is delivered.
        handlePalCitySessionFailure(error)
        onResult(friendlyMessage(error))
    }
}
