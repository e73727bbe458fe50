/*
 * Fetches the notified conversation, merges it into the list and opens it, optionally handing it
 * to onProposal; any failure is turned into errorMessage and published.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalSession

internal suspend fun DesktopController.openNotificationTarget(
    currentApi: DrabeNorApiClient,
    signedIn: PalSession,
    conversationId: String,
    value: DesktopNotification,
    onProposal: ((PalConversation) -> Unit)?,
) {
        runCatching {
            val conversation = currentApi.conversation(signedIn.token, conversationId)
            // distinctBy keeps the first entry per id, so an already listed conversation is kept
            // and the fetched copy dropped.
            conversations = (conversations + conversation).distinctBy(PalConversation::id)
            openConversation(conversation)
            if (value.openProposalQueue) onProposal?.invoke(conversation)
        }.onFailure {
            errorMessage = friendlyMessage(it)
            publish()
        }
}
