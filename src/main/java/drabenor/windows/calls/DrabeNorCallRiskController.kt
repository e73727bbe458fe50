/*
 * Tracks the risk observations made during one call and turns final ones into per-family warning
 * episodes, which drive a displayed strength and a one-time audio alert. activate binds the
 * controller to one call and rules digest, and it resets per-source state when the media or
 * execution generation rises. observe checks and records events and passes final or restored ones
 * to confirm. view prunes expired observations and combines their fading strength with a fixed
 * floor for confirmed episodes, while audioStarted and audioFinished track playback through
 * playing. checkpoint and restore save and reload episodes, and persistenceVersion rises whenever
 * episode state or the binding changes.
 */
package drabenor.windows.calls

import java.util.UUID
import kotlin.math.max
import drabenor.windows.data.DesktopAntiSpam

class DrabeNorCallRiskController {
    companion object {
        const val HOLD_MILLIS = 4_000L
        const val FADE_MILLIS = 6_000L
        /**
         * 10,000 ms: view drops live observations older than this, and observe rejects
         * non-restored events older than this.
         */
        const val LIFETIME_MILLIS = HOLD_MILLIS + FADE_MILLIS
        /**
         * Strength floor that view reports whenever at least one episode exists.
         */
        const val CONFIRMED_STRENGTH = 0.35f
        /**
         * Caps the evidence facts held per episode and the facts per family in one event.
         */
        private const val MAX_EVIDENCE_FACTS = 1024
        private val FAMILIES = setOf("spam", "fraud", "danger")

        /**
         * Maps three categories into the danger family; every other category is its own family
         * name.
         */
        fun family(category: String): String =
            if (category in setOf("terrorism", "extremism", "threats")) {
                "danger"
            } else {
                category
            }
    }

    /**
     * Sequence must rise per sourceId; restored events must be final and may be up to 300,000 ms
     * old.
     */
    data class Observation(
        val callId: String,
        val mediaGeneration: Long,
        val sourceId: String,
        val sequence: Long,
        val observedAtMillis: Long,
        val assessment: DesktopAntiSpam.Assessment,
        val speakerId: String = "",
        val conferenceSessionId: String? = null,
        val replacesSourceId: String? = null,
        val final: Boolean = false,
        val executionGeneration: Long = 1L,
        val evidence: Map<String, Set<String>> = emptyMap(),
        val restored: Boolean = false,
    )

    data class Warning(
        val observation: Observation,
        val assessment: DesktopAntiSpam.Assessment,
        val family: String,
        val episode: Long,
        val id: String = UUID.randomUUID().toString(),
    )

    data class SavedEpisode(
        val warning: Warning,
        val evidence: Set<String>,
        val delivered: Boolean,
    )

    /**
     * Mutable per-family state: when new evidence arrives, warning is replaced and delivered
     * resets to false.
     */
    private data class Episode(
        var warning: Warning,
        val evidence: MutableSet<String>,
        var delivered: Boolean = false,
    )

    data class View(val strength: Float, val warning: Warning?, val audio: Warning?)

    /**
     * Keyed by sourceId; insertion order decides which entry is evicted first, and re-putting an
     * existing key keeps its original position.
     */
    private val observations = LinkedHashMap<String, Observation>()
    private val lastSequence = LinkedHashMap<String, Long>()
    private val episodes = LinkedHashMap<String, Episode>()
    private var callId: String? = null
    private var modelDigest: String? = null
    /**
     * Both generations are -1 until activate binds a call.
     */
    private var generation = -1L
    private var executionGeneration = -1L
    /**
     * Episode number of the warning whose audio is playing, or null.
     */
    private var playing: Long? = null
    /**
     * Never reset, even by clear, so episode numbers stay unique for the controller's lifetime.
     */
    private var episodeSequence = 0L
    var persistenceVersion = 0L
        private set

    fun activate(
        call: String,
        digest: String,
        media: Long,
        execution: Long,
    ): Boolean {
        if (call.isBlank() || digest.isBlank() || media < 1L || execution < 1L) {
            return false
        }
        // Once bound, the call and digest must match and neither generation may go backwards.
        if (
            callId != null &&
            (call != callId || digest != modelDigest || media < generation || execution < executionGeneration)
        ) {
            return false
        }
        if (callId == null) {
            callId = call
            modelDigest = digest
        }
        // Equal generations keep state; a higher one clears live data but keeps episodes. Example:
        // bound at media 2, media 3 clears, media 1 is rejected.
        if (media > generation || execution > executionGeneration) {
            observations.clear()
            lastSequence.clear()
            generation = media
            executionGeneration = execution
        }
        return true
    }

    fun observe(event: Observation, now: Long): Boolean {
        if (
            event.callId.isBlank() ||
            event.sourceId.isBlank() ||
            event.sequence < 0L ||
            event.mediaGeneration < 1L ||
            event.executionGeneration < 1L ||
            event.observedAtMillis < 0L ||
            now - event.observedAtMillis > (if (event.restored) 300_000L else LIFETIME_MILLIS) ||
            event.restored && !event.final ||
            event.observedAtMillis > now + 250L ||
            event.evidence.size > 3 ||
            event.evidence.any { (key, values) ->
                key !in FAMILIES || values.size > MAX_EVIDENCE_FACTS || values.any { it.length !in 1..160 }
            }
        ) {
            return false
        }
        // While a call is active, restored events may only confirm episodes of that call.
        if (event.restored && callId != null) {
            if (
                event.callId != callId ||
                event.assessment.rulesDigest != modelDigest ||
                event.mediaGeneration > generation ||
                event.executionGeneration > executionGeneration
            ) {
                return false
            }
            confirm(event)
            return true
        }
        // A restored event with no call bound binds the controller to its call here.
        if (!activate(event.callId, event.assessment.rulesDigest, event.mediaGeneration, event.executionGeneration)) {
            return false
        }
        // A source seen for the first time is compared against -1, so sequence 0 is accepted;
        // repeated or older sequences are rejected.
        if (event.sequence <= (lastSequence[event.sourceId] ?: -1L)) {
            return false
        }
        val replacedSource = event.replacesSourceId
        // Drops the replaced source's observation but keeps its lastSequence entry.
        if (replacedSource != null && replacedSource != event.sourceId) {
            observations.remove(replacedSource)
        }
        lastSequence[event.sourceId] = event.sequence
        // Restored events update sequence tracking but add no live strength.
        if (!event.restored) {
            observations[event.sourceId] = event
        }
        while (observations.size > 64) {
            observations.remove(observations.keys.first())
        }
        // Forgets the sequences of sources no longer observed, so such a source can later restart
        // at any sequence.
        if (lastSequence.size > 128) {
            lastSequence.keys.retainAll(observations.keys)
        }
        if (event.final) {
            confirm(event)
        }
        return true
    }

    private fun confirm(event: Observation) {
        // Only categories at or above their warning threshold count, and each family keeps the
        // candidate that drabeNorCallWarningPriority ranks highest.
        event.assessment.categoryAssessments
            .filter { it.category in DrabeNorCallProtectionModel.CATEGORIES && it.riskScore >= it.warningThreshold }
            .groupBy { family(it.category) }
            .forEach { (family, candidates) ->
                val selected = candidates.maxBy { drabeNorCallWarningPriority(it.category, it.riskScore) }
                // The warning's assessment carries the selected category's score, severity,
                // signals and thresholds.
                val assessment = event.assessment.copy(
                    category = selected.category,
                    riskScore = selected.riskScore,
                    severity = selected.severity,
                    signals = selected.signals,
                    reviewThreshold = selected.reviewThreshold,
                    observeThreshold = selected.observeThreshold,
                    warningThreshold = selected.warningThreshold,
                )
                val provided = event.evidence[family]
                // Without supplied evidence, a single fact is derived from the speaker and the signal codes.
                val evidence = if (provided.isNullOrEmpty()) {
                    // Example: family spam, speaker s1 and signal codes B and A give
                    // "spam:s1:A|B".
                    setOf(
                        "$family:${event.speakerId}:${
                            selected.signals.mapTo(linkedSetOf()) { it.code }.sorted().joinToString("|")
                        }",
                    )
                } else {
                    provided
                }
                val current = episodes[family]
                // Facts not yet recorded for this family's episode.
                val fresh = evidence - (current?.evidence ?: emptySet())
                // The first qualifying event opens an episode. Later events replace its warning
                // only if they bring unseen facts and there is room, which gives a new episode
                // number and allows the audio to play again.
                if (current == null) {
                    val warning = Warning(event, assessment, family, ++episodeSequence)
                    episodes[family] = Episode(warning, evidence.toMutableSet())
                    persistenceVersion += 1
                } else if (fresh.isNotEmpty() && current.evidence.size < MAX_EVIDENCE_FACTS) {
                    // Fresh facts are added in sorted order up to the cap. Example: 1020 held and
                    // 10 fresh, so only the 4 smallest are added.
                    current.evidence.addAll(fresh.sorted().take(MAX_EVIDENCE_FACTS - current.evidence.size))
                    current.warning = Warning(event, assessment, family, ++episodeSequence)
                    current.delivered = false
                    persistenceVersion += 1
                }
            }
    }

    fun removeSource(sourceId: String, now: Long) {
        observations.remove(sourceId)
        // Called so expired observations are pruned as well; the View is discarded.
        view(now)
    }

    fun view(now: Long): View {
        observations.entries.removeIf { now - it.value.observedAtMillis > LIFETIME_MILLIS }
        // The shown warning is the highest-priority episode; the audio candidate must also be
        // undelivered and not playing.
        val persistent = episodes.values.maxByOrNull { warningPriority(it.warning) }?.warning
        val audio = episodes.values
            .filter { !it.delivered && playing != it.warning.episode }
            .maxByOrNull { warningPriority(it.warning) }
            ?.warning
        fun categoryStrength(
            category: DesktopAntiSpam.CategoryAssessment,
            final: Boolean,
            fade: Double,
        ): Float {
            // Example: observe 40, warning 80, risk 60 gives 0.2 + 0.8 * 20 / 40 = 0.6. Non-final
            // scores are capped at 0.75, and coerceAtLeast(1) avoids dividing by zero when both
            // thresholds are equal.
            if (category.riskScore <= 0 || category.riskScore < category.observeThreshold) return 0f
            val reviewStrength = 0.2 +
                0.8 * ((category.riskScore - category.observeThreshold).toDouble() /
                    (category.warningThreshold - category.observeThreshold).coerceAtLeast(1))
            val cap = if (final) 1.0 else 0.75
            return (reviewStrength.coerceIn(0.0, cap) * fade).toFloat()
        }
        // Live observations keep full strength for HOLD_MILLIS, then fade out over FADE_MILLIS.
        val active = observations.values.maxOfOrNull { observation ->
            val age = (now - observation.observedAtMillis).coerceAtLeast(0L)
            // Example: at age 7000 ms, alpha is 1 - (7000 - 4000) / 6000 = 0.5.
            val alpha = (1.0 - ((age - HOLD_MILLIS).coerceAtLeast(0L) / FADE_MILLIS.toDouble())).coerceIn(0.0, 1.0)
            observation.assessment.categoryAssessments.maxOfOrNull { category ->
                categoryStrength(category, observation.final, alpha)
            } ?: 0f
        } ?: 0f
        val persistentStrength = if (persistent == null) 0f else CONFIRMED_STRENGTH
        // The result is the stronger of the live strength and the confirmed floor.
        return View(max(active, persistentStrength), persistent, audio)
    }

    fun needsAudio(warning: Warning): Boolean {
        // A superseded warning from an older episode of the same family returns false.
        val episode = episodes[warning.family] ?: return false
        return episode.warning.episode == warning.episode && !episode.delivered &&
            playing != warning.episode
    }

    fun audioStarted(warning: Warning) {
        // Only one playing episode is tracked, so a later start replaces it.
        if (needsAudio(warning)) playing = warning.episode
    }

    fun audioFinished(warning: Warning, delivered: Boolean) {
        // Ignored unless this warning is the one marked as playing. A false delivered lets view
        // offer the warning again.
        if (playing != warning.episode) return
        playing = null
        val episode = episodes[warning.family] ?: return
        if (episode.warning.episode == warning.episode && episode.delivered != delivered) {
            episode.delivered = delivered
            persistenceVersion += 1
        }
    }

    fun checkpoint(): List<SavedEpisode> =
        episodes.values.map { SavedEpisode(it.warning, it.evidence.toSet(), it.delivered) }

    fun restore(saved: List<SavedEpisode>): Boolean {
        // Needs a bound call and no episodes, at most one saved item per family, and each item
        // matching the call and digest within the current generations.
        if (
            episodes.isNotEmpty() ||
            playing != null ||
            callId == null ||
            saved.size > FAMILIES.size ||
            saved.map { it.warning.family }.distinct().size != saved.size ||
            !saved.all { item ->
                val warning = item.warning
                val observation = warning.observation
                warning.family in FAMILIES &&
                    observation.callId == callId &&
                    warning.assessment.rulesDigest == modelDigest &&
                    observation.mediaGeneration in 1L..generation &&
                    observation.executionGeneration in 1L..executionGeneration &&
                    observation.final &&
                    item.evidence.isNotEmpty() &&
                    item.evidence.size <= MAX_EVIDENCE_FACTS &&
                    item.evidence.all { it.length in 1..160 }
            }
        ) {
            return false
        }
        saved.forEach { item ->
            val warning = item.warning.copy(episode = ++episodeSequence)
            episodes[warning.family] = Episode(warning, item.evidence.toMutableSet(), item.delivered)
        }
        persistenceVersion += 1
        return true
    }

    fun clear() {
        // episodeSequence is kept, so episode numbers stay unique after clearing.
        persistenceVersion += 1
        callId = null
        modelDigest = null
        generation = -1L
        executionGeneration = -1L
        playing = null
        observations.clear()
        lastSequence.clear()
        episodes.clear()
    }

    private fun warningPriority(warning: Warning): Int =
        drabeNorCallWarningPriority(warning.assessment.category, warning.assessment.riskScore)
}
