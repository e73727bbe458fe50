package drabenor.windows.calls

import kotlinx.coroutines.CompletableDeferred

/** Ждёт подтверждения доставки сигнала. */
internal suspend fun awaitDelivered(acknowledgement: CompletableDeferred<Boolean>): Boolean =
    acknowledgement.await()
