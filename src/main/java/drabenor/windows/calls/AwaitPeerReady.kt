package drabenor.windows.calls

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until ready completes; rethrows if it completed exceptionally.
 */
internal suspend fun awaitPeerReady(ready: CompletableDeferred<Boolean>): Boolean =
    ready.await()
