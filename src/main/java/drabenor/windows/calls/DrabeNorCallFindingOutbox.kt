/*
 * Keeps call findings in a bounded outbox that lives in memory and is mirrored to storage as one
 * versioned JSON snapshot through the injected read and write functions. Construction restores the
 * snapshot. After that, enqueue, next, acknowledge, reject and retry change the map, and each
 * change attempts a write through persist. Entries expire five minutes after creation, retries
 * back off by retryDelay, and trim evicts the oldest entries to stay within count and byte limits.
 * If the first read throws, writes are held back until maintain restores successfully, and
 * maintenanceDelay tells the caller when maintain is next due. Public methods synchronize on the
 * instance.
 */
package drabenor.windows.calls

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Bounded, persisted queue of call findings awaiting delivery. */
internal class DrabeNorCallFindingOutbox(
    private val read: () -> String?,
    private val write: (String) -> Unit,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * One queued finding: payload is the finding JSON with allowHistoricalDelivery set, nextAt is
     * the earliest time it should be sent, and attempts counts the failed tries so far.
     */
    data class Entry(
        val eventId: String,
        val payload: String,
        val createdAt: Long,
        val nextAt: Long,
        val attempts: Int,
    )

    /**
     * queued, loaded and durable are filled in by stats(); the other counts are running totals
     * carried across restarts under epoch.
     */
    data class Stats(
        val queued: Int = 0,
        val loaded: Boolean = false,
        val durable: Boolean = false,
        val epoch: String = "",
        val delivered: Long = 0L,
        val expired: Long = 0L,
        val capacityDropped: Long = 0L,
        val retryExhausted: Long = 0L,
        val rejected: Long = 0L,
        val invalid: Long = 0L,
        val corruptSnapshots: Long = 0L,
        val storageFailures: Long = 0L,
    )

    /**
     * Keyed by eventId; next selects by nextAt and trim by createdAt, so insertion order only
     * affects the layout of the snapshot.
     */
    private val entries = linkedMapOf<String, Entry>()
    /**
     * A fresh epoch that restore replaces with the stored one when the snapshot carries counters.
     */
    private var counters = Stats(epoch = UUID.randomUUID().toString())
    /**
     * Stays true until read succeeds; while true, persist only marks dirty, so an unread snapshot
     * is never overwritten.
     */
    private var restorePending = true
    private var dirty = false

    init {
        // Runs only when read did not throw; otherwise maintain retries the restore later.
        if (restore()) {
            prune(clock())
            trim()
            persist()
        }
    }

    @Synchronized
    fun enqueue(body: JSONObject): Boolean {
        val now = clock()
        // Reparsing makes a separate object, so setting the flag leaves the caller's body
        // unchanged.
        val historical = JSONObject(body.toString())
            .put("allowHistoricalDelivery", true)
            .toString()
        val eventId = body.optString("eventId")
        val entry = Entry(eventId, historical, now, now, 0)
        // A missing or malformed eventId, an oversized payload or a bad timestamp all fail here
        // and are counted as invalid.
        if (!valid(entry)) {
            counters = counters.copy(invalid = counters.invalid + 1)
            persist()
            return false
        }
        prune(now)
        // A duplicate with an identical payload is an idempotent success; the same id with a
        // different payload is refused and counted.
        val existing = entries[eventId]
        if (existing != null) {
            if (existing.payload == historical) {
                if (dirty) persist()
                return true
            }
            counters = counters.copy(invalid = counters.invalid + 1)
            persist()
            return false
        }
        entries[eventId] = entry
        trim()
        persist()
        // Can be false when trim evicted the new entry itself to meet the limits.
        return entries.containsKey(eventId)
    }

    @Synchronized
    fun next(): Entry? {
        if (prune(clock())) persist()
        // May return an entry whose nextAt is still in the future, so the caller must compare it
        // with the clock; the entry stays queued until acknowledged, rejected or retried.
        return entries.values.minByOrNull { it.nextAt }
    }

    @Synchronized
    fun acknowledge(eventId: String) {
        // Unknown ids are ignored, with no counter change and no write.
        if (entries.remove(eventId) != null) {
            counters = counters.copy(delivered = counters.delivered + 1)
            persist()
        }
    }

    @Synchronized
    fun reject(eventId: String) {
        if (entries.remove(eventId) != null) {
            counters = counters.copy(rejected = counters.rejected + 1)
            persist()
        }
    }

    @Synchronized
    fun retry(eventId: String) {
        val entry = entries[eventId] ?: return
        val attempts = entry.attempts + 1
        val now = clock()
        // Expiry is checked before the attempt limit. Example: createdAt 0, first retry at now
        // 2000 gives attempts 1 and nextAt min(300000, 3000) = 3000. The tenth retry removes the
        // entry, so at most nine retries are rescheduled.
        if (now - entry.createdAt >= TTL_MILLIS) {
            entries.remove(eventId)
            counters = counters.copy(expired = counters.expired + 1)
        } else if (attempts >= MAX_ATTEMPTS) {
            entries.remove(eventId)
            counters = counters.copy(retryExhausted = counters.retryExhausted + 1)
        } else entries[eventId] = entry.copy(
            nextAt = minOf(entry.createdAt + TTL_MILLIS, now + retryDelay(attempts)),
            attempts = attempts,
        )
        persist()
    }

    /**
     * Any failed require or parse exception yields false. createdAt must fall within the last TTL
     * and at most 60 s ahead, nextAt within the TTL window, and attempts in 0..9.
     */
    private fun valid(entry: Entry): Boolean = runCatching {
        val now = clock()
        require(UUID.fromString(entry.eventId).toString() == entry.eventId)
        require(entry.payload.toByteArray(Charsets.UTF_8).size <= MAX_ITEM_BYTES)
        val body = JSONObject(entry.payload)
        require(body.getString("eventId") == entry.eventId && body.getBoolean("allowHistoricalDelivery"))
        require(entry.createdAt in now - TTL_MILLIS + 1..now + CREATED_FUTURE_SKEW_MILLIS)
        require(entry.nextAt in entry.createdAt..entry.createdAt + TTL_MILLIS)
        require(entry.attempts in 0 until MAX_ATTEMPTS)
    }.isSuccess

    /**
     * durable is true only once the snapshot is loaded and the latest write succeeded.
     */
    @Synchronized
    fun stats(): Stats = counters.copy(
        queued = entries.size, loaded = !restorePending, durable = !restorePending && !dirty,
    )

    @Synchronized
    fun maintain(): Stats {
        if (restorePending) restore()
        if (prune(clock()) || dirty) persist()
        return stats()
    }

    @Synchronized
    fun maintenanceDelay(): Long? {
        val now = clock()
        return listOfNotNull(
            entries.values.minOfOrNull { it.createdAt + TTL_MILLIS },
            if (dirty || restorePending) now + STORAGE_RETRY_MILLIS else null,
        ).minOrNull()?.let { (it - now).coerceAtLeast(1L) }
    }

    private fun prune(now: Long): Boolean {
        var changed = false
        // Iterates over a copy because entries are removed inside the loop. Entries dated beyond
        // the future skew are counted as invalid rather than expired.
        entries.values.toList().forEach { entry ->
            // Keep entries that are neither expired nor dated too far in the future.
            if (now - entry.createdAt < TTL_MILLIS && entry.createdAt <= now + CREATED_FUTURE_SKEW_MILLIS) {
                return@forEach
            }
            changed = true
            val expired = now - entry.createdAt >= TTL_MILLIS
            if (expired) counters = counters.copy(expired = counters.expired + 1)
            else counters = counters.copy(invalid = counters.invalid + 1)
            entries.remove(entry.eventId)
        }
        if (changed) dirty = true
        return changed
    }

    private fun restore(): Boolean {
        // A throwing read leaves restorePending true and returns false, so no write happens until
        // a later maintain reads successfully.
        val raw = try { read() } catch (_: Exception) {
            counters = counters.copy(storageFailures = counters.storageFailures + 1)
            dirty = true
            return false
        }
        restorePending = false
        // No stored snapshot: start with whatever is in memory.
        if (raw == null) return true
        try {
            require(raw.toByteArray(Charsets.UTF_8).size <= MAX_BYTES)
            // Accepts a bare entries array, which has no version or counters, or the versioned
            // object written by encoded.
            val root = if (raw.trimStart().startsWith("[")) null else JSONObject(raw)
            require(root == null || root.getInt("version") == VERSION)
            val array = root?.getJSONArray("entries") ?: JSONArray(raw)
            require(array.length() <= MAX_ENTRIES)
            val parsed = (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                Entry(
                    item.getString("eventId"),
                    item.getString("payload"),
                    item.getLong("createdAt"),
                    item.getLong("nextAt"),
                    item.getInt("attempts"),
                )
            }
            // Stored totals are added to in-memory ones, since writes that failed before a late
            // restore were already counted; each stored total is clamped.
            root?.optJSONObject("counters")?.let { stored ->
                val epoch = stored.optString("epoch")
                require(UUID.fromString(epoch).toString() == epoch)
                counters = counters.copy(
                    epoch = epoch,
                    delivered = counters.delivered + stored.clamped("delivered"),
                    expired = counters.expired + stored.clamped("expired"),
                    capacityDropped = counters.capacityDropped + stored.clamped("capacityDropped"),
                    retryExhausted = counters.retryExhausted + stored.clamped("retryExhausted"),
                    rejected = counters.rejected + stored.clamped("rejected"),
                    invalid = counters.invalid + stored.clamped("invalid"),
                    corruptSnapshots = counters.corruptSnapshots + stored.clamped("corruptSnapshots"),
                    storageFailures = counters.storageFailures + stored.clamped("storageFailures"),
                )
            }
            // ram holds entries enqueued before the restore succeeded. A snapshot entry wins on a
            // shared id, and a differing payload is counted invalid. An expired snapshot entry
            // also drops the RAM copy.
            val ram = LinkedHashMap(entries)
            entries.clear()
            parsed.forEach { entry ->
                when {
                    clock() - entry.createdAt >= TTL_MILLIS -> {
                        ram.remove(entry.eventId)
                        counters = counters.copy(expired = counters.expired + 1)
                    }
                    valid(entry) -> {
                        if (ram[entry.eventId]?.payload.let { it != null && it != entry.payload }) {
                            counters = counters.copy(invalid = counters.invalid + 1)
                        }
                        entries[entry.eventId] = entry
                    }
                    else -> counters = counters.copy(invalid = counters.invalid + 1)
                }
            }
            ram.forEach { if (!entries.containsKey(it.key)) entries[it.key] = it.value }
        } catch (_: Exception) {
            counters = counters.copy(corruptSnapshots = counters.corruptSnapshots + 1)
        }
        trim()
        // Forces the next persist to rewrite the snapshot in the current format.
        dirty = true
        return true
    }

    /**
     * optLong yields 0 for a missing or non-numeric field, and the result is held within
     * 0..MAX_COUNTER.
     */
    private fun JSONObject.clamped(name: String): Long =
        optLong(name).coerceIn(0L, MAX_COUNTER)

    private fun trim() {
        // Evicts the smallest createdAt until both limits hold; each pass re-encodes the whole
        // snapshot to measure it.
        while (entries.size > MAX_ENTRIES || encoded().toByteArray(Charsets.UTF_8).size > MAX_BYTES) {
            val oldest = entries.values.minByOrNull { it.createdAt } ?: return
            entries.remove(oldest.eventId)
            counters = counters.copy(capacityDropped = counters.capacityDropped + 1)
        }
    }

    private fun encoded(): String {
        val array = JSONArray()
        entries.values.forEach { entry ->
            array.put(
                JSONObject()
                    .put("eventId", entry.eventId)
                    .put("payload", entry.payload)
                    .put("createdAt", entry.createdAt)
                    .put("nextAt", entry.nextAt)
                    .put("attempts", entry.attempts),
            )
        }
        return JSONObject()
            .put("version", VERSION)
            .put("entries", array)
            .put("counters", JSONObject()
                .put("epoch", counters.epoch)
                .put("delivered", counters.delivered)
                .put("expired", counters.expired)
                .put("capacityDropped", counters.capacityDropped)
                .put("retryExhausted", counters.retryExhausted)
                .put("rejected", counters.rejected)
                .put("invalid", counters.invalid)
                .put("corruptSnapshots", counters.corruptSnapshots)
                .put("storageFailures", counters.storageFailures))
            .toString()
    }

    private fun persist() {
        // Set first so that a failed or skipped write leaves the state marked unsaved.
        dirty = true
        if (restorePending) return
        trim()
        try {
            write(encoded())
            dirty = false
        } catch (_: Exception) {
            counters = counters.copy(storageFailures = counters.storageFailures + 1)
        }
    }

    companion object {
        const val TTL_MILLIS = 5 * 60_000L
        const val MAX_ENTRIES = 32
        const val MAX_BYTES = 8 * 1024 * 1024
        const val MAX_ITEM_BYTES = 768 * 1024
        const val MAX_ATTEMPTS = 10
        const val STORAGE_RETRY_MILLIS = 30L * 1000L
        /**
         * The delay after the given failed attempt: 1 s, 3 s, 10 s, 30 s, then 60 s for attempt 5
         * and later.
         */
        fun retryDelay(attempt: Int): Long = when (attempt) {
            1 -> 1_000L
            2 -> 3_000L
            3 -> 10_000L
            4 -> 30_000L
            else -> 60_000L
        }
        /**
         * True for 408, 425, 428, 429 and any 5xx status.
         */
        fun retryable(statusCode: Int): Boolean =
            statusCode in setOf(408, 425, 428, 429) || statusCode in 500..599
        /**
         * restore requires an exact match for object snapshots.
         */
        private const val VERSION = 2
        private const val CREATED_FUTURE_SKEW_MILLIS = 60_000L
        private const val MAX_COUNTER = 1_000_000_000L
    }
}
