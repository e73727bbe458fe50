/*
 * Sends a reply that quotes an existing message, after confirming the account is still current.
 */
package drabenor.windows.state

import java.util.concurrent.CancellationException

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalNormalizedOutgoingText
import drabenor.windows.model.PalSession

internal suspend fun DesktopController.sendQuotedReply(
    current: () -> Boolean,
    account: PalSession,
    target: PalConversation,
    prepared: PalNormalizedOutgoingText,
    source: PalMessage,
    currentApi: DrabeNorApiClient,
    text: String,
    clientId: String
): PalMessage {
    // A switched account surfaces as cancellation before anything is sent.
    if (!current()) throw CancellationException("Account changed")
    // The normalized text and its entities form the body, and the separate text argument goes out
    // as the quote text.
    return currentApi.sendMessage(
        token = account.token,
        conversationId = target.id,
        text = prepared.text,
        replyToId = source.id,
        sourceQuoteText = text,
        entities = prepared.entities,
        clientId = clientId
    )
}
