/*
 * Fetches the server copy of a queued outbox message by its conversation id and client id; unlike
 * attachmentForUpload, the result type is not nullable.
 */
package drabenor.windows.state

import drabenor.windows.data.DesktopOutboxMessage
import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalSession

internal suspend fun messageForOutbox(
    currentApi: DrabeNorApiClient,
    signedIn: PalSession,
    queued: DesktopOutboxMessage
): PalMessage = currentApi.messageByClientId(signedIn.token, queued.conversationId, queued.clientId)
