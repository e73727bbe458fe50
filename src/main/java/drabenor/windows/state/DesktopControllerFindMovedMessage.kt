/*
 * Confirms the session fence still holds, then asks the server for the context around a message
 * and picks out its copy in the target conversation.
 */
package drabenor.windows.state

import java.util.concurrent.CancellationException

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.data.DrabeNorApiException
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalSession

internal suspend fun DesktopController.findMovedMessage(
    activeApi: DrabeNorApiClient,
    signedIn: PalSession,
    target: PalConversation,
    message: PalMessage,
    fence: DesktopSessionFence,
    currentApi: DrabeNorApiClient,
): PalMessage? {
    // Throwing cancellation ends the lookup when the account changed.
    if (!moveMessageCurrent(fence, currentApi)) throw CancellationException("Account changed")
    return try {
        val messages = activeApi.messageContext(signedIn.token, target.id, message.id)
        // Both ids must match, so a copy still in another conversation gives null.
        messages.firstOrNull { it.id == message.id && it.conversationId == target.id }
    } catch (error: DrabeNorApiException) {
        // Not found in the target conversation: report no moved message.
        if (error.statusCode == 404) return null else throw error
    }
}
