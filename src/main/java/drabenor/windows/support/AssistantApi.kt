/*
 * Declares the suspending remote operations the support assistant performs for one
 * AssistantAccount: reading the user, listing conversations, fetching a message page for an
 * optional thread, checking whether a clientId was already delivered, and sending a reply.
 */
package drabenor.windows.support

import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalMessagesPage
import drabenor.windows.model.PalUser

interface AssistantApi {
    suspend fun me(account: AssistantAccount): PalUser
    suspend fun conversations(account: AssistantAccount): List<PalConversation>
    suspend fun conversation(account: AssistantAccount, id: String): PalConversation
    suspend fun page(account: AssistantAccount, id: String, thread: String?): PalMessagesPage
    suspend fun delivery(account: AssistantAccount, id: String, clientId: String): PalMessage?
    suspend fun send(
        account: AssistantAccount,
        id: String,
        text: String,
        replyTo: String,
        thread: String?,
        clientId: String,
    ): PalMessage
}
