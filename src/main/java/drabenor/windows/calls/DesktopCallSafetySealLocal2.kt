package drabenor.windows.calls

import kotlinx.coroutines.CompletableDeferred

/** Suspends until the pending seal's completion signal is set. */
internal suspend fun sealLocal(
    pending: Pair<DrabeNorCallLocalWork.Seal, CompletableDeferred<Unit>>,
) {
    // Only the deferred is used; await rethrows if it completed exceptionally.
    pending.second.await()
}
