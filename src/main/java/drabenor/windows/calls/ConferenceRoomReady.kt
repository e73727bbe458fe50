package drabenor.windows.calls

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/** Ждёт сигнала о подключении комнаты. */
internal class ConferenceRoomReady(
    private val connected: CompletableDeferred<Boolean>,
) : suspend (CoroutineScope) -> Boolean {
    /**
     * Suspends until connected completes; false and exceptions reach the caller directly.
     */
    override suspend operator fun invoke(scope: CoroutineScope): Boolean =
        connected.await()
}
