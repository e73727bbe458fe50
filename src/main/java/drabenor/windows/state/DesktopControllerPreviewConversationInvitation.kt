/*
 * Fetches a preview of a conversation invitation from the API using the signed-in session's token
 * and returns it unchanged.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalConversationInvitation
import drabenor.windows.model.PalConversationInvitePreview
import drabenor.windows.model.PalSession

internal suspend fun previewConversationInvitation(
    invitation: PalConversationInvitation,
    signedIn: PalSession,
    currentApi: DrabeNorApiClient,
    check: () -> Boolean,
): PalConversationInvitePreview =
    currentApi.previewInvitation(signedIn.token, invitation)
