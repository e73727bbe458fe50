/*
 * Joins a channel's discussion through the API and returns it, accepting only a group conversation
 * with a non-blank id.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalSession

internal suspend fun joinChannel(
    signedIn: PalSession,
    currentApi: DrabeNorApiClient,
    channel: PalConversation,
): PalConversation {
    val conversation = currentApi.joinChannelDiscussion(signedIn.token, channel.id)
    // Throws IllegalArgumentException with the shown message when either check fails.
    require(conversation.id.isNotBlank() && conversation.kind == "group") { "Обсуждение канала недоступно" }
    return conversation
}
