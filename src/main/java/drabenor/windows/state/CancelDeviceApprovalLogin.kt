/*
 * Asks the server to cancel an outgoing device-approval login; the caller always returns normally,
 * whatever the request's outcome.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalOutgoingDeviceApproval

internal suspend fun cancelDeviceApprovalLogin(
    connection: DrabeNorApiClient,
    challenge: PalOutgoingDeviceApproval,
) {
    // Best effort: any failure is swallowed.
    runCatching { connection.cancelDeviceApproval(challenge) }
}
