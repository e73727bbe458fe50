/*
 * Checks signed batches of call results against a fixed protection binding and turns usable
 * entries into risk observations. A caller builds a request with request, sends it, passes the
 * reply to verify (or a payload that has already been verified to parseVerified), and then gives
 * the returned Batch to accept. The request carries the ids still awaiting acknowledgement and the
 * last checkpoint revision, and accept updates both, so each request reflects the batch accepted
 * before it. The seen map keeps a fingerprint per event id, so a redelivered event must match its
 * earlier content and reaches the callback only once.
 */
package drabenor.windows.calls

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Construction fails unless the binding's executor is "local" or "server" and its
 * listenerReference is non-empty.
 */
class DrabeNorCallResultInbox(val binding: DrabeNorCallProtectionBinding) {
    /**
     * observation is null when the result is too old to act on, but the id and fingerprint are
     * still kept for acknowledgement and replay checks.
     */
    data class Result(val id: String, val fingerprint: String, val observation: DrabeNorCallRiskController.Observation?)
    data class Publication(val known: Boolean, val connected: Boolean, val expected: Int, val fresh: Int, val ready: Boolean)
    data class Batch(
        val results: List<Result>,
        val received: List<String>,
        val memory: List<DrabeNorCallConversationMemory.Evidence>,
        val checkpointRevision: Long,
        val audioReady: Boolean,
        val freshSources: Int,
        val observedSources: Int,
        val gap: Boolean,
        val publication: Publication? = null
    )

    /**
     * Maps event id to fingerprint in insertion order, so accept trims the oldest entries first
     * once there are more than 512.
     */
    private val seen = linkedMapOf<String, String>()
    /**
     * Ids to echo as "received" in the next request; parseVerified requires the reply's received
     * list to match this set exactly.
     */
    private val pending = linkedSetOf<String>()
    private var checkpoint = binding.checkpointRevision
    /**
     * Reused as the batch memory when a reply sets memoryUnchanged.
     */
    private var memoryCheckpoint = binding.conversationMemory
    init { require(binding.executor in setOf("local", "server") && binding.listenerReference.isNotEmpty()) }

    fun request(nonce: String): JSONObject = JSONObject().put("protectionId", binding.protectionId)
        .put("callId", binding.callId).put("mediaGeneration", binding.mediaGeneration)
        .put("executionGeneration", binding.executionGeneration).put("nonce", nonce)
        .put("received", JSONArray(pending.toList())).put("waitMillis", 15_000)
        .put("knownCheckpointRevision", checkpoint).put("includeHistoricalFinals", true)

    /**
     * Fails if DrabeNorProtectionSignatures.verify returns null; otherwise the payload it returns
     * is checked like any other.
     */
    fun verify(envelope: JSONObject, request: JSONObject, nowUnix: Long, nowElapsed: Long, roundTripMillis: Long): Batch =
        parseVerified(
            requireNotNull(DrabeNorProtectionSignatures.verify(envelope, "drabenor-call-results-envelope-v1", "drabenor-call-results-v1\u0000".toByteArray())),
            request, nowUnix, nowElapsed, roundTripMillis
        )

    /**
     * Each check throws IllegalArgumentException through require, and nothing in the inbox changes
     * here, so a rejected reply leaves the state for the next request intact.
     */
    fun parseVerified(payload: JSONObject, request: JSONObject, nowUnix: Long, nowElapsed: Long, roundTripMillis: Long): Batch {
        require(roundTripMillis in 0..120_000 && nowElapsed >= 0)
        val historical = payload.getString("scheme") == "drabenor-call-results-v2" &&
            request.optBoolean("includeHistoricalFinals", false)
        val legacy = payload.getString("scheme") == "drabenor-call-results-v1" && binding.executor == "server"
        // V2 requires a request for historical finals; V1 is accepted only from the server executor.
        require(historical || legacy)
        require(payload.getString("executor") == binding.executor)
        require(payload.getString("nonce") == request.getString("nonce"))
        require(payload.getString("callId") == binding.callId && payload.getString("protectionId") == binding.protectionId)
        require(payload.getString("listenerReference") == binding.listenerReference &&
            payload.getString("modelDigest") == binding.model.digest)
        require(number(payload, "mediaGeneration", 1) == binding.mediaGeneration &&
            number(payload, "executionGeneration", 1) == binding.executionGeneration)
        val issued = number(payload, "issuedAtUnix", 1); val expires = number(payload, "expiresAtUnix", 1)
        // The lifetime must be 1 to 30 seconds, and issue time may be up to 300 s ahead of the
        // local clock; for example, issued 1000, expires 1020, now 1010 passes.
        require(issued <= nowUnix + 300 && expires > nowUnix && expires - issued in 1..30)
        val revision = number(payload, "checkpointRevision"); require(revision >= checkpoint)
        val snapshot = number(payload, "serverElapsedMillis", 0, 120_000)
        require(snapshot <= roundTripMillis + 500)
        // Transport time is the round trip minus the server's own processing time; for example, a
        // round trip of 900 and a snapshot of 400 give 500. A snapshot up to 500 ms over the round
        // trip is tolerated and clamped to 0.
        val transport = (roundTripMillis - snapshot).coerceAtLeast(0)
        require(!payload.has("memoryUnchanged") || payload.get("memoryUnchanged") is Boolean)
        // An unchanged memory is only allowed when the revision did not advance and no new memory
        // list is sent.
        val memory = if (payload.optBoolean("memoryUnchanged", false)) {
            require(revision == checkpoint && !payload.has("conversationMemory")); memoryCheckpoint
        } else {
            val source = payload.getJSONArray("conversationMemory"); require(source.length() <= 256)
            (0 until source.length()).map {
                DrabeNorCallConversationMemory.Evidence.parse(source.getJSONObject(it)).also { item ->
                    require(item.generation <= binding.mediaGeneration && item.speaker in binding.speakerAliases.values &&
                        item.speaker != binding.speakerAliases[binding.selfSpeakerReference])
                }
            }
        }
        val receivedArray = payload.getJSONArray("received"); require(receivedArray.length() <= 64)
        // id rejects anything not already in canonical lowercase UUID form, because the
        // round-tripped string must equal the input.
        val received = (0 until receivedArray.length()).map { id(receivedArray.getString(it)) }
        val requested = request.getJSONArray("received").let { array -> (0 until array.length()).map { array.getString(it) }.toSet() }
        // The reply must acknowledge exactly the ids the request listed, with no duplicates.
        require(received.size == received.toSet().size && received.toSet() == requested)
        val coverage = payload.getJSONObject("coverage")
        require(coverage.getString("scope") == "observed_sources" && coverage.get("audioReady") is Boolean)
        val fresh = number(coverage, "freshSources", 0, 64).toInt()
        val observed = number(coverage, "observedSources", 0, 64).toInt()
        // audioReady must be true exactly when at least one source is fresh.
        require(fresh <= observed && coverage.getBoolean("audioReady") == (fresh > 0))
        if (binding.executor != "server") require(fresh == 0 && observed == 0)
        val delivery = payload.getJSONObject("delivery")
        if (historical) require(delivery.get("historyAvailable") is Boolean)
        // Any lost, expired or reset count, or history reported unavailable for a v2 request,
        // marks the batch as having a gap.
        val loss = listOf("lostResults", "expiredResults", "streamResets").map { number(delivery, it) }.any { it > 0 } ||
            (historical && !delivery.getBoolean("historyAvailable"))
        val results = payload.getJSONArray("results"); require(results.length() <= 16)
        // Tracks the last deliverySequence per (mediaGeneration, executionGeneration) pair; within
        // one batch, sequences in each pair must strictly increase.
        val scopes = linkedMapOf<Pair<Long, Long>, Long>()
        val parsed = (0 until results.length()).map {
            val value = results.getJSONObject(it); val eventId = id(value.getString("eventId")); id(value.getString("producerId"))
            require(value.getString("protectionId") == binding.protectionId)
            val generation = number(value, "mediaGeneration", 1, binding.mediaGeneration)
            val execution = number(value, "executionGeneration", 1, binding.executionGeneration)
            require(!value.has("historical") || value.get("historical") is Boolean)
            val archived = historical && value.optBoolean("historical", false)
            // Only archived entries may come from earlier generations; live ones must match the
            // binding's current pair.
            require(archived || generation == binding.mediaGeneration && execution == binding.executionGeneration)
            // A local executor may only return archived history.
            if (binding.executor != "server") require(archived)
            number(value, "sequence", 1)
            number(value, "segment")
            number(value, "revision")
            val deliverySequence = number(value, "deliverySequence", 1)
            val scope = generation to execution
            require(deliverySequence > (scopes[scope] ?: -1L)); scopes[scope] = deliverySequence
            require(value.get("final") is Boolean); val final = value.getBoolean("final")
            // Archived entries must be final.
            require(!archived || final)
            // Archived entries carry their own room, possibly none; live entries always use the
            // binding's room, and a roomId they send must agree with it.
            val scopedRoomId = if (archived) value.originRoom() else binding.roomId
            if (!archived && value.has("roomId")) require(value.originRoom() == scopedRoomId)
            val age = number(value, "ageMillis") + transport
            val sourceId = value.getString("sourceId")
            require(sourceId.length in 1..240)
            val speakerReference = value.getString("speakerReference")
            require(speakerReference in binding.speakerAliases.values && speakerReference != binding.speakerAliases[binding.selfSpeakerReference])
            // Room-scoped source ids have a colon-separated prefix, and others have none; either
            // way, the part before any colon must map through speakerAliases to this
            // speakerReference.
            if (scopedRoomId != null) {
                require(':' in sourceId)
            } else {
                require(':' !in sourceId)
            }
            require(binding.speakerAliases[sourceId.substringBefore(':')] == speakerReference)
            val text = value.getString("text"); require(text.length <= 4_000)
            val assessmentValue = binding.model.verifiedAssessment(value.getJSONObject("assessment"))
            // At most three families, and non-final results carry no warning evidence.
            val evidence = value.getJSONObject("warningEvidence"); require(evidence.length() <= 3 && (final || evidence.length() == 0))
            val certificates = evidence.keys().asSequence().associateWith { family ->
                require(family in setOf("spam", "fraud", "danger")); evidence.getJSONArray(family).let { hashes ->
                    require(hashes.length() <= 1_024)
                    (0 until hashes.length()).map { index -> hashes.getString(index).also { require(Regex("[0-9a-f]{64}").matches(it)) } }.toSet()
                }
            }
            // Age includes transport. For example, ageMillis 9,000 plus transport 1,500 gives
            // 10,500, so a non-final result is dropped, while a final one is kept and flagged
            // stale. The event time is nowElapsed minus age, floored at 0.
            val observation = if (age > 300_000 || !final && age > 10_000) null else DrabeNorCallRiskController.Observation(
                binding.callId, generation, sourceId, deliverySequence, (nowElapsed - age).coerceAtLeast(0), desktopCallAssessment(assessmentValue, text, memory.isNotEmpty()),
                speakerReference, scopedRoomId, null, final, execution, certificates, archived || age > 10_000
            )
            // Fields that can change between redeliveries of the same event are removed, so the
            // fingerprint stays stable.
            val fingerprintPayload = JSONObject(value.toString()).apply {
                remove("ageMillis"); remove("historical"); remove("historySequence")
            }
            Result(eventId, DrabeNorCallProtectionModel.sha256(fingerprintPayload.toString().toByteArray()), observation)
        }
        require(parsed.map(Result::id).toSet().size == parsed.size)
        // A previously seen id with different content fails the whole batch.
        require(parsed.all { seen[it.id] == null || seen[it.id] == it.fingerprint })
        // When transport exceeds 2,000 ms, freshness is not trusted: audioReady becomes false and
        // fresh counts become 0.
        val liveRelation = transport <= 2_000
        val publication = if (coverage.has("publication")) {
            val value = coverage.getJSONObject("publication")
            require(listOf("known", "connected", "ready").all { value.get(it) is Boolean })
            val expected = number(value, "expectedSources", 0, 64).toInt(); val currentFresh = number(value, "freshSources", 0, 64).toInt()
            val known = value.getBoolean("known"); val connected = value.getBoolean("connected"); val ready = value.getBoolean("ready")
            // ready must equal known, connected, a positive expected count and all expected
            // sources fresh.
            require(currentFresh <= expected && ready == (known && connected && expected > 0 && currentFresh == expected))
            // Publication data is only valid for a server executor bound to a room.
            require(binding.executor == "server" && binding.roomId != null)
            Publication(known, connected && liveRelation, expected, if (liveRelation) currentFresh else 0, ready && liveRelation)
        } else null
        return Batch(
            parsed, received, memory, revision, coverage.getBoolean("audioReady") && liveRelation,
            if (liveRelation) fresh else 0, observed, loss, publication
        )
    }

    /**
     * Observations are delivered only for ids not yet in seen, but every result id is queued for
     * acknowledgement, including replays. The 64-entry limit is checked after pending has been
     * updated.
     */
    fun accept(batch: Batch, deliver: (DrabeNorCallRiskController.Observation) -> Unit) {
        require(batch.checkpointRevision >= checkpoint); pending.removeAll(batch.received.toSet())
        batch.results.forEach { result ->
            if (result.id !in seen) {
                result.observation?.let(deliver)
                seen[result.id] = result.fingerprint
            }
            pending += result.id
        }
        require(pending.size <= 64)
        while (seen.size > 512) seen.remove(seen.keys.first())
        checkpoint = batch.checkpointRevision
        memoryCheckpoint = batch.memory
    }

    /**
     * A blank value or the literal text "null" means no room; any other value must be a canonical
     * UUID.
     */
    private fun JSONObject.originRoom(): String? = optString("roomId").takeIf { it.isNotBlank() && it != "null" }?.let(::id)

    companion object {
        // Default maximum is 2^53 - 1, the largest integer a JSON number carries exactly.
        fun number(value: JSONObject, key: String, minimum: Long = 0, maximum: Long = 9_007_199_254_740_991): Long {
            // Only integral JSON values pass; doubles and numeric strings are rejected.
            val raw = value.get(key); require(raw is Int || raw is Long)
            return (raw as Number).toLong().also { require(it in minimum..maximum) }
        }

        private fun id(value: String): String = UUID.fromString(value).toString().also { require(it == value) }
    }
}
