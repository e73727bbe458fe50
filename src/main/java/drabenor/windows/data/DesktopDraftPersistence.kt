/*
 * Queues draft writes on one background thread, delaying each write per account and destination so
 * that a burst of edits ends in one write of the newest draft. save and clearIfUnchanged both go
 * through enqueue under the shared lock. enqueue numbers the change, keeps a copy as pending and
 * replaces any write already scheduled for that key. persist runs later on the worker and writes
 * only if its copy is still the pending one. load reads pending drafts first, and close writes
 * whatever is still pending before it stops the worker.
 */
package drabenor.windows.data

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Persists drafts on a single background worker.  Saves are debounced per
 * account and destination; pending saves are flushed on close.
 */
class DesktopDraftPersistence(
    private val read: (account: String, destination: String) -> DesktopStoredDraft,
    private val write: (account: String, destination: String, draft: DesktopStoredDraft) -> Unit,
    private val debounceMillis: Long = 350L
) : AutoCloseable {
    private data class Key(val account: String, val destination: String)
    /**
     * Kept as a wrapper so persist can compare by identity: two saves of equal drafts still count
     * as separate entries.
     */
    private class Pending(@JvmField val value: DesktopStoredDraft)

    private val lock = Any()
    private val pending = LinkedHashMap<Key, Pending>()
    private val scheduled = LinkedHashMap<Key, ScheduledFuture<*>>()
    private val revisions = LinkedHashMap<Key, Long>()
    /**
     * The counter is shared by all keys, so the first save returns 1 and later revisions keep
     * rising across every destination.
     */
    private var nextRevision = 0L
    private var closed = false
    /**
     * A non-daemon thread keeps the JVM running until queued writes have finished.
     */
    private val worker = ScheduledThreadPoolExecutor(1) { runnable ->
        Thread(runnable, "DrabeNor-drafts").apply { isDaemon = false }
    }.apply {
        removeOnCancelPolicy = true
        setKeepAliveTime(1L, TimeUnit.SECONDS)
        // The only thread exits after one idle second and is started again when new work is
        // queued.
        allowCoreThreadTimeOut(true)
    }

    /** Reads on the worker thread; a draft still waiting to be written wins over the stored one. */
    fun load(account: String, destination: String, onLoaded: (DesktopStoredDraft?) -> Unit) {
        synchronized(lock) {
            if (closed) return
            val key = Key(account, destination)
            worker.execute {
                val latest = synchronized(lock) { pending[key]?.value }
                // A failing read hands null to onLoaded rather than throwing on the worker.
                val draft = latest ?: runCatching { read(account, destination) }.getOrNull()
                onLoaded(draft)
            }
        }
    }

    fun save(account: String, destination: String, draft: DesktopStoredDraft): Long? = synchronized(lock) {
        if (closed) null else enqueue(Key(account, destination), draft, debounceMillis)
    }

    /** Clears the draft only if no other save happened since [revision]. */
    fun clearIfUnchanged(account: String, destination: String, revision: Long): Boolean = synchronized(lock) {
        val key = Key(account, destination)
        // A key with no recorded save gives null, which never equals revision. Example: save
        // returns 5 and a later save returns 6, so clearing with 5 gives false.
        if (closed || revisions[key] != revision) false
        else {
            // The clear is itself a new revision and is written with no delay.
            enqueue(key, DesktopStoredDraft(""), 0L)
            true
        }
    }

    private fun enqueue(key: Key, draft: DesktopStoredDraft, delayMillis: Long): Long {
        nextRevision += 1L
        val revision = nextRevision
        revisions[key] = revision
        // The entities go into a new list, so later changes to the caller's list do not reach the
        // queued draft.
        val update = Pending(draft.copy(entities = draft.entities.toList()))
        pending[key] = update
        scheduled.remove(key)?.cancel(false)
        scheduled[key] = worker.schedule({ persist(key, update) }, delayMillis, TimeUnit.MILLISECONDS)
        return revision
    }

    private fun persist(key: Key, expected: Pending) {
        synchronized(lock) {
            // A newer enqueue has replaced this entry, so this stale task skips the write.
            if (pending[key] !== expected) return
            pending.remove(key)
            scheduled.remove(key)
        }
        // The write runs outside the lock so that a slow write does not block save or load.
        runCatching { write(key.account, key.destination, expected.value) }.onFailure {
            // Keep the failed state pending, unless a newer one replaced it, so close() tries once more.
            synchronized(lock) { pending.putIfAbsent(key, expected) }
        }
    }

    override fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
            scheduled.values.forEach { it.cancel(false) }
            scheduled.clear()
            worker.execute {
                // Pending entries are copied first because persist removes entries from the map.
                val remaining = synchronized(lock) { pending.toMap() }
                remaining.forEach { (key, update) -> persist(key, update) }
            }
            // Tasks already queued, including the final flush, still run after shutdown.
            worker.shutdown()
        }
    }
}
