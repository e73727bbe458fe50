/*
 * Queues every call-warning journal operation as a closure on a bounded channel. One writer
 * coroutine on a private IO scope runs them in order, after the journal has been opened once, so
 * disk work never overlaps. Loops in a child scope of the parent read pending requests from the
 * journal, send them, and acknowledge the replies through the same queue. commit stores
 * checkpoints and wakes the sender; restore reads one back. close stops intake, cancels network
 * work and closes the queue; the writer then drains what is left and flushes, and awaitClosed
 * waits for both sides to finish.
 */
package drabenor.windows.calls

import drabenor.windows.data.DesktopOfflineStore
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.data.DrabeNorApiException

/**
 * Binds the store's load and save of call warnings for one account into a journal; both use the
 * same 4194304 cap that commit applies to the serialized checkpoint.
 */
internal fun desktopCallWarningJournal(store: DesktopOfflineStore, accountId: String): DrabeNorCallWarningJournal {
    return DrabeNorCallWarningJournal(
        { store.loadCallWarnings(accountId, 4194304) },
        { store.saveCallWarnings(accountId, it, 4194304) },
    )
}

/**
 * Serializes all access to the call-warning journal on a single disk writer and delivers
 * pending warning requests to the server while the current session stays active.
 */
internal class DesktopCallWarningDelivery(
    parent: CoroutineScope,
    private val current: () -> Boolean,
    createJournal: () -> DrabeNorCallWarningJournal,
    private val send: suspend (JSONObject) -> JSONObject,
    beforeOpen: suspend () -> Unit = {},
    private val acknowledge: (
        DrabeNorCallWarningJournal, JSONObject, JSONObject,
    ) -> Boolean = { journal, request, envelope ->
        journal.acknowledge(request, envelope)
    },
) : AutoCloseable {
    // Cleared once by close; onDisk and belongsToCurrentSession check it, so no new work is queued
    // after closing.
    private val accepting = AtomicBoolean(true)
    // Not tied to the parent, so queued writes can still drain after the parent is cancelled; the
    // writer's completion cancels it.
    private val diskScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // A child of the parent's job, so parent cancellation stops both loops, while SupervisorJob
    // keeps one failing loop from cancelling its sibling or the parent.
    private val network = CoroutineScope(
        parent.coroutineContext +
            SupervisorJob(parent.coroutineContext[Job]) +
            Dispatchers.IO,
    )
    // trySend fails instead of suspending once 32 operations are waiting, so commit returns false
    // and onDisk fails fast.
    private val pending =
        Channel<(Result<DrabeNorCallWarningJournal>) -> Unit>(32)
    // Conflated, so a burst of commits leaves a single pending wake-up for the delivery loop.
    internal val wake = Channel<Unit>(Channel.CONFLATED)
    // The open runs once, and its failure is kept as a Result so that every queued operation sees
    // it instead of the writer crashing.
    private val opening = diskScope.async {
        runCatching {
            beforeOpen()
            createJournal()
        }
    }
    // The loop ends only after pending is closed and its buffered operations have all run; the
    // flush runs only if the journal opened.
    private val writer = diskScope.launch {
        val opened = opening.await()
        try {
            for (operation in pending) operation(opened)
        } finally {
            opened.getOrNull()?.let { runCatching { it.flush() } }
        }
    }.also { job -> job.invokeOnCompletion { diskScope.cancel() } }
    // Closes this object when the parent job completes; the handle is disposed in close so that a
    // manual close does not leave it registered.
    private val parentCompletion = parent.coroutineContext[Job]
        ?.invokeOnCompletion { close() }

    init {
        // Periodically flushes the journal while the session is current.
        network.launch {
            // current() is checked only between sleeps, so flushing can go on for up to a minute
            // after the session ends.
            while (isActive && current()) {
                delay(60_000L)
                // A full queue or a failing flush is swallowed, and the next tick tries again.
                runCatching { onDisk { it.flush() }.await() }
            }
        }
        network.launch {
            // Failures are retried with backoff; a 401 or a stale session stops delivery.
            var failures = 0
            while (isActive && current()) try {
                // Read through the writer queue; null means the journal has nothing to send yet.
                val request = onDisk { it.request() }.await()
                if (request == null) {
                    // A stored checkpoint must never sleep forever waiting for a lost wake-up.
                    withTimeoutOrNull(60_000L) { wake.receive() }
                    continue
                }
                // Any break ends delivery for this object for good; nothing restarts the loop.
                if (!belongsToCurrentSession()) break
                val envelope = send(request)
                // Acknowledge only while the session is still current.
                if (!belongsToCurrentSession()) break
                // The check repeats inside the queued operation, because it may run after the
                // session has changed; the Boolean result is not used.
                onDisk { journal ->
                    belongsToCurrentSession() && acknowledge(journal, request, envelope)
                }.await()
                failures = 0
            } catch (fatalLifecycle: CancellationException) {
                // Rethrown so that cancellation ends the loop instead of being treated as a
                // retryable failure.
                throw fatalLifecycle
            } catch (failure: Exception) {
                if (!belongsToCurrentSession()) break
                val fatal = failure is DrabeNorApiException && failure.statusCode == 401
                if (fatal) break
                // Backoff by consecutive failures. The third failure uses index 2 and waits 5 s;
                // from the fifth on, the index stays at 4 and the wait is 30 s.
                delay(listOf(1_000L, 2_000L, 5_000L, 10_000L, 30_000L)[failures++.coerceAtMost(4)])
            }
        }
    }

    // All three must hold: not closed, network scope alive, and the caller's session still
    // current.
    fun belongsToCurrentSession(): Boolean =
        accepting.get() && network.isActive && current()

    // Throws CancellationException if the session is stale before or after the read, so a late
    // result never reaches the caller; journal or queue errors surface from await.
    suspend fun restore(binding: DrabeNorCallProtectionBinding): JSONArray? {
        if (!belongsToCurrentSession()) throw CancellationException()
        val scope = DrabeNorCallWarningCheckpoint.scope(binding)
        val checkpoint = onDisk { it.restore(scope) }.await()
        if (!belongsToCurrentSession()) throw CancellationException()
        return checkpoint
    }

    fun commit(
        selected: JSONObject,
        checkpoint: JSONArray,
        episodeId: String? = null,
        output: String? = null,
        attemptId: String? = null,
        closed: Boolean = false,
        completed: (Boolean) -> Unit = {},
    ): Boolean {
        if (!belongsToCurrentSession()) return false
        // Round-tripping through strings gives deep copies, so the caller mutating its objects
        // after this call cannot change the queued write.
        val protectedScope = JSONObject(selected.toString())
        val serialized = checkpoint.toString()
        // Checked in UTF-8 bytes; an oversized checkpoint is refused without being queued.
        if (serialized.toByteArray(Charsets.UTF_8).size > 4_194_304) return false
        val protectedWarnings = JSONArray(serialized)
        // Returns true only when the write was queued. completed later gets whether the journal
        // update succeeded, false if the journal never opened, and its exceptions are swallowed.
        // Every commit wakes the sender.
        return pending.trySend { opened ->
            val durable = runCatching {
                opened.getOrThrow().update(
                    protectedScope, protectedWarnings, episodeId, output, attemptId, closed,
                )
            }.getOrDefault(false)
            runCatching { completed(durable) }
            wake.trySend(Unit)
        }.isSuccess
    }

    // Runs the action on the writer and exposes its result. A closed or full queue fails the
    // Deferred at once with IllegalStateException; a journal that failed to open, or an action
    // that throws, fails it with that exception.
    private fun <T> onDisk(action: (DrabeNorCallWarningJournal) -> T): Deferred<T> {
        val deferred = CompletableDeferred<T>()
        val accepted = accepting.get() && pending.trySend { opened ->
            try {
                deferred.complete(action(opened.getOrThrow()))
            } catch (failure: Exception) {
                deferred.completeExceptionally(failure)
            }
        }.isSuccess
        if (!accepted) deferred.completeExceptionally(
            IllegalStateException("Warning journal unavailable"),
        )
        return deferred
    }

    override fun close() {
        // Only the first call does anything, so close is idempotent and safe to reach from both
        // the parent hook and the owner.
        if (!accepting.compareAndSet(true, false)) return
        parentCompletion?.dispose()
        network.cancel()
        // Closing rather than cancelling lets the writer run the operations already buffered
        // before it stops.
        pending.close()
    }

    // The writer is joined first, so all queued writes and the final flush are done before the
    // network loops are awaited.
    suspend fun awaitClosed() {
        writer.join()
        network.coroutineContext[Job]?.join()
    }

    companion object {
        const val PATH = "/api/v1/calls/protection/warnings"
    }
}
