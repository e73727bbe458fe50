/*
 * Fetches one page of managed invite links for a conversation, with flags for revoked links,
 * paging and an optional creator filter.
 */
package drabenor.windows.swing

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.data.inviteLinks
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalManagedInvitePage

/**
 * The arguments go to the client in the same order they arrive, with the conversation reduced to
 * its id.
 */
internal suspend fun fetchManagedInvites(
    api: DrabeNorApiClient,
    token: String,
    conversation: PalConversation,
    showRevoked: Boolean,
    cursor: String?,
    creatorId: String?,
): PalManagedInvitePage = api.inviteLinks(token, conversation.id, showRevoked, cursor, creatorId)
