/*
 * Turns saved call-warning episodes into JSON and back, checking every restored field against the
 * current protection binding. encode writes each episode's metadata, a full assessment snapshot,
 * the sorted evidence and a delivered flag. decode reads those items back and rejects the whole
 * list if any identifier, generation, speaker, room, threshold or evidence digest does not hold.
 * Both directions build the digest through metadata, so the value checked on decode is made the
 * same way it was written.
 */
package drabenor.windows.calls

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.data.DesktopAntiSpam

internal object DrabeNorCallWarningCheckpoint {
    /**
     * Names the protection, call, listener and model this checkpoint belongs to, and carries no
     * episode data.
     */
    fun scope(binding: DrabeNorCallProtectionBinding): JSONObject = JSONObject()
        .put("protectionId", binding.protectionId)
        .put("callId", binding.callId)
        .put("listenerReference", binding.listenerReference)
        .put("modelDigest", binding.model.digest)

    // The digest covers the sorted evidence so that its order does not matter.
    fun metadata(w: DrabeNorCallRiskController.Warning, evidence: Set<String>): JSONObject = JSONObject()
        .put("episodeId", w.id)
        .put("family", w.family)
        .put("category", w.assessment.category)
        .put("mediaGeneration", w.observation.mediaGeneration)
        .put("executionGeneration", w.observation.executionGeneration)
        .put("sourceId", w.observation.sourceId)
        .put("speakerReference", w.observation.speakerId)
        .put("evidenceDigest", DrabeNorCallProtectionModel.sha256(
            JSONArray(evidence.sorted()).toString().toByteArray(Charsets.UTF_8)
        ))

    /**
     * Each episode becomes metadata plus roomId, assessment, evidence and delivered. A missing
     * conference session is written as JSON null.
     */
    fun encode(saved: List<DrabeNorCallRiskController.SavedEpisode>): JSONArray = JSONArray().apply {
        saved.forEach { item ->
            val w = item.warning
            val a = w.observation.assessment
            put(metadata(w, item.evidence)
                .put("roomId", w.observation.conferenceSessionId ?: JSONObject.NULL)
                .put("assessment", JSONObject()
                    .put("scheme", "drabenor-call-assessment-v1")
                    .put("modelDigest", a.rulesDigest)
                    .put("modelVersion", a.rulesVersion)
                    .put("contentFingerprint", a.contentFingerprint)
                    .put("categories", JSONArray().apply { a.categoryAssessments.forEach { head ->
                        put(JSONObject()
                            .put("category", head.category)
                            .put("riskScore", head.riskScore)
                            .put("observeThreshold", head.observeThreshold)
                            .put("reviewThreshold", head.reviewThreshold)
                            .put("warningThreshold", head.warningThreshold)
                            .put("stage", when {
                                // Danger is tested first, so a score at or above the warning
                                // threshold is danger whatever the lower thresholds are. Caution
                                // also needs a positive score, so a score of 0 with an observe
                                // threshold of 0 stays normal.
                                head.riskScore >= head.warningThreshold -> "danger"
                                head.riskScore > 0 && head.riskScore >= head.observeThreshold -> "caution"
                                else -> "normal"
                            })
                            .put("warningFamily", DrabeNorCallRiskController.family(head.category))
                            .put("signals", JSONArray()))
                    } }))
                .put("evidence", JSONArray(item.evidence.sorted()))
                .put("delivered", item.delivered))
        }
    }

    fun decode(
        saved: JSONArray,
        binding: DrabeNorCallProtectionBinding,
        now: Long
    ): List<DrabeNorCallRiskController.SavedEpisode> {
        // More than three items, or any failed check below, throws IllegalArgumentException and
        // nothing is restored. No bad item is skipped on its own.
        require(saved.length() <= 3)
        // After the list is built, no two episodes may share a family.
        return buildList {
            for (index in 0 until saved.length()) {
                val item = saved.getJSONObject(index)
                val id = item.getString("episodeId")
                // Only canonical UUID text passes: parsing and printing must give back the same
                // string, so an uppercase id fails.
                require(UUID.fromString(id).toString() == id)
                val category = item.getString("category")
                val family = item.getString("family")
                // The stored family must equal the one derived from the category, so the two
                // cannot disagree.
                require(category in DrabeNorCallProtectionModel.CATEGORIES &&
                    DrabeNorCallRiskController.family(category) == family)
                val media = DrabeNorCallResultInbox.number(
                    item, "mediaGeneration", 1L, binding.mediaGeneration)
                val execution = DrabeNorCallResultInbox.number(
                    item, "executionGeneration", 1L, binding.executionGeneration)
                val speaker = item.getString("speakerReference")
                val source = item.getString("sourceId")
                // The speaker must be a known remote alias, never the local listener.
                require(speaker in binding.speakerAliases.values &&
                    (speaker != binding.speakerAliases[binding.selfSpeakerReference]))
                // The text before the first colon in the source must map to the same speaker. A
                // source with no colon uses the whole id as the key.
                require(source.length in 1..240 && binding.speakerAliases[source.substringBefore(':')] == speaker)
                // A missing roomId reads as blank and a JSON null reads as the text "null". Both
                // mean no room.
                val room = item.optString("roomId").ifBlank { null }.takeUnless { it == "null" }
                // Conference sources carry a room; direct sources do not.
                require((room != null) == source.contains(':'))
                val assessment = desktopCallAssessment(
                    binding.model.verifiedAssessment(item.getJSONObject("assessment")), "", true)
                // single throws if the category is absent or appears twice among the category
                // assessments.
                val head = assessment.categoryAssessments.single { it.category == category }
                // Only a category that reached its warning threshold can come back, which is the
                // danger stage that encode writes.
                require(head.riskScore >= head.warningThreshold)
                // The warning gets the chosen category's figures, while the observation keeps the
                // whole assessment.
                val selected = assessment.copy(
                    category = category, riskScore = head.riskScore, severity = head.severity,
                    signals = head.signals, observeThreshold = head.observeThreshold,
                    reviewThreshold = head.reviewThreshold, warningThreshold = head.warningThreshold)
                val facts = item.getJSONArray("evidence")
                require(facts.length() in 1..1024)
                val evidence = List(facts.length()) { i ->
                    facts.getString(i).also { require(it.length in 1..160) }
                }.toSet()
                // toSet drops repeated strings, so the size comparison rejects duplicates. The is
                // Boolean test rejects a quoted "true", which getBoolean alone would accept.
                require(evidence.size == facts.length() && item.get("delivered") is Boolean)
                // Sequence and observation time are not saved, so they are rebuilt as 0. The
                // evidence is keyed by the episode's family.
                val event = DrabeNorCallRiskController.Observation(
                    callId = binding.callId, mediaGeneration = media, sourceId = source, sequence = 0L,
                    observedAtMillis = 0L, assessment = assessment,
                    speakerId = speaker, conferenceSessionId = room,
                    executionGeneration = execution, evidence = mapOf(family to evidence))
                val warning = DrabeNorCallRiskController.Warning(
                    observation = event, assessment = selected, family = family,
                    episode = 0L, id = id)
                // The digest is recomputed from the sorted evidence, so any changed, added or
                // removed fact fails this check.
                require(metadata(warning, evidence).getString("evidenceDigest") == item.getString("evidenceDigest"))
                add(DrabeNorCallRiskController.SavedEpisode(warning, evidence, item.getBoolean("delivered")))
            }
        }.also { require(it.map { episode -> episode.warning.family }.toSet().size == it.size) }
    }
}
