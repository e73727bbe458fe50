/*
 * Fetches one page of entrants for a specific managed invite link in a conversation, paged by an
 * optional cursor.
 */
package drabenor.windows.swing

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.data.inviteEntrants
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalInviteEntrantPage
import drabenor.windows.model.PalManagedInviteLink

/**
 * Unlike the delete and revoke calls, only the link's id is sent, not the link object.
 */
internal suspend fun fetchInviteEntrants(
    api: DrabeNorApiClient,
    token: String,
    conversation: PalConversation,
    link: PalManagedInviteLink,
    cursor: String?,
): PalInviteEntrantPage = api.inviteEntrants(token, conversation.id, link.id, cursor)
