/*
 * Loads a conversation's message by client id for an account that must still be current.
 */
package drabenor.windows.state

import java.util.concurrent.CancellationException

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalSession

internal suspend fun DesktopController.fetchQuotedMessage(
    current: () -> Boolean,
    currentApi: DrabeNorApiClient,
    account: PalSession,
    target: PalConversation,
    clientId: String
): PalMessage {
    // Throwing CancellationException lets callers treat an account switch as cancellation, not as
    // a failed fetch.
    if (!current()) throw CancellationException("Account changed")
    return currentApi.messageByClientId(account.token, target.id, clientId)
}
