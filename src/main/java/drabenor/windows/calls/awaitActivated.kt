package drabenor.windows.calls

import kotlinx.coroutines.CompletableDeferred

/** Ждёт результата активации. */
internal suspend fun awaitActivated(activate: CompletableDeferred<Boolean>): Boolean =
    activate.await()
