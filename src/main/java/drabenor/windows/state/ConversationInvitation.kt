/*
 * Fetches a conversation's invite code from the API client with the session token, passing the
 * previous code, which may be null, through unchanged.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalConversationInviteCode
import drabenor.windows.model.PalSession

internal suspend fun conversationInvitation(
  signedIn: PalSession,
  currentApi: DrabeNorApiClient,
  id: String,
  previous: PalConversationInviteCode?,
): PalConversationInviteCode {
        val token = signedIn.token
        return currentApi.conversationInvitation(token, id, previous)
}
