/*
 * Saves a managed invite link for a conversation by sending a JSON body together with the id of an
 * optional existing link.
 */
package drabenor.windows.swing

import org.json.JSONObject
import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.data.saveInviteLink
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalManagedInviteLink

/**
 * When link is null, the safe call sends a null id, and this function passes body on without
 * changing it.
 */
internal suspend fun saveManagedInviteLink(
    api: DrabeNorApiClient,
    token: String,
    conversation: PalConversation,
    link: PalManagedInviteLink?,
    body: JSONObject,
): PalManagedInviteLink = api.saveInviteLink(token, conversation.id, link?.id, body)
