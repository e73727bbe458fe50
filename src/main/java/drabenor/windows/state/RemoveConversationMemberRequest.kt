/*
 * Holds the conversation, the user to remove and whether to ban them. It performs the removal only
 * when invoked with a session and a client.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalSession
import drabenor.windows.model.PalUser

internal class RemoveConversationMemberRequest(
    private val space: PalConversation,
    private val user: PalUser,
    private val ban: Boolean,
) {

    /**
     * The signed-in session's token authorises the call, and the conversation returned by the
     * client is passed straight back.
     */
    suspend operator fun invoke(signedIn: PalSession, requests: DrabeNorApiClient): PalConversation =
        requests.removeConversationMember(signedIn.token, space.id, user.id, ban)
}
