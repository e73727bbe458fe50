/*
 * Implements AssistantApi by forwarding each call to DrabeNorApiClient with the account's token,
 * adding only the lookups and error mapping the client lacks. The single-conversation lookup is
 * derived from the full conversation list. Delivery turns a not-found response into null, so
 * callers can tell an unsent clientId apart from a real failure.
 */
package drabenor.windows.support

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.data.DrabeNorApiException
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalMessagesPage
import drabenor.windows.model.PalUser

/**
 * Adapts DrabeNorApiClient; only account.token reaches the client, never userId or signature.
 */
class AssistantExistingApi(private val client: DrabeNorApiClient) : AssistantApi {
    override suspend fun me(account: AssistantAccount): PalUser =
        client.me(account.token)

    override suspend fun conversations(account: AssistantAccount): List<PalConversation> =
        client.conversations(account.token)

    /**
     * singleOrNull yields null both when no conversation has this id and when several do, so both
     * cases end as CONVERSATION_NOT_FOUND.
     */
    override suspend fun conversation(account: AssistantAccount, id: String): PalConversation =
        client.conversations(account.token)
            .singleOrNull { it.id == id }
            ?: throw SupportAssistantFailure("CONVERSATION_NOT_FOUND")

    /**
     * Requests at most 100 messages per page.
     */
    override suspend fun page(account: AssistantAccount, id: String, thread: String?): PalMessagesPage =
        client.messagePage(account.token, id, thread, limit = 100)

    // 404 means nothing was delivered under this clientId yet.
    override suspend fun delivery(account: AssistantAccount, id: String, clientId: String): PalMessage? =
        try { client.messageByClientId(account.token, id, clientId) } catch (error: DrabeNorApiException) { if (error.statusCode == 404) null else throw error }

    override suspend fun send(
        account: AssistantAccount,
        id: String,
        text: String,
        replyTo: String,
        thread: String?,
        clientId: String,
    ): PalMessage = client.sendMessage(
        token = account.token,
        conversationId = id,
        text = text,
        replyToId = replyTo,
        threadPostId = thread,
        clientId = clientId,
    )
}
