/*
 * Fetches one page of a message's viewers from the given offset, using the message's own
 * conversation id and id with the account token.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.MessageViewersPage
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalSession

suspend fun messageViewersPage(
    account: PalSession,
    currentApi: DrabeNorApiClient,
    canContinue: () -> Boolean,
    message: PalMessage,
    offset: Int,
): MessageViewersPage = currentApi.messageViewersPage(account.token, message.conversationId, message.id, offset)
