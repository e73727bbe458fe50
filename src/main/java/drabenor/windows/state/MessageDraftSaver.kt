/*
 * Writes a draft to the offline store under an orgId and conversation pair, returning whatever the
 * store's save call returns.
 */
package drabenor.windows.state

import drabenor.windows.data.DesktopOfflineStore
import drabenor.windows.data.DesktopStoredDraft

internal class MessageDraftSaver(
    private val store: DesktopOfflineStore,
) {
    operator fun invoke(orgId: String, conversationId: String, draft: DesktopStoredDraft) = store.saveMessageDraft(orgId, conversationId, draft)
}
