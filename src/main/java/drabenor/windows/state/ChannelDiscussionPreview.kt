/*
 * Fetches a channel's linked discussion and returns it only when it is a usable group
 * conversation.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalSession

suspend fun channelDiscussionPreview(channel: PalConversation, signedIn: PalSession, currentApi: DrabeNorApiClient): PalConversation {
    val conversation = currentApi.channelDiscussion(signedIn.token, channel.id)
    // A blank id or any kind other than group means no discussion, so an exception is thrown.
    if (conversation.id.isNotBlank() && conversation.kind == "group") return conversation
    throw IllegalArgumentException("Обсуждение канала недоступно")
}
