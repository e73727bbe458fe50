/*
 * Runs one debounced message search within a conversation thread and passes either the results or
 * a friendly error message to onResult, never both. A result is stale when generation no longer
 * equals the controller's messageSearchGeneration; a stale result is dropped.
 */
package drabenor.windows.state

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalMessageSearchResults
import drabenor.windows.model.PalSearchInput
import drabenor.windows.model.PalSession
import drabenor.windows.model.palSearchDebounceMillis

internal suspend fun searchMessagesTask(
    input: PalSearchInput,
    currentApi: DrabeNorApiClient,
    signedIn: PalSession,
    conversationId: String,
    threadPostId: String,
    query: String,
    generation: Long,
    controller: DesktopController,
    onResult: (PalMessageSearchResults?, String?) -> Unit,
) {
        try {
            delay(palSearchDebounceMillis(input))
            val results = currentApi.searchMessages(
                token = signedIn.token,
                conversationId = conversationId,
                threadPostId = threadPostId,
                query = query,
            )
            // A result that arrives after a newer search has changed the generation is silently
            // discarded.
            if (generation == controller.messageSearchGeneration) onResult(results, null)
        } catch (cancelled: CancellationException) {
            // Cancellation must be rethrown here, before the Throwable catch below would swallow
            // it.
            throw cancelled
        } catch (error: Throwable) {
            if (generation == controller.messageSearchGeneration) {
                onResult(null, controller.friendlyMessage(error))
            }
        } finally {
            // A superseded job leaves messageSearchJob alone, so the newer job's reference
            // survives.
            if (generation == controller.messageSearchGeneration) controller.messageSearchJob = null
        }
}
