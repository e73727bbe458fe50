/*
 * Deletes a conversation topic on the server, then finds every cached thread under it and clears
 * local outbox entries and drafts tied to those threads. Thread links come from the caller's known
 * messages, the offline snapshot, storedLinks and knownThreadLinks, so cachedThreadTree can find
 * descendants seen from any of these sources.
 */
package drabenor.windows.state

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import drabenor.windows.data.DesktopStoredDraft
import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.data.DrabeNorApiException
import drabenor.windows.model.PalCachedThreadTree
import drabenor.windows.model.PalConversationTopic
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalSession
import drabenor.windows.model.cachedThreadTree
import drabenor.windows.model.threadCacheLink

internal suspend fun DesktopController.deleteConversationTopicTree(
    conversationId: String,
    topic: PalConversationTopic,
    known: List<PalMessage>,
    signedIn: PalSession,
    currentApi: DrabeNorApiClient,
    current: () -> Boolean
): PalCachedThreadTree {
    // A 404 lets the deletion go on, while any other API error is rethrown before any local state
    // is touched.
    try { currentApi.deleteMessage(signedIn.token, conversationId, topic.id) } catch (error: DrabeNorApiException) { if (error.statusCode != 404) throw error }; val stored = offlineStore.loadSnapshot(signedIn.user.id)?.histories?.values.orEmpty()
        .flatMap { it.messages }.filter { it.conversationId == conversationId }
    val remoteLinks = withContext(Dispatchers.IO) {
        storedLinks(signedIn, conversationId)
    }; val removed = cachedThreadTree(
        topic.id,
        (known + stored).map { it.threadCacheLink() } + remoteLinks + knownThreadLinks[signedIn.user.id to conversationId].orEmpty().values
    ); val queued = offlineStore.outbox(signedIn.user.id).filter {
        it.conversationId == conversationId && it.threadPostId in removed.roots
    }
    // The stored outbox entry is always removed, but in-memory controller state changes only while
    // current() holds; a delivery running for the same clientId is cancelled with OutboxDiscarded
    // first.
    queued.forEach { message -> if (current() && outboxDeliveryClientId == message.clientId) outboxDeliveryJob?.cancel(DesktopController.OutboxDiscarded()); offlineStore.removeOutbox(signedIn.user.id, message); if (current()) { discardedOutboxClientIds.add(message.clientId); outboxDeliveredCallbacks.remove(message.clientId) } }
    // Each removed root's comments draft, keyed by conversation and root id, is overwritten with
    // an empty draft.
    removed.roots.forEach { rootId -> messageDraftPersistence.value.save(signedIn.user.id, "comments:$conversationId:$rootId", DesktopStoredDraft("")) }
    return removed
}
