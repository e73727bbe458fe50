/*
 * Reads the stored draft for an orgId and conversation pair from the offline store through invoke.
 */
package drabenor.windows.state

import drabenor.windows.data.DesktopOfflineStore

internal class MessageDraftLoader(
    private val store: DesktopOfflineStore,
) {
    operator fun invoke(orgId: String, conversationId: String) = store.loadMessageDraft(orgId, conversationId)
}
