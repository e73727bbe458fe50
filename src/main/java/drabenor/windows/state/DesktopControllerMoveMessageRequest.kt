/*
 * Sends the request that moves a message into another conversation, but only while the session
 * fence still holds.
 */
package drabenor.windows.state

import java.util.concurrent.CancellationException

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalSession

internal suspend fun DesktopController.moveMessageRequest(
    activeApi: DrabeNorApiClient,
    signedIn: PalSession,
    message: PalMessage,
    target: PalConversation,
    fence: DesktopSessionFence,
    currentApi: DrabeNorApiClient,
): PalMessage {
    // Throwing cancellation here means no move request is sent.
    if (!moveMessageCurrent(fence, currentApi)) throw CancellationException("Account changed")
    // The message's current conversation is the source, and the target's id is the destination.
    return activeApi.moveMessage(signedIn.token, message.conversationId, message.id, target.id)
}
