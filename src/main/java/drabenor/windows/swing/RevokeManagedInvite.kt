/*
 * Revokes a managed invite link through the client and returns the link object the client gives
 * back.
 */
package drabenor.windows.swing

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.data.revokeInviteLink
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalManagedInviteLink

/**
 * The whole link is passed, and the returned link comes from the client rather than being the
 * argument.
 */
internal suspend fun revokeManagedInvite(
    api: DrabeNorApiClient,
    token: String,
    conversation: PalConversation,
    link: PalManagedInviteLink,
): PalManagedInviteLink = api.revokeInviteLink(token, conversation.id, link)
