/*
 * Fetches one page of up to 50 messages older than oldest, folds it into the conversation's cached
 * history and republishes state. It rechecks the session fence and API client after the request
 * and again after outbox reconciliation, so a page belonging to a replaced session is dropped.
 * Failures other than cancellation leave the history unchanged.
 */
package drabenor.windows.state

import java.util.concurrent.CancellationException

import drabenor.windows.data.DesktopCachedHistory
import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalSession
import drabenor.windows.model.mergeConcurrentPalMessages

internal suspend fun DesktopController.loadOlderMessages(
    currentApi: DrabeNorApiClient,
    signedIn: PalSession,
    conversation: PalConversation,
    oldest: Long?,
    fence: DesktopSessionFence,
    before: DesktopCachedHistory,
) {
    try {
        val page = currentApi.messagePage(
            signedIn.token,
            conversation.id,
            beforeSequence = oldest,
            limit = 50,
        )
        if (!fence.matches(session) || api !== currentApi) return
        reconcileAcceptedOutbox(signedIn, page.messages)
        if (!fence.matches(session) || api !== currentApi) return
        val current = cachedHistories[conversation.id] ?: return
        // The page goes after the snapshot taken before the request, and distinctBy keeps the
        // first copy, so a message already in before wins over the page's copy.
        val merged = (before.messages + visibleMessagesForConversation(conversation.id, page.messages))
            .distinctBy(PalMessage::id)
        val fresh = current.copy(
            messages = mergeConcurrentPalMessages(before.messages, merged, current.messages),
            hasMore = page.hasMore,
        )
        cachedHistories[conversation.id] = fresh
        if (activeConversation?.id == conversation.id) {
            messages = fresh.messages
        }
        persistOfflineSnapshotSoon()
        publish()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        // Keep the already visible history.
    } finally {
        if (fence.matches(session)) olderHistoryLoads.remove(conversation.id)
    }
}
