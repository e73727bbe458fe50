/*
 * Delivers call-finding JSON events to a send function through a persistent outbox. Callers hand
 * events to a bounded in-memory channel, and one coroutine moves them into the outbox. A second
 * coroutine runs outbox maintenance on a timer, and a third sends due events and then
 * acknowledges, retries or rejects each one. All three wait for the same deferred, which runs
 * beforeOpen and then createQueue on the IO dispatcher. Two conflated channels serve as wake-up
 * signals, and every loop stops once current() returns false.
 */
package drabenor.windows.calls

import drabenor.windows.data.DesktopOfflineStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import drabenor.windows.data.DrabeNorApiException

internal fun desktopCallFindingQueue(store: DesktopOfflineStore, accountId: String): DrabeNorCallFindingOutbox =
    DrabeNorCallFindingOutbox(
        read = { store.loadCallFindings(accountId, 8388608) },
        write = { raw ->
            store.saveCallFindings(
                accountId = accountId,
                value = raw,
                limit = 8388608,
            )
        },
    )

internal class DesktopCallFindingDelivery(
    parent: CoroutineScope,
    private val current: () -> Boolean,
    private val createQueue: () -> DrabeNorCallFindingOutbox,
    private val send: suspend (JSONObject) -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val beforeOpen: suspend () -> Unit = { }
) : AutoCloseable {
    private val scope = CoroutineScope(
        parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]) + Dispatchers.IO
    )
    // The channel holds 32 events; enqueue uses trySend, so when it is full the event is refused
    // instead of the caller being suspended.
    private val pending = Channel<JSONObject>(32)
    // Because the channel is conflated, a burst of signals collapses into one wake-up, and the
    // woken loop asks the outbox again what to do.
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val maintenanceWake = Channel<Unit>(Channel.CONFLATED)
    private val queue = scope.async {
        beforeOpen()
        createQueue()
    }

    init {
        scope.launch {
            val outbox = queue.await()
            for (event in pending) {
                if (!current()) return@launch
                outbox.enqueue(event)
                wake.trySend(Unit)
                maintenanceWake.trySend(Unit)
            }
        }
        scope.launch {
            val outbox = queue.await()
            while (isActive && current()) {
                outbox.maintain()
                val delay = outbox.maintenanceDelay()
                // A null delay means nothing is scheduled, so the loop waits only for a signal.
                if (delay == null) {
                    maintenanceWake.receive()
                } else withTimeoutOrNull(delay) {
                    maintenanceWake.receive()
                }
            }
        }
        scope.launch {
            val outbox = queue.await()
            while (isActive && current()) {
                val pendingEvent = outbox.next()
                if (pendingEvent == null) {
                    wake.receive()
                    continue
                }
                // For example, if nextAt is 5000 ms ahead, the loop waits up to 5000 ms but wakes
                // early on a signal, then checks which event is due again.
                val waitMs = pendingEvent.nextAt - clock()
                if (waitMs > 0L) {
                    withTimeoutOrNull(waitMs) { wake.receive() }
                    continue
                }
                if (!current()) return@launch
                try {
                    send(JSONObject(pendingEvent.payload))
                    // After a session change the event is not acknowledged, so it stays in the
                    // outbox.
                    if (!current()) return@launch
                    outbox.acknowledge(pendingEvent.eventId)
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so that close() ends the loop instead of the event
                    // being counted as a failed send to retry.
                    throw error
                } catch (error: DrabeNorApiException) {
                    // An unauthorized response ends delivery for this session.
                    if (!current() || error.statusCode == 401) return@launch
                    if (DrabeNorCallFindingOutbox.retryable(error.statusCode)) {
                        outbox.retry(pendingEvent.eventId)
                    } else outbox.reject(pendingEvent.eventId)
                } catch (error: Exception) {
                    if (!current()) return@launch
                    outbox.retry(pendingEvent.eventId)
                } finally {
                    // Maintenance is woken after every send attempt, whatever the outcome.
                    maintenanceWake.trySend(Unit)
                }
            }
        }
    }

    fun belongsToCurrentSession(): Boolean = scope.isActive && current()

    fun enqueue(event: JSONObject): Boolean {
        if (!belongsToCurrentSession()) return false
        val snapshot = event.toString()
        // The limit applies to the UTF-8 bytes of the serialized event; re-parsing the snapshot
        // also means that later changes to the caller's object do not reach the queued copy.
        if (snapshot.toByteArray().size > 786432) return false
        return pending.trySend(JSONObject(snapshot)).isSuccess
    }

    override fun close() {
        scope.cancel()
        pending.close()
        wake.close()
        maintenanceWake.close()
    }

    suspend fun awaitClosed() {
        // The scope's job is a SupervisorJob, which completes only once it has been cancelled, as
        // close() does, and all its children have finished.
        scope.coroutineContext[Job]?.join()
    }
}
