/*
 * Keeps a saved record of a call-protection transfer between the "local" and "server" executors.
 * create copies a protocol's binding into a JSON origin, and encode turns that origin, the sources
 * and the flags into a versioned string. decode parses such a string back and rejects out-of-range
 * input. matches checks whether a live binding still fits the origin, either unchanged or one
 * execution generation ahead on the other executor. protocol then rebuilds the transfer protocol
 * with the binding pinned back to the origin's values.
 */
package drabenor.windows.calls

import org.json.JSONArray
import org.json.JSONObject

internal data class DrabeNorCallTransferRecord(
    val origin: JSONObject,
    val sources: Set<String>,
    val reason: String,
    val operationId: String,
    val createdAt: Long,
    val prepared: Boolean = false,
    val held: Boolean = false,
    val cancelling: Boolean = false,
) {
    // The binding may still be on the recorded executor, or already one generation ahead on the other one.
    fun matches(binding: DrabeNorCallProtectionBinding): Boolean =
        origin.getString("callId") == binding.callId &&
            origin.getString("protectionId") == binding.protectionId &&
            origin.getString("listenerReference") == binding.listenerReference &&
            origin.getString("modelDigest") == binding.model.digest &&
            origin.optString("roomId").takeUnless { it.isBlank() || it == "null" } == binding.roomId &&
            origin.getLong("mediaGeneration") == binding.mediaGeneration &&
            (
                binding.executionGeneration == origin.getLong("executionGeneration") &&
                    binding.executor == previousExecutor ||
                    binding.executionGeneration == origin.getLong("executionGeneration") + 1L &&
                    binding.executor == nextExecutor
                )

    /**
     * A missing key counts as "local". decode accepts only "local" or "server", so nextExecutor
     * swaps between the two: a "server" origin gives "local".
     */
    val previousExecutor: String get() = origin.optString("executor", "local")
    val nextExecutor: String get() = if (previousExecutor == "local") "server" else "local"

    fun protocol(current: DrabeNorCallProtectionBinding): DrabeNorCallTransferProtocol {
        // Throws IllegalArgumentException when the binding is for another call or model, or has
        // moved more than one generation.
        require(matches(current))
        val aliasesObject = origin.getJSONObject("speakerAliases")
        val aliases = aliasesObject.keys().asSequence().associateWith(aliasesObject::getString)
        // Each recorded alias must still point to the same reference. The current binding may hold
        // extra aliases.
        require(aliases.all { (alias, reference) -> current.speakerAliases[alias] == reference })
        // The checkpoint may only have moved forward. With 5 recorded, a current 7 passes and a
        // current 4 fails.
        require(current.checkpointRevision >= origin.getLong("checkpointRevision"))
        // The copy keeps the current binding's other fields but resets generation, executor,
        // aliases and checkpoint to the origin. The protocol therefore describes the state before
        // the transfer, even when the binding has already advanced one generation.
        val binding = current.copy(
            executionGeneration = origin.getLong("executionGeneration"),
            executor = previousExecutor,
            selfSpeakerReference = origin.getString("selfSpeakerReference"),
            speakerAliases = aliases,
            checkpointRevision = origin.getLong("checkpointRevision"),
        )
        // selfSpeakerReference was just taken from the origin, so this check requires the current
        // binding's value to be unchanged.
        require(binding.selfSpeakerReference == current.selfSpeakerReference)
        return DrabeNorCallTransferProtocol(binding, sources, reason, operationId)
    }

    /**
     * Sources are sorted so the same set always encodes the same way. Version 1 is the only
     * version decode accepts.
     */
    fun encode(): String =
        JSONObject()
            .put("version", 1)
            .put("origin", origin)
            .put("sources", JSONArray(sources.sorted()))
            .put("reason", reason)
            .put("operationId", operationId)
            .put("createdAt", createdAt)
            .put("prepared", prepared)
            .put("held", held)
            .put("cancelling", cancelling)
            .toString()

    companion object {
        // Caps the UTF-8 size of input to decode only. encode does not enforce it.
        const val MAX_BYTES: Int = 65_536

        fun create(
            protocol: DrabeNorCallTransferProtocol,
            now: Long,
        ): DrabeNorCallTransferRecord {
            val binding = protocol.binding
            // Keeps the self speaker's alias and any alias whose key equals the part of a source
            // id before its first colon. Source "a1:mic" keeps key "a1", and a source with no
            // colon is compared whole.
            val aliases = binding.speakerAliases.filterKeys {
                it == binding.selfSpeakerReference ||
                    protocol.sourceIds.any { source -> source.substringBefore(':') == it }
            }
            // A null roomId makes put drop the key, so matches later reads a blank string and
            // treats it as null.
            val origin = JSONObject()
                .put("callId", binding.callId)
                .put("protectionId", binding.protectionId)
                .put("roomId", binding.roomId)
                .put("listenerReference", binding.listenerReference)
                .put("modelDigest", binding.model.digest)
                .put("mediaGeneration", binding.mediaGeneration)
                .put("executionGeneration", binding.executionGeneration)
                .put("checkpointRevision", binding.checkpointRevision)
                .put("executor", binding.executor)
                .put("selfSpeakerReference", binding.selfSpeakerReference)
                .put("speakerAliases", JSONObject(aliases))
            // A new record starts with prepared, held and cancelling all false.
            return DrabeNorCallTransferRecord(
                origin = origin,
                sources = protocol.sourceIds.toSet(),
                reason = protocol.reason,
                operationId = protocol.operationId,
                createdAt = now,
            )
        }

        fun decode(value: String?): DrabeNorCallTransferRecord? {
            // The text "null" is treated as no record, the same as a real null.
            if (value == null || value == "null") return null
            require(value.toByteArray(Charsets.UTF_8).size <= MAX_BYTES)
            val root = JSONObject(value)
            // Only an integer 1 passes. "1" or 1.5 is rejected.
            require(root.get("version") == 1)
            val origin = root.getJSONObject("origin")
            require(origin.optString("executor", "local") in setOf("local", "server"))
            // Counters must stay below the largest integer a JSON double represents exactly.
            listOf("mediaGeneration", "executionGeneration", "checkpointRevision").forEach {
                val number = origin.get(it)
                require(number is Int || number is Long)
                // A checkpoint revision may be 0, but the media and execution generations must be
                // at least 1.
                require((if (it == "checkpointRevision") 0L else 1L) <= (number as Number).toLong())
                require(number.toLong() < 9_007_199_254_740_991L)
            }
            // Between 2 and 65 aliases are allowed.
            require(origin.getJSONObject("speakerAliases").length() in 2..65)
            // Requires 1 to 64 sources, each 1 to 240 characters. Comparing the set size with the
            // array length rejects duplicates.
            val sources = root.getJSONArray("sources").let { array ->
                require(array.length() in 1..64)
                (0 until array.length()).map { index ->
                    array.getString(index).also { require(it.length in 1..240) }
                }.toSet().also { require(it.size == array.length()) }
            }
            // The flags must be real JSON booleans. getBoolean alone would also accept the strings
            // "true" and "false".
            listOf("prepared", "held", "cancelling").forEach { require(root.get(it) is Boolean) }
            val createdAt = root.get("createdAt")
            require(createdAt is Long || createdAt is Int)
            // createdAt must be a positive whole number. Zero, negatives and fractions are
            // rejected.
            require((createdAt as Number).toLong() > 0L)
            return DrabeNorCallTransferRecord(
                origin = origin,
                sources = sources,
                reason = root.getString("reason"),
                operationId = root.getString("operationId"),
                createdAt = createdAt.toLong(),
                prepared = root.getBoolean("prepared"),
                held = root.getBoolean("held"),
                cancelling = root.getBoolean("cancelling"),
            )
        }
    }
}
