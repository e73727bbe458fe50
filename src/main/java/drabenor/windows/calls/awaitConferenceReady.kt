package drabenor.windows.calls

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitConferenceReady(
    ready: CompletableDeferred<Boolean>,
): Boolean {
            // Suspends until completed; if the deferred completed exceptionally, await rethrows
            // that exception.
            return ready.await()
        }
