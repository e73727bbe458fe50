/*
 * Wraps the client's invite-link deletion call so it is keyed by the conversation's id and an
 * optional creator, returning the raw JSON response.
 */
package drabenor.windows.swing

import org.json.JSONObject
import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.data.deleteInviteLinks
import drabenor.windows.model.PalConversation

/**
 * Passes null in the link position and forwards creatorId as given, even when null.
 */
internal suspend fun deleteInviteLinksForCreator(
    api: DrabeNorApiClient,
    token: String,
    conversation: PalConversation,
    creatorId: String?,
): JSONObject = api.deleteInviteLinks(token, conversation.id, null, creatorId)
