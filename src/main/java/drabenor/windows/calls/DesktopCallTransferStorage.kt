/*
 * Serializes reads and writes of one text record through a single writer coroutine on the IO
 * dispatcher, after a one-time beforeOpen step. Each access checks the session before it queues
 * and again after it finishes. Closing, either directly or when the parent job completes, refuses
 * new work, lets queued operations drain, then cancels the disk scope.
 */
package drabenor.windows.calls

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

class DesktopCallTransferStorage(
    parent: CoroutineScope,
    private val current: () -> Boolean,
    private val readRecord: () -> String?,
    private val writeRecord: (String?) -> Unit,
    beforeOpen: suspend () -> Unit = {},
) : AutoCloseable {
    private val accepting = AtomicBoolean(true)
    private val diskScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Disk operations run one at a time on the single writer coroutine.
    private val operations = Channel<() -> Unit>(16)
    // beforeOpen starts at construction and runs once; runCatching keeps any failure so that every
    // access rethrows it from getOrThrow.
    private val opening = diskScope.async { runCatching { beforeOpen() } }
    private val writer = diskScope.launch {
        for (operation in operations) operation()
    }
    private val parentCompletion: DisposableHandle? =
        parent.coroutineContext[Job]?.invokeOnCompletion { close() }

    init {
        writer.invokeOnCompletion { diskScope.cancel() }
    }

    fun belongsToCurrentSession(): Boolean = accepting.get() && current()

    suspend fun read(): String? =
        access { readRecord() }.also { if (!belongsToCurrentSession()) throw CancellationException() }

    suspend fun write(value: String?) {
        // Size is counted in UTF-8 bytes, and null counts as 0, so a 70,000-byte value fails with
        // IllegalArgumentException before any disk access.
        require(value?.toByteArray()?.size ?: 0 <= 65_536)
        access { writeRecord(value) }
        if (!belongsToCurrentSession()) throw CancellationException()
    }

    private suspend fun <T> access(operation: () -> T): T {
        if (!belongsToCurrentSession()) throw CancellationException()
        opening.await().getOrThrow()
        val result = CompletableDeferred<T>()
        // trySend never suspends: it fails when 16 operations are already queued or the channel is
        // closed, and either case becomes IllegalStateException.
        val submitted = belongsToCurrentSession() && operations.trySend {
            try { result.complete(operation()) } catch (failure: Exception) {
                result.completeExceptionally(failure)
            }
        }.isSuccess
        if (!submitted) throw IllegalStateException("Call transfer journal unavailable")
        return result.await()
    }

    override fun close() {
        // compareAndSet makes close idempotent; closing the channel still lets the writer finish
        // queued operations before its completion cancels diskScope.
        if (accepting.compareAndSet(true, false)) {
            parentCompletion?.dispose()
            operations.close()
        }
    }

    suspend fun awaitClosed() = writer.join()
}
