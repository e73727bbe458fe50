/*
 * Checks a signed call-binding payload against the call, nonce, media generation and room the
 * caller expects, and builds an immutable binding record from it. verify checks the envelope
 * first. It then hands the unwrapped payload and the current Unix second to parseVerified, which
 * throws IllegalArgumentException through require on any mismatch or malformed field. Optional
 * JSON fields fall back to the same defaults as the constructor. Server execution and either kind
 * of transfer are accepted only with a room or direct audio plus a listener reference.
 */
package drabenor.windows.calls

import org.json.JSONObject
import java.util.UUID

/**
 * Instances from parseVerified hold the caller's callId, generation and roomId, which have been
 * checked equal to the payload's values.
 */
data class DrabeNorCallProtectionBinding(
    val protectionId: String,
    val callId: String,
    val mediaGeneration: Long,
    val roomId: String?,
    val selfSpeakerReference: String,
    val executionGeneration: Long,
    val model: DrabeNorCallProtectionModel,
    val speakerAliases: Map<String, String> = emptyMap(),
    val conversationMemory: List<DrabeNorCallConversationMemory.Evidence> = emptyList(),
    val checkpointRevision: Long = 0L,
    val executor: String = "local",
    val listenerReference: String = "",
    val serverResultsExpected: Boolean = executor == "server",
    val serverTransferAllowed: Boolean = false,
    val localTransferAllowed: Boolean = false,
    val localActivationAllowed: Boolean = true,
    val directAudioAllowed: Boolean = false,
) {
    companion object {
        /**
         * Used twice: as the exact value required in the payload's "scheme" field, and, with a NUL
         * terminator added, as the context bytes given to the signature check.
         */
        private const val SCHEME = "drabenor-call-binding-v1"

        fun verify(envelope: JSONObject, callId: String, nonce: String, generation: Long, roomId: String?, known: DrabeNorCallProtectionModel?): DrabeNorCallProtectionBinding {
            // A null result from the signature check becomes the same IllegalArgumentException
            // that field checks throw.
            val payload = DrabeNorProtectionSignatures.verify(envelope, "drabenor-call-binding-envelope-v1", "$SCHEME\u0000".toByteArray()) ?: throw IllegalArgumentException("Required value was null.")
            // Milliseconds are cut to whole seconds so now compares directly with issuedAtUnix and
            // expiresAtUnix.
            return parseVerified(payload, callId, nonce, generation, roomId, known, System.currentTimeMillis() / 1000)
        }

        fun parseVerified(payload: JSONObject, callId: String, nonce: String, generation: Long, roomId: String?, known: DrabeNorCallProtectionModel?, now: Long): DrabeNorCallProtectionBinding {
            require(payload.getString("scheme") == SCHEME)
            require(payload.getString("callId") == callId && payload.getString("nonce") == nonce)
            require(payload.getLong("mediaGeneration") == generation)
            // A missing field gives "", and a JSON null or the text "null" gives "null"; all of
            // these map to Kotlin null before the comparison with roomId.
            val actualRoom = payload.optString("roomId").takeUnless { it.isBlank() || it == "null" }
            require(actualRoom == roomId)
            val executor = payload.getString("executor")
            require(executor in setOf("local", "server"))
            val listener = payload.optString("listenerReference")
            require(listener.isEmpty() || Regex("[0-9a-f]{64}").matches(listener))
            // The explicit Boolean type check runs before optBoolean, so a string such as "true"
            // is rejected rather than converted.
            require(!payload.has("directAudioAllowed") || payload.get("directAudioAllowed") is Boolean)
            val directAudioAllowed = payload.optBoolean("directAudioAllowed", false)
            // For example, a server executor with roomId null, directAudioAllowed false, or an
            // empty listener is rejected.
            require(executor != "server" || ((roomId != null || directAudioAllowed) && listener.isNotEmpty()))
            require(!payload.has("serverResultsExpected") || payload.get("serverResultsExpected") is Boolean)
            val serverResultsExpected = payload.optBoolean("serverResultsExpected", executor == "server")
            require(executor != "server" || serverResultsExpected)
            require(!payload.has("serverTransferAllowed") || payload.get("serverTransferAllowed") is Boolean)
            val serverTransferAllowed = payload.optBoolean("serverTransferAllowed", false)
            require(!serverTransferAllowed || ((roomId != null || directAudioAllowed) && listener.isNotEmpty()))
            require(listOf("localTransferAllowed", "localActivationAllowed").all { !payload.has(it) || payload.get(it) is Boolean })
            val localTransferAllowed = payload.optBoolean("localTransferAllowed", false)
            val localActivationAllowed = payload.optBoolean("localActivationAllowed", true)
            require(!localTransferAllowed || ((roomId != null || directAudioAllowed) && listener.isNotEmpty()))
            // Local activation may be switched off only when execution is local and a room or
            // direct audio exists.
            require(localActivationAllowed || (executor == "local" && (roomId != null || directAudioAllowed)))
            val issuedAtUnix = payload.getLong("issuedAtUnix")
            val expiresAtUnix = payload.getLong("expiresAtUnix")
            // Issued at most 300 s in the future, not yet expired, lifetime between 1 and 600 s.
            require(issuedAtUnix > 0 && issuedAtUnix <= now + 300 && expiresAtUnix > now && expiresAtUnix - issuedAtUnix >= 1 && expiresAtUnix - issuedAtUnix < 601)
            // Parsing and reprinting rejects any non-UUID text and stores the canonical lowercase
            // form.
            val protectionId = UUID.fromString(payload.getString("protectionId")).toString()
            val digest = payload.getString("modelDigest")
            // An embedded model takes priority; otherwise the known model is reused only if its
            // digest equals modelDigest, else the call fails.
            val model = payload.optJSONObject("model")?.let { DrabeNorCallProtectionModel(it) }
                ?: known.takeIf { it?.digest == digest } ?: throw IllegalArgumentException("Required value was null.")
            require(model.digest == digest)
            val selfSpeakerReference = payload.getString("selfSpeakerReference")
            require(selfSpeakerReference.length in 1..80)
            val executionGeneration = payload.getLong("executionGeneration")
            require(executionGeneration >= 1)
            // When present, the revision must be a JSON integer; a fractional number or a string
            // fails the next check.
            val checkpointValue = if (payload.has("checkpointRevision")) payload.get("checkpointRevision") else 0
            require(checkpointValue is Int || checkpointValue is Long)
            val checkpointRevision = (checkpointValue as Number).toLong()
            // The bound is 2^53, so every accepted revision fits exactly in an IEEE double.
            require(checkpointRevision in 0 until 9_007_199_254_740_992L)
            val aliasObject = payload.optJSONObject("speakerAliases") ?: JSONObject()
            require(aliasObject.length() <= 4_096)
            // Keys are speaker references of 1 to 80 characters; each value must be "s_" followed
            // by 32 lowercase hex digits.
            val speakerAliases = aliasObject.keys().asSequence().associateWith { key ->
                require(key.length in 1..80)
                aliasObject.getString(key).also { require(Regex("s_[0-9a-f]{32}").matches(it)) }
            }
            val checkpoint = payload.optJSONArray("conversationMemory")
            val count = checkpoint?.length() ?: 0
            require(count <= 256)
            // Each evidence entry must not come from a later generation, must name an aliased
            // speaker, and must not be the self speaker's alias.
            val conversationMemory = (0 until count).map { index ->
                DrabeNorCallConversationMemory.Evidence.parse(checkpoint!!.getJSONObject(index)).also {
                    require(it.generation <= generation && it.speaker in speakerAliases.values)
                    require(it.speaker != speakerAliases[selfSpeakerReference])
                }
            }
            // The record is built only after every check above has passed.
            return DrabeNorCallProtectionBinding(
                protectionId, callId, generation, roomId, selfSpeakerReference, executionGeneration, model, speakerAliases, conversationMemory,
                checkpointRevision, executor, listener, serverResultsExpected, serverTransferAllowed, localTransferAllowed,
                localActivationAllowed, directAudioAllowed,
            )
        }
    }
}
