/*
 * Confirms an email verification code and passes the confirmation, or a readable message, to
 * onResult.
 */
package drabenor.windows.state

import drabenor.windows.model.PalVerificationConfirmation

internal suspend fun DesktopController.confirmEmailVerificationBody(challengeId: String, code: String, onResult: (PalVerificationConfirmation?, String?) -> Unit) {
    try {
        // A null api throws here and also ends as an error message.
        val result = requireNotNull(api).confirmEmailVerification(challengeId, code)
        onResult(result, null)
    } catch (error: Throwable) {
        onResult(null, friendlyMessage(error))
    }
}
