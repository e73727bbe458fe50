/*
 * Holds one discussion request, made of a conversation, a root message and an opened flag, and
 * fetches that discussion through the API with the signed-in token on each run call.
 */
package drabenor.windows.state

import drabenor.windows.data.MessageDiscussion
import drabenor.windows.data.messageDiscussion
import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalSession

internal class MessageDiscussionLoader(
    private val conversationId: String,
    private val rootMessageId: String,
    private val opened: Boolean,
) {
    suspend fun run(signedIn: PalSession, currentApi: DrabeNorApiClient): MessageDiscussion = currentApi.messageDiscussion(signedIn.token, conversationId, rootMessageId, opened)
}
