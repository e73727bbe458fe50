/*
 * Asks the API for a phone verification challenge's status and passes the confirmation, or a
 * readable error, to the callback.
 */
package drabenor.windows.state

import drabenor.windows.model.PalVerificationConfirmation

internal class PhoneVerificationStatusTask(
    private val onResult: (PalVerificationConfirmation?, String?) -> Unit,
    private val controller: DesktopController,
    private val challengeId: String,
) {
    suspend operator fun invoke() {
        runCatching {
            // When no API client is set, requireNotNull throws and the failure path reports a
            // message.
            onResult(requireNotNull(controller.api).phoneVerificationStatus(challengeId), null)
        }
            .onFailure { onResult(null, controller.friendlyMessage(it)) }
    }
}
