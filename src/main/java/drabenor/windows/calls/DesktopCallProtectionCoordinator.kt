package drabenor.windows.calls

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal fun desktopCallFindingPayload(
    findings: List<DesktopCallSafetyFinding>,
): JSONObject? {
    // An empty list or a non-local executor yields no payload.
    val binding = findings.firstOrNull()?.binding ?: return null
    if (binding.executor != "local") return null
    val first = findings.first()
    // A finding with a different binding, call, source, speaker, direction or transcript, or a
    // different rules digest, rejects the whole batch.
    if (findings.any {
            it.binding != binding || it.callId != binding.callId ||
                it.sourceId != first.sourceId ||
                it.speakerReference != first.speakerReference ||
                it.direction != first.direction ||
                it.transcript != first.transcript ||
                it.assessment.rulesDigest != binding.model.digest
        }
    ) return null
    // distinct keeps first-seen order.
    val categories = findings.map { it.assessment.category }.distinct()
    // Only remote audio carries conversation memory, limited to the bound media generation.
    val conversationMemory = if (first.direction == DesktopCallAudioDirection.REMOTE) {
        first.conversationMemory.filter { it.generation <= binding.mediaGeneration }.map { it.json() }
    } else {
        emptyList()
    }
    // A new eventId is generated on every call, so rebuilding from the same findings gives a
    // distinct event.
    return JSONObject().put("eventId", UUID.randomUUID().toString())
        .put("protectionId", binding.protectionId).put("callId", binding.callId)
        .put("modelDigest", binding.model.digest)
        .put("mediaGeneration", binding.mediaGeneration)
        .put("executionGeneration", binding.executionGeneration)
        .put("sourceId", first.sourceId)
        .put("speakerReference", first.speakerReference)
        .put("direction", first.direction.apiValue)
        .put("text", first.transcript.takeLast(4_000))
        .put("categories", JSONArray(categories))
        .put("conversationMemory", JSONArray(conversationMemory))
        .put("audioEvidenceB64", first.evidenceBase64)
        .put("audioSha256", first.evidenceSha256)
        .put("audioSampleRate", first.evidenceSampleRate)
        .put("allowHistoricalDelivery", true)
}
