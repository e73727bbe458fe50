/*
 * Builds JSON requests that move a call's protection work between a local and a server executor,
 * and checks the signed replies. A transfer object holds one binding, one operation id and a fixed
 * source set, all validated in the constructor. request assembles the outgoing body for each
 * action. verify checks the envelope signature and hands the payload to parseVerified, which
 * rebuilds the expected request and checks every reply field against the binding before returning
 * a Result. The mutable localChallenge is set from outside and must hold the reply's challenge
 * before a local COMMIT with readiness is built or checked.
 */
package drabenor.windows.calls

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every require in this class throws IllegalArgumentException, so any malformed input or
 * mismatched reply surfaces as that exception and never as a partial Result.
 */
internal class DrabeNorCallTransferProtocol {
    /**
     * The wire string is compared with the payload's "action" field in parseVerified.
     */
    enum class Action(val wire: String) { PREPARE("prepare"), STATE("state"), COMMIT("commit"), CANCEL("cancel") }

    /**
     * localChallenge carries the token from a verified reply, or null when the reply has none.
     */
    data class Result(val phase: String, val binding: DrabeNorCallProtectionBinding, val runtimeStatus: String, val candidateReady: Boolean, val gap: Boolean, val localChallenge: String? = null)

    /**
     * Read by validateLocalReady and by request when readiness is given; this class never assigns
     * it.
     */
    var localChallenge: String? = null

    val binding: DrabeNorCallProtectionBinding
    val operationId: String
    val sourceIds: Set<String>
    val reason: String

    /**
     * The operationId defaults to a fresh random UUID, so each new object starts a new operation
     * unless an id is passed in.
     */
    constructor(binding: DrabeNorCallProtectionBinding, sourceIds: Set<String>, reason: String, operationId: String = UUID.randomUUID().toString()) {
        this.binding = binding
        this.sourceIds = sourceIds
        this.reason = reason
        this.operationId = operationId
        // listenerReference must be exactly 64 lowercase hex characters, and a binding without a
        // room must allow direct audio.
        require(binding.executor in setOf("local", "server") && (binding.roomId != null || binding.directAudioAllowed) && Regex("[0-9a-f]{64}").matches(binding.listenerReference))
        require(binding.selfSpeakerReference in binding.speakerAliases)
        // The upper bound leaves room for the +1 that parseVerified applies on commit; for
        // example, generation 5 expects 6 in a committed reply, still within MAX_INTEGER.
        require(binding.executionGeneration in 1L..<MAX_INTEGER)
        // Round-tripping through UUID rejects uppercase or otherwise non-canonical spellings, so
        // string comparisons against the id stay exact.
        require(UUID.fromString(operationId).toString() == operationId)
        // nextExecutor is read from binding, which is already assigned above. A move back to local
        // needs reason "recovered"; a move to the server needs one of the four load reasons.
        require(if (nextExecutor == "local") reason == "recovered" else reason in setOf("thermal", "power_save", "overload", "processor_unavailable"))
        require(sourceIds.size in 1..64)
        for (sourceId in sourceIds) {
            val speaker = sourceId.substringBefore(':')
            // With a room, each id has the form speaker:rest. Without a room there must be exactly
            // one id and it must contain no colon, so substringBefore returns the whole id as the
            // speaker. The speaker's alias may not equal the self speaker's alias.
            require(sourceId.length in 1..240 && (if (binding.roomId != null) ':' in sourceId else ':' !in sourceId && sourceIds.size == 1) && speaker in binding.speakerAliases && binding.speakerAliases[speaker] != binding.speakerAliases[binding.selfSpeakerReference])
        }
    }

    /**
     * Always the opposite of the binding's current executor.
     */
    val nextExecutor: String
        get() = if (binding.executor == "local") "server" else "local"

    /**
     * readiness and sourceBoundary are optional extras, and each is allowed only on COMMIT toward
     * one particular executor.
     */
    fun request(
        action: Action,
        nonce: String = UUID.randomUUID().toString(),
        readiness: DrabeNorCallLocalWork.Readiness? = null,
        sourceBoundary: DrabeNorCallAudioOrigin.Range? = null,
    ): JSONObject {
        require(UUID.fromString(nonce).toString() == nonce)
        val result = JSONObject()
            .put("operationId", operationId)
            .put("protectionId", binding.protectionId)
            .put("callId", binding.callId)
            .put("mediaGeneration", binding.mediaGeneration)
            .put("executionGeneration", binding.executionGeneration)
            .put("modelDigest", binding.model.digest)
            .put("nonce", nonce)
        // Only PREPARE carries the transfer details. Source ids are sorted so the array's string
        // form is stable for the comparison in parseVerified.
        if (action == Action.PREPARE) {
            result
                .put("checkpointRevision", binding.checkpointRevision)
                .put("nextExecutor", nextExecutor)
                .put("sourceIds", JSONArray(sourceIds.sorted()))
                .put("reason", reason)
        }
        // A readiness report needs a COMMIT to local for this operation and checkpoint, covering
        // exactly the constructor's sources.
        if (readiness != null) {
            require(action == Action.COMMIT && nextExecutor == "local" && readiness.operationId == operationId)
            require(readiness.checkpointRevision == binding.checkpointRevision && readiness.sources.keys == sourceIds)
            val watermarks = JSONObject()
            // Sorted so the watermark objects are built in a stable key order.
            for ((sourceId, point) in readiness.sources.toSortedMap()) {
                val value = JSONObject().put("sequence", point.processed).put("samples", point.processedSamples)
                point.origin?.let { origin ->
                    value.put(
                        "origin",
                        JSONObject()
                            .put("epoch", origin.epoch.toString())
                            .put("startSample", origin.start)
                            .put("endSample", origin.end),
                    )
                }
                watermarks.put(sourceId, value)
            }
            // requireNotNull throws if no challenge has been stored yet.
            val value = JSONObject()
                .put("challenge", requireNotNull(localChallenge))
                .put("checkpointRevision", readiness.checkpointRevision)
                .put("remainingMillis", readiness.remainingMillis)
                .put("sourceWatermarks", watermarks)
            // The object just built goes through the same check that incoming requests get, so
            // both paths enforce one rule set.
            validateLocalReady(value)
            result.put("localReady", value)
        }
        // A source boundary is allowed only on a COMMIT to the server for a call without a room.
        if (sourceBoundary != null) {
            require(action == Action.COMMIT && nextExecutor == "server" && binding.roomId == null)
            result.put(
                "sourceBoundary",
                JSONObject()
                    .put("epoch", sourceBoundary.epoch.toString())
                    .put("startSample", sourceBoundary.start)
                    .put("endSample", sourceBoundary.end),
            )
        }
        return result
    }

    fun verify(envelope: JSONObject, action: Action, request: JSONObject, nowUnix: Long): Result {
        // The trailing NUL separates the context label from whatever the signature helper appends.
        val contextBytes = "drabenor-call-transfer-v1\u0000".toByteArray(Charsets.UTF_8)
        val payload = requireNotNull(DrabeNorProtectionSignatures.verify(envelope, "drabenor-call-transfer-envelope-v1", contextBytes))
        return parseVerified(payload, action, request, nowUnix)
    }

    /**
     * request is the body that was sent. It is checked again here so a reply cannot be matched to
     * a body that this operation would not have produced.
     */
    fun parseVerified(payload: JSONObject, action: Action, request: JSONObject, nowUnix: Long): Result {
        val nonce = request.getString("nonce")
        // The expected body is rebuilt from the same nonce. Optional parts are validated and then
        // copied in, so the key comparison below also covers them.
        val expectedRequest = this.request(action, nonce)
        if (request.has("localReady")) {
            require(action == Action.COMMIT && nextExecutor == "local")
            validateLocalReady(request.getJSONObject("localReady"))
            expectedRequest.put("localReady", request.getJSONObject("localReady"))
        }
        if (request.has("sourceBoundary")) {
            require(action == Action.COMMIT && nextExecutor == "server" && binding.roomId == null)
            val boundary = request.getJSONObject("sourceBoundary")
            require(boundary.keys().asSequence().toSet() == setOf("epoch", "startSample", "endSample"))
            require(UUID.fromString(boundary.getString("epoch")).toString() == boundary.getString("epoch") && integer(boundary, "endSample") > integer(boundary, "startSample"))
            expectedRequest.put("sourceBoundary", boundary)
        }
        // Key sets must match exactly. Arrays and objects are compared by their string form,
        // numbers through integer so Int and Long compare equal, and other values with equals.
        require(request.keys().asSequence().toSet() == expectedRequest.keys().asSequence().toSet() && expectedRequest.keys().asSequence().all { key -> when (val expected = expectedRequest.get(key)) { is JSONArray -> request.get(key) is JSONArray && expected.toString() == request.getJSONArray(key).toString(); is JSONObject -> request.get(key) is JSONObject && expected.toString() == request.getJSONObject(key).toString(); is Number -> integer(request, key) == expected.toLong(); else -> request.get(key) == expected } })
        require(payload.getString("scheme") == "drabenor-call-transfer-v1" && payload.getString("action") == action.wire)
        require(payload.getString("nonce") == nonce && payload.getString("operationId") == operationId)
        require(payload.getString("protectionId") == binding.protectionId && payload.getString("nextExecutor") == nextExecutor)
        require(integer(payload, "preparedMediaGeneration") == binding.mediaGeneration)
        require(integer(payload, "preparedExecutionGeneration") == binding.executionGeneration)
        require(integer(payload, "preparedCheckpointRevision") == binding.checkpointRevision)
        val issued = integer(payload, "issuedAtUnix")
        val expires = integer(payload, "expiresAtUnix")
        // Allows a 30 s clock skew on issue time. The lifetime must be 1 to 30 s; issued 100 and
        // expires 131 fails.
        require(issued in 1L..(nowUnix + 30) && expires > nowUnix && (expires - issued) in 1L..<31L)
        require(integer(payload, "expiresAtMillis") > 0L)
        val phase = payload.getString("phase")
        require(phase in setOf("preparing", "committed", "applied", "cancelled", "expired", "superseded"))
        val committed = phase in setOf("committed", "applied")
        // Only committed or applied phases advance the generation by one and switch the executor.
        val executionGeneration = binding.executionGeneration + if (committed) 1 else 0
        val executor = if (committed) nextExecutor else binding.executor
        val checkpointRevision = integer(payload, "checkpointRevision")
        // The reply's checkpoint may move forward from the binding but never back.
        require(checkpointRevision >= binding.checkpointRevision)
        require(integer(payload, "mediaGeneration") == binding.mediaGeneration && integer(payload, "executionGeneration") == executionGeneration)
        require(payload.getString("executor") == executor)
        val candidate = payload.getJSONObject("binding")
        require(integer(candidate, "mediaGeneration") == binding.mediaGeneration && integer(candidate, "executionGeneration") == executionGeneration)
        // The returned binding is parsed against this call's id, nonce, media generation, room and
        // model.
        val parsedBinding = DrabeNorCallProtectionBinding.parseVerified(candidate, binding.callId, nonce, binding.mediaGeneration, binding.roomId, binding.model, nowUnix)
        require(parsedBinding.protectionId == binding.protectionId && parsedBinding.model.digest == binding.model.digest && parsedBinding.listenerReference == binding.listenerReference && parsedBinding.selfSpeakerReference == binding.selfSpeakerReference && parsedBinding.executor == executor && parsedBinding.executionGeneration == executionGeneration && parsedBinding.checkpointRevision == checkpointRevision)
        // Every existing alias must keep its value; the candidate may add new aliases.
        require(binding.speakerAliases.all { parsedBinding.speakerAliases[it.key] == it.value })
        val runtime = payload.getJSONObject("runtime")
        val runtimeStatus = runtime.getString("status")
        val candidateReady = booleanField(runtime, "candidateReady")
        val gap = booleanField(runtime, "gap")
        val coverageScope = runtime.getString("coverageScope")
        // candidateReady holds exactly when the status is "ready", and the coverage scope must
        // follow it.
        require(candidateReady == (runtimeStatus == "ready") && coverageScope == if (candidateReady) "requested_sources" else "unverified")
        if (committed) {
            // Together with the check two lines below, a "committed" phase passes only with status
            // "unavailable" and gap true.
            require(!candidateReady && runtimeStatus in setOf("applied", "resynchronized", "unavailable") && gap == (runtimeStatus != "applied"))
        } else if (phase == "preparing") {
                require(!gap && runtimeStatus in setOf("ready", "preparing", "unavailable"))
            } else {
                // Cancelled, expired or superseded replies must report "not_requested" with no
                // gap.
                require(!candidateReady && !gap && runtimeStatus == "not_requested")
            }
        // Applied or resynchronized runtimes are accepted only in the "applied" phase.
        require((runtimeStatus != "applied" && runtimeStatus != "resynchronized") || phase == "applied")
        if (runtime.has("sourceBoundaryVerified") && booleanField(runtime, "sourceBoundaryVerified")) require(runtimeStatus == "applied")
        // An applied reply to a request that carried a boundary must confirm the boundary was
        // verified.
        if (request.has("sourceBoundary") && runtimeStatus == "applied") require(booleanField(runtime, "sourceBoundaryVerified"))
        // The same confirmation is needed for an applied move to local on a call without a room.
        if (nextExecutor == "local" && binding.roomId == null && runtimeStatus == "applied") require(booleanField(runtime, "sourceBoundaryVerified"))
        // A challenge may appear only for moves to local, while preparing or, without a room, when
        // committed. Its expiry in milliseconds must fall inside the reply's issued-to-expires
        // window.
        val challenge = payload.optJSONObject("localChallenge")?.let { value ->
            require(nextExecutor == "local" && (phase == "preparing" || (phase == "committed" && binding.roomId == null)))
            require(integer(value, "expiresAtMillis") in (issued * 1_000)..(expires * 1_000))
            UUID.fromString(value.getString("token")).toString().also { require(it == value.getString("token")) }
        }
        // A reply preparing a move to local must include a challenge.
        require(nextExecutor != "local" || phase != "preparing" || challenge != null)
        // A committed move to local must not yet allow local activation, while any applied reply
        // must allow it.
        require(nextExecutor != "local" || phase != "committed" || !parsedBinding.localActivationAllowed)
        require(phase != "applied" || parsedBinding.localActivationAllowed)
        return Result(phase, parsedBinding, runtimeStatus, candidateReady, gap, challenge)
    }

    /**
     * Checks a localReady object that was either built by request or received inside a request
     * body.
     */
    private fun validateLocalReady(value: JSONObject) {
        require(value.keys().asSequence().toSet() == setOf("challenge", "checkpointRevision", "remainingMillis", "sourceWatermarks"))
        val challenge = localChallenge
        // Fails when no challenge is stored, so a readiness report cannot be checked before a
        // challenge arrives.
        require(value.getString("challenge") == challenge && challenge != null)
        require(UUID.fromString(challenge).toString() == challenge)
        val remainingMillis = integer(value, "remainingMillis")
        // remainingMillis must be 1 to 2000.
        require(integer(value, "checkpointRevision") == binding.checkpointRevision && remainingMillis in 1L..<2_001L)
        val watermarks = value.getJSONObject("sourceWatermarks")
        require(watermarks.keys().asSequence().toSet() == sourceIds)
        for (sourceId in sourceIds) {
            val point = watermarks.getJSONObject(sourceId)
            // origin is the only optional key in a watermark.
            require(point.keys().asSequence().toSet() == setOf("sequence", "samples") + if (point.has("origin")) setOf("origin") else emptySet())
            require(integer(point, "sequence") > 0L && integer(point, "samples") > 0L)
            if (point.has("origin")) {
                require(binding.roomId == null)
                val origin = point.getJSONObject("origin")
                require(origin.keys().asSequence().toSet() == setOf("epoch", "startSample", "endSample"))
                require(UUID.fromString(origin.getString("epoch")).toString() == origin.getString("epoch"))
                // The origin span must equal the sample count; start 48000 and end 96000 require
                // samples 48000.
                require(integer(origin, "endSample") - integer(origin, "startSample") == integer(point, "samples"))
            }
        }
    }

    // Accepts only non-negative integers within the JSON-safe range (below 2^53).
    private fun integer(value: JSONObject, key: String): Long {
        // Only Int or Long values pass, so a JSON number such as 1.0 is rejected.
        val number = value.get(key)
        require(number is Int || number is Long)
        return (number as Number).toLong().also { require(it in 0L..<9_007_199_254_740_992L) }
    }

    /**
     * Only a real JSON boolean passes; strings like "true" are rejected.
     */
    private fun booleanField(value: JSONObject, key: String): Boolean {
        val fieldValue = value.get(key)
        require(fieldValue is Boolean)
        return fieldValue
    }

    private companion object {
        /**
         * 2^53 − 1, the largest integer JSON numbers carry exactly.
         */
        const val MAX_INTEGER = 9_007_199_254_740_991L
    }
}
