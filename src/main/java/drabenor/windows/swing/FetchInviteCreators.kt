/*
 * Fetches one page of invite creators for a conversation, filtered by a query and positioned by an
 * optional cursor.
 */
package drabenor.windows.swing

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.data.inviteCreators
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalInviteCreatorPage

/**
 * The query and cursor go to the client unchanged, so a null cursor stays null.
 */
internal suspend fun fetchInviteCreators(
    api: DrabeNorApiClient,
    token: String,
    conversation: PalConversation,
    query: String,
    cursor: String?,
): PalInviteCreatorPage = api.inviteCreators(token, conversation.id, query, cursor)
