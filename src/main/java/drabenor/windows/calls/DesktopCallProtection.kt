/*
 * Feeds live or restored call transcript text through a context kept per speaker, stores final
 * incoming lines in conversation memory shared across speakers, and asks the shared model to
 * assess each transcript against that memory. Contexts are created on first use and capped at 64
 * speakers, while memory can be exported with checkpoint and reloaded with merge. analyze returns
 * a Result that pairs the desktop assessment from desktopCallAssessment with the model's warning
 * evidence, or null when the input is rejected or nothing new needs assessing.
 */
package drabenor.windows.calls

import drabenor.windows.data.DesktopAntiSpam

/** Per-speaker transcript state and context-aware call rule evaluation. */
class DesktopCallProtection(private val model: DrabeNorCallProtectionModel) {
    private val memory = DrabeNorCallConversationMemory(model)
    private val contexts = mutableMapOf<String, DrabeNorCallTranscriptContext>()
    val digest: String get() = model.digest
    fun merge(fragments: List<DrabeNorCallConversationMemory.Evidence>) = memory.merge(fragments)
    fun checkpoint(): List<DrabeNorCallConversationMemory.Evidence> = memory.fragments()

    fun analyze(
        speaker: String, source: String, segment: Long, revision: Long,
        text: String, isFinal: Boolean, generation: Long, now: Long,
        restored: Boolean = false,
        incoming: Boolean = true,
    ): Result? {
        // Rejects identifiers outside their length ranges and a generation below 1; a new speaker
        // is refused once 64 contexts exist, while known speakers are still served.
        if (speaker.length !in 1..80 || source.length !in 1..240 || generation < 1 ||
            (!contexts.containsKey(speaker) && contexts.size >= 64)) return null
        // Restored text bypasses the speaker's context and is accepted only when final; only its
        // last 4,000 characters are normalized.
        val transcript = if (restored) {
            if (!isFinal) return null
            DrabeNorCallProtectionModel.normalize(text.takeLast(4_000))
        } else {
            val result = contexts.getOrPut(speaker) { DrabeNorCallTranscriptContext() }.update(
                segment, text, now, isFinal, revision,
            )
            // A refused update, or a non-final partial that changed nothing, returns null so
            // unchanged partials are not reassessed; final text is assessed even when unchanged.
            if (!result.accepted || (!result.changed && !isFinal)) return null
            result.text
        }
        // Only final incoming text is remembered, and this happens before the fragments are read,
        // so the assessment below already includes this line; memory receives the raw text, not
        // the normalized transcript.
        if (isFinal && incoming) memory.remember(speaker, source, segment, text, generation)
        val recent = memory.fragments()
        val assessment = model.assess(transcript, recent, speaker)
        return Result(
            desktopCallAssessment(assessment, transcript, recent.isNotEmpty()),
            model.warningEvidence(transcript, recent, speaker),
        )
    }

    data class Result(
        val assessment: DesktopAntiSpam.Assessment,
        val evidence: Map<String, Set<String>>,
    )

    /**
     * Only the speaker contexts are dropped; conversation memory is kept.
     */
    fun changeMedia() = contexts.clear()

    fun remapSpeaker(old: String, new: String) {
        memory.remapSpeaker(old, new)
        /**
         * The old context moves to the new name only when the new name has none; otherwise the old
         * context is discarded.
         */
        contexts.remove(old)?.let { contexts.putIfAbsent(new, it) }
    }
}

/**
 * Converts the shared protection model's result into a desktop assessment,
 * led by the category with the highest risk score.
 */
fun desktopCallAssessment(
    result: DrabeNorCallProtectionModel.Assessment,
    text: String,
    hasMemory: Boolean,
): DesktopAntiSpam.Assessment {
    // Stage maps to severity: danger is critical, caution is high at or above the review threshold
    // and medium below it, and any other stage is low; e.g. caution with score 70 and threshold 60
    // gives high.
    val categories = result.categories.map { category ->
        DesktopAntiSpam.CategoryAssessment(
            category = category.category,
            riskScore = category.riskScore,
            severity = when (category.stage) {
                "danger" -> "critical"
                "caution" -> if (category.riskScore >= category.reviewThreshold) "high" else "medium"
                else -> "low"
            },
            reviewThreshold = category.reviewThreshold,
            observeThreshold = category.observeThreshold,
            warningThreshold = category.warningThreshold,
            signals = category.signals.map { signal ->
                DesktopAntiSpam.Signal(
                    category = category.category,
                    code = signal.code,
                    score = signal.score,
                    explanation = if (signal.directThreat) {
                        "Возможная прямая угроза"
                    } else {
                        "Признак риска в разговоре"
                    },
                )
            },
        )
    }
    // maxBy throws on an empty list, so the model's result must contain at least one category.
    val strongest = categories.maxBy { it.riskScore }
    val signals = categories.flatMap { it.signals }
    val fingerprint = result.fingerprint

    return DesktopAntiSpam.Assessment(
        category = strongest.category,
        riskScore = strongest.riskScore,
        severity = strongest.severity,
        contentFingerprint = fingerprint,
        signals = signals,
        text = text,
        reviewThreshold = strongest.reviewThreshold,
        rulesVersion = result.modelVersion,
        rulesDigest = result.modelDigest,
        categoryAssessments = categories,
        observeThreshold = strongest.observeThreshold,
        warningThreshold = strongest.warningThreshold,
        hasCallMemory = hasMemory,
    )
}
