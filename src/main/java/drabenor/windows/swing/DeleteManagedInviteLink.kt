/*
 * Deletes one managed invite link in a conversation by delegating to the client and handing back
 * its JSON response.
 */
package drabenor.windows.swing

import org.json.JSONObject
import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.data.deleteInviteLinks
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalManagedInviteLink

/**
 * Hands over the whole link object, not just its id, and supplies no creator argument.
 */
internal suspend fun deleteManagedInviteLink(
    api: DrabeNorApiClient,
    token: String,
    conversation: PalConversation,
    link: PalManagedInviteLink,
): JSONObject = api.deleteInviteLinks(token, conversation.id, link)
