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
        // Rejects out-of-range identifiers and caps tracked speakers at 64; a speaker already
        // tracked is still accepted at the cap.
        if (speaker.length !in 1..80 || source.length !in 1..240 || generation < 1 ||
            (!contexts.containsKey(speaker) && contexts.size >= 64)) return null
        val transcript = if (restored) {
            // Restored text bypasses per-speaker context, so only final segments count, trimmed to
            // the last 4,000 characters.
            if (!isFinal) return null
            DrabeNorCallProtectionModel.normalize(text.takeLast(4_000))
        } else {
            val result = contexts.getOrPut(speaker) { DrabeNorCallTranscriptContext() }.update(
                segment, text, now, isFinal, revision,
            )
            // Unchanged interim updates are dropped; a final segment is assessed even when
            // unchanged.
            if (!result.accepted || (!result.changed && !isFinal)) return null
            result.text
        }
        // Only final incoming segments enter conversation memory, restored ones included.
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

    fun changeMedia() = contexts.clear()

    fun remapSpeaker(old: String, new: String) {
        memory.remapSpeaker(old, new)
        /**
         * If the new speaker already has a context, the old one is discarded.
         */
        contexts.remove(old)?.let { contexts.putIfAbsent(new, it) }
    }
}
