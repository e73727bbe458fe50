/*
 * Keeps a size-capped JSON journal of call-warning episodes and the delivery events they produce,
 * loaded and saved through the injected read and write functions. update creates one record per
 * episode from the checkpoint, and stage moves each record through a small playback state machine,
 * queuing one event for each accepted change. Queued events leave only in batches: request hands
 * out up to 16 under a fresh nonce, and acknowledge or acceptVerified removes exactly those once a
 * matching receipt arrives. restore, update, flush and request run prune first, which ages calls
 * and events against a 24-hour window.
 */
package drabenor.windows.calls

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * clock must return epoch milliseconds. The constructor throws if the saved text is oversized, is
 * not version 1, or exceeds the call or event caps.
 */
internal class DrabeNorCallWarningJournal(
    private val read: () -> String?,
    private val write: (String) -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // True only while the most recent persist succeeded; volatile so it can be read without taking
    // the lock.
    @Volatile internal var durable = false; private set
    private var root = JSONObject().put("version", 1).put("calls", JSONObject())
        .put("events", JSONArray()).put("expired", 0L)
    // Stays true after a failed write, so the next flush retries it.
    private var dirty = false
    init {
        read()?.let { value ->
            require(value.toByteArray(Charsets.UTF_8).size <= MAX_BYTES)
            val parsed = JSONObject(value)
            require(parsed.getInt("version") == 1)
            require(parsed.getJSONObject("calls").length() <= MAX_CALLS &&
                parsed.getJSONArray("events").length() <= MAX_EVENTS)
            root = parsed
        }
        prune()
        // Audio that was playing when the journal was last written cannot still be playing.
        calls().keys().asSequence().toList().forEach { key ->
            val call = calls().getJSONObject(key)
            val records = call.getJSONObject("records")
            records.keys().asSequence().toList().forEach { id ->
                val record = records.getJSONObject(id)
                if (record.optBoolean("started") && !record.optBoolean("terminal"))
                    // A record that is started but not terminal already holds an attemptId, so
                    // this passes stage's same-attempt check and queues an event unless that
                    // episode's receipts expired.
                    stage(call, record, "audio_interrupted", record.getString("attemptId"))
            }
        }
        // Writes even when nothing changed, so durable reflects whether the loaded state was
        // saved.
        persist()
    }

    @Synchronized internal fun restore(scope: JSONObject): JSONArray? {
        prune()
        val call = calls().optJSONObject(key(scope)) ?: return null
        // The key uses only listenerReference and callId, so a stored call with a different
        // protectionId or modelDigest throws here.
        require(sameScope(call.getJSONObject("scope"), scope))
        // The string round-trip hands back a copy, so callers cannot alter the stored checkpoint.
        return if (call.getBoolean("closed")) null else JSONArray(call.getJSONArray("checkpoint").toString())
    }

    @Synchronized internal fun update(scope: JSONObject, checkpoint: JSONArray, episodeId: String? = null,
        output: String? = null, attemptId: String? = null, closed: Boolean = false): Boolean {
        prune()
        val key = key(scope)
        // An unknown scope inserts a new call, capped at MAX_CALLS, before the full scope
        // comparison below.
        val call = calls().optJSONObject(key) ?: JSONObject().put("scope", JSONObject(scope.toString()))
            .put("records", JSONObject()).put("closed", false).put("checkpoint", JSONArray())
            .put("updatedAt", clock()).also {
                require(calls().length() < MAX_CALLS); calls().put(key, it)
            }
        require(sameScope(scope, call.getJSONObject("scope")))
        // A closed call takes no further changes; flush only reports durability.
        if (call.getBoolean("closed")) return flush()
        require(checkpoint.length() <= 3)
        for (index in 0 until checkpoint.length()) {
            val saved = checkpoint.getJSONObject(index)
            val id = saved.getString("episodeId")
            // Only first-seen episodes get a record and a confirmed event; repeats leave existing
            // records untouched.
            if (!call.getJSONObject("records").has(id)) {
                require(call.getJSONObject("records").length() < MAX_RECORDS)
                val metadata = JSONObject()
                // Every METADATA key must be present in the checkpoint entry, or get throws.
                METADATA.forEach { metadata.put(it, saved.get(it)) }
                val record = JSONObject().put("metadata", metadata).put("sequence", 0L)
                    .put("displayed", false).put("started", false).put("terminal", false)
                call.getJSONObject("records").put(id, record)
                stage(call, record, "confirmed", null)
            }
        }
        call.put("checkpoint", JSONArray(checkpoint.toString())).put("updatedAt", clock())
        if (episodeId != null && output != null)
            // An output for an episode with no record is dropped without error.
            call.getJSONObject("records").optJSONObject(episodeId)?.let { stage(call, it, output, attemptId) }
        if (closed) call.put("closed", true).put("checkpoint", JSONArray())
        dirty = true
        return persist()
    }

    // Each accepted change raises the record's sequence by one: a new record goes 0 to 1 on
    // confirmed and 1 to 2 on displayed. Duplicate stages return early and emit nothing.
    private fun stage(call: JSONObject, record: JSONObject, output: String, attempt: String?) {
        // Once audio has finished, only the displayed flag can still change.
        if (record.optBoolean("completed") && output != "displayed") return
        when (output) {
            "confirmed" -> require(record.getLong("sequence") == 0L)
            "displayed" -> { if (record.getBoolean("displayed")) return; record.put("displayed", true) }
            "audio_started" -> {
                // Demands the canonical UUID string form, so a valid UUID written in uppercase is
                // rejected.
                require(attempt?.let { UUID.fromString(it).toString() == it } == true)
                if (record.optString("attemptId") == attempt && record.getBoolean("started")) return
                // A new attempt may start only when none is active.
                require(!record.getBoolean("started") || record.getBoolean("terminal"))
                record.put("attemptId", attempt).put("started", true).put("terminal", false)
            }
            "audio_finished", "audio_interrupted" -> {
                require(attempt?.let { UUID.fromString(it).toString() == it } == true)
                if (record.optString("attemptId") == attempt && record.getBoolean("terminal")) return
                if (output == "audio_finished") require(record.optString("attemptId") == attempt && record.getBoolean("started"))
                else require(record.optString("attemptId") == attempt || !record.getBoolean("started") || record.getBoolean("terminal"))
                if (record.optString("attemptId") != attempt) record.put("started", false)
                record.put("attemptId", attempt).put("terminal", true)
                if (output == "audio_finished") record.put("completed", true)
            }
            else -> error("Unknown warning output stage")
        }
        val sequence = record.getLong("sequence") + 1L
        // With expired receipts the state still changes, but neither the sequence nor an event is
        // written.
        if (record.optBoolean("receiptsExpired")) return
        record.put("sequence", sequence)
        val event = JSONObject(record.getJSONObject("metadata").toString())
        SCOPE.forEach { event.put(it, call.getJSONObject("scope").get(it)) }
        root.getJSONArray("events").put(event.put("eventId", UUID.randomUUID().toString())
            .put("sequence", sequence).put("stage", output)
            .put("attemptId", attempt ?: JSONObject.NULL).put("observedAtMillis", clock()))
        dirty = true
    }

    // Writes only when something changed; otherwise returns the last write's outcome.
    @Synchronized internal fun flush(): Boolean { prune(); return if (dirty) persist() else durable }

    // The nonce is not stored, so the caller must pass this same object back to acknowledge.
    @Synchronized internal fun request(): JSONObject? {
        flush()
        val events = root.getJSONArray("events")
        if (events.length() == 0) return null
        return JSONObject().put("nonce", UUID.randomUUID().toString()).put("events", JSONArray().also {
            // The oldest 16 events at most, copied so later changes do not affect the batch.
            for (index in 0 until minOf(16, events.length()))
                it.put(JSONObject(events.getJSONObject(index).toString()))
        })
    }

    // A null result from the verifier throws instead of returning false.
    @Synchronized internal fun acknowledge(request: JSONObject, envelope: JSONObject): Boolean =
        acceptVerified(request, requireNotNull(DrabeNorProtectionSignatures.verify(
            envelope, "drabenor-call-warnings-envelope-v1", "drabenor-call-warnings-v1\u0000"
                .toByteArray(Charsets.UTF_8))))

    @Synchronized internal fun acceptVerified(request: JSONObject, payload: JSONObject): Boolean {
        require(payload.getString("scheme") == "drabenor-call-warning-receipt-v1" &&
            payload.getString("nonce") == request.getString("nonce"))
        val issued = DrabeNorCallResultInbox.number(payload, "issuedAtUnix", 1)
        val expires = DrabeNorCallResultInbox.number(payload, "expiresAtUnix", 1)
        val now = clock() / 1_000
        // Example with now 1010: issued 1000 and expires 1020 pass, since 1020 is after now and
        // the 20-second span lies in 1..30. Issued may be at most 300 seconds ahead of now.
        require(issued <= now + 300 && expires > now && expires - issued in 1..30)
        val events = request.getJSONArray("events")
        val expected = (0 until events.length()).map { events.getJSONObject(it).getString("eventId") }.toSet()
        val received = payload.getJSONArray("received").let { array -> (0 until array.length()).map { array.getString(it) } }
        // The receipt must name every sent event exactly once; a duplicate or missing id fails the
        // size or set check.
        require(received.size == expected.size && received.toSet() == expected)
        val remaining = JSONArray()
        root.getJSONArray("events").let { array -> for (index in 0 until array.length()) {
            val event = array.getJSONObject(index)
            if (event.getString("eventId") !in expected) remaining.put(event)
        } }
        root.put("events", remaining)
        dirty = true
        return persist()
    }

    // With TTL 86,400,000 ms, an event observed 90,000 ms in the future has age −90,000, outside
    // the window, and expires its whole episode.
    private fun prune() {
        val now = clock()
        // An event outside the skew/TTL window expires every event of its episode.
        val old = (0 until root.getJSONArray("events").length()).map { root.getJSONArray("events").getJSONObject(it) }
            .filter { val age = now - it.getLong("observedAtMillis"); age !in -60_000L until TTL_MILLIS }
        val expired = old.map { it.getString("episodeId") }.toSet()
        val remaining = JSONArray()
        var removed = 0
        root.getJSONArray("events").let { array -> for (index in 0 until array.length()) {
            val event = array.getJSONObject(index)
            if (event.getString("episodeId") !in expired) remaining.put(event) else removed++
        } }
        root.put("events", remaining)
        // Events carry the scope fields, so key() maps them back to their call.
        val pending = (0 until remaining.length()).map { key(remaining.getJSONObject(it)) }.toSet()
        calls().keys().asSequence().toList().forEach { key ->
            val call = calls().getJSONObject(key)
            val records = call.getJSONObject("records")
            // The mark applies to every call holding a record with an expired episode id.
            expired.forEach { records.optJSONObject(it)?.put("receiptsExpired", true) }
            val age = now - call.getLong("updatedAt")
            // A call survives only while fresh and either open or still owed receipts; a closed
            // call with no queued events is dropped right away.
            if (age in -60_000L until TTL_MILLIS && (!call.getBoolean("closed") || key in pending)) return@forEach
            calls().remove(key); dirty = true
        }
        if (removed > 0) { root.put("expired", root.optLong("expired") + removed); dirty = true }
    }

    // Clears dirty and sets durable only after a successful write; any exception, including the
    // size and event caps, returns false.
    private fun persist(): Boolean {
        dirty = true
        durable = false
        return try {
            val encoded = root.toString()
            require(encoded.toByteArray(Charsets.UTF_8).size <= MAX_BYTES && root.getJSONArray("events").length() <= MAX_EVENTS)
            write(encoded)
            dirty = false
            durable = true
            true
        } catch (e: Exception) { false }
    }

    private fun calls() = root.getJSONObject("calls")
    // Two scopes with the same listenerReference and callId share a key even if other fields
    // differ.
    private fun key(scope: JSONObject) = "${scope.getString("listenerReference")}:${scope.getString("callId")}"
    private fun sameScope(left: JSONObject, right: JSONObject) = SCOPE.all { left.getString(it) == right.getString(it) }

    internal companion object {
        const val TTL_MILLIS = 24L * 60L * 60L * 1_000L
        const val MAX_BYTES = 4_194_304
        private const val MAX_CALLS = 32
        private const val MAX_EVENTS = 2_048
        private const val MAX_RECORDS = 1_024
        val SCOPE = listOf("protectionId", "callId", "listenerReference", "modelDigest")
        val METADATA = listOf("episodeId", "family", "category", "mediaGeneration",
            "executionGeneration", "sourceId", "speakerReference", "evidenceDigest")
    }
}
