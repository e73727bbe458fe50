/*
 * Lists a conversation's members by asking the API client with the session token and the
 * conversation's id, returning the users it gives back.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalSession
import drabenor.windows.model.PalUser

internal suspend fun conversationMembers(
  signedIn: PalSession,
  currentApi: DrabeNorApiClient,
  conversation: PalConversation,
): List<PalUser> {
        val token = signedIn.token
        return currentApi.conversationMembers(token, conversation.id)
}
