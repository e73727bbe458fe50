/*
 * Joins a public conversation through the API client with the signed-in token, and returns the
 * conversation the client sends back.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalSession

internal suspend fun joinPublicConversation(
    signedIn: PalSession,
    currentApi: DrabeNorApiClient,
    conversation: PalConversation,
): PalConversation {
    return currentApi.joinPublicConversation(signedIn.token, conversation.id)
}
