/*
 * Tracks whether remote audio sources in the current media interval are receiving input and having
 * it processed in time, and reduces this to a coverage verdict. One Session, tied to an interval
 * by identity, holds the attached sources, the expected roster and the worker and gap clocks;
 * calls that name any other interval are ignored. Callers activate a session, publish the roster,
 * attach sources, then report input (which hands out a sequence) and later pass that sequence to
 * completed. view then judges every clock against the supplied now. Changes to session structure
 * are synchronized, while per-source counters are atomics read without the lock.
 */
package drabenor.windows.calls

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal class DrabeNorCallSafetyProgress {
    /**
     * The newest processed input of a source: its input sequence, when the audio was captured,
     * when processing finished, and whether it was silent.
     */
    data class Completion(
        val sequence: Long,
        val capturedAt: Long,
        val completedAt: Long,
        val silence: Boolean,
    )

    class Source(
        val id: String,
        val interval: DrabeNorCallMediaOwnership.Interval,
        val attachedAt: Long,
    ) {
        val originEpoch: UUID = UUID.randomUUID()
        internal val inputSequence = AtomicLong()
        /**
         * Stays -1 until the first input; age() and the lag calculation read -1 as never.
         */
        internal val inputAt = AtomicLong(-1L)
        /**
         * Completions with a sequence at or below this floor belong to an earlier epoch and are
         * ignored.
         */
        internal val processingFloor = AtomicLong()
        internal val completion = AtomicReference<Completion?>()
    }

    data class View(
        val coverage: String,
        val reason: String?,
        val mediaGeneration: Long,
        val expectedSources: Int = 0,
        val freshSources: Int = 0,
        val silentSources: Int = 0,
        val inputAgeMillis: Long = -1L,
        val progressAgeMillis: Long = -1L,
        val lagMillis: Long = 0L,
    ) {
        /**
         * Any coverage other than the three named, such as "waiting" or "inactive", maps to
         * PREPARING.
         */
        val state: DesktopCallSafetyState
            get() = when (coverage) {
                "full" -> DesktopCallSafetyState.READY
                "limited" -> DesktopCallSafetyState.LIMITED
                "unavailable" -> DesktopCallSafetyState.FAILED
                else -> DesktopCallSafetyState.PREPARING
            }
    }

    private class Session(
        val interval: DrabeNorCallMediaOwnership.Interval,
        val startedAt: Long,
    ) {
        /**
         * Replaced with a new map under the lock rather than mutated, so unsynchronized readers
         * get a consistent snapshot.
         */
        @Volatile var sources: Map<String, Source> = emptyMap()
        /**
         * Sticky: nothing in this class clears it while the session lives.
         */
        @Volatile var sourceLimitReached = false
        /**
         * Stays null until the first roster publication.
         */
        @Volatile var expected: Set<String>? = null
        @Volatile var rosterConnected = false
        val workerAt = AtomicLong(startedAt)
        val gapAt = AtomicLong(-1L)
    }

    @Volatile private var active: Session? = null

    @Synchronized
    fun activate(interval: DrabeNorCallMediaOwnership.Interval, now: Long) {
        // Compared by identity, so re-activating the same interval keeps the existing sources and
        // clocks.
        if (active?.interval === interval) return
        active = Session(interval, now)
    }

    @Synchronized
    fun stop() {
        active = null
    }

    @Synchronized
    fun publications(
        interval: DrabeNorCallMediaOwnership.Interval,
        sources: Set<String>,
        connected: Boolean,
    ): Boolean {
        val session = active?.takeIf { it.interval === interval } ?: return false
        // Keeps at most 65 ids, so an oversized roster still differs from any admissible one.
        val bounded = sources.take(MAX_SOURCES + 1).toSet()
        // Not admissible when disconnected, larger than 64, or when any id is blank or longer than
        // 240 characters.
        val admissible = connected && sources.size <= MAX_SOURCES &&
            sources.all { it.isNotBlank() && it.length <= 240 }
        if (session.expected == bounded && session.rosterConnected == admissible) return false
        // A change in admissibility renews every listed source; otherwise only new ids are
        // renewed. Example: expected {a,b}, new {b,c} with unchanged admissibility gives added
        // {c}.
        val added = if (session.rosterConnected != admissible) bounded else bounded - session.expected.orEmpty()
        session.sources.values.filter { it.id in added }.forEach { source ->
            // Start a new media epoch for each renewed source: earlier
            // completions no longer count as progress.
            source.processingFloor.accumulateAndGet(source.inputSequence.get(), ::maxOf)
            source.completion.set(null)
        }
        session.expected = bounded
        session.rosterConnected = admissible
        return true
    }

    /**
     * Null unless the roster is both published and admissible.
     */
    fun expectedSources(interval: DrabeNorCallMediaOwnership.Interval): Set<String>? =
        active?.takeIf { it.interval === interval && it.rosterConnected }?.expected

    /**
     * Intervals that are not GROUP accept any source.
     */
    fun expects(interval: DrabeNorCallMediaOwnership.Interval, source: String): Boolean =
        interval.kind != DrabeNorCallMediaKind.GROUP || source in expectedSources(interval).orEmpty()

    @Synchronized
    fun attach(
        interval: DrabeNorCallMediaOwnership.Interval,
        sourceId: String,
        now: Long,
    ): Source? {
        val session = active?.takeIf { it.interval === interval } ?: return null
        // An id that is already attached returns its existing Source, even after the limit is
        // reached.
        session.sources[sourceId]?.let { return it }
        if (sourceId.isBlank()) return null
        // Example: with 64 attached, a 65th id returns null and sets the flag, which view reports
        // as SOURCE_LIMIT.
        if (session.sources.size >= MAX_SOURCES) {
            session.sourceLimitReached = true
            return null
        }
        val source = Source(sourceId, interval, now)
        session.sources = session.sources + (sourceId to source)
        return source
    }

    @Synchronized
    fun detach(interval: DrabeNorCallMediaOwnership.Interval, sourceId: String) {
        val session = active?.takeIf { it.interval === interval } ?: return
        session.sources = session.sources - sourceId
    }

    fun source(interval: DrabeNorCallMediaOwnership.Interval, sourceId: String): Source? =
        active?.takeIf { it.interval === interval }?.sources?.get(sourceId)

    fun sources(interval: DrabeNorCallMediaOwnership.Interval): Map<String, Source> =
        active?.takeIf { it.interval === interval }?.sources ?: emptyMap()

    @Synchronized
    fun resetProcessing(interval: DrabeNorCallMediaOwnership.Interval, now: Long) {
        val session = active?.takeIf { it.interval === interval } ?: return
        session.sources.values.forEach { source ->
            source.processingFloor.accumulateAndGet(source.inputSequence.get()) { old, new ->
                maxOf(old, new)
            }
            source.completion.set(null)
        }
        // The worker and gap clocks restart at the reset time.
        session.workerAt.set(now)
        session.gapAt.set(now)
    }

    private fun owns(source: Source): Boolean {
        val session = active ?: return false
        // Rejects sources from a stopped or replaced session, and a detached Source whose id now
        // maps to a new instance.
        return session.interval === source.interval && session.sources[source.id] === source
    }

    // Only advances the input clock and sequence; this alone never marks a source fresh.
    fun input(source: Source, now: Long): Long {
        if (!owns(source)) return 0L
        source.inputAt.accumulateAndGet(now, ::maxOf)
        // Returns 0 when not owned; completed always rejects 0, because the floor is never
        // negative.
        return source.inputSequence.incrementAndGet()
    }

    fun completed(
        source: Source,
        sequence: Long,
        capturedAt: Long,
        now: Long,
        silence: Boolean,
    ) {
        // Ignores sources that are not owned, sequences from a previous epoch, sequences not yet
        // issued, and capture times after now.
        if (!owns(source) || sequence <= source.processingFloor.get() ||
            sequence > source.inputSequence.get() || capturedAt > now
        ) return
        // Keeps the highest sequence, so a late completion for an older input cannot replace a
        // newer one.
        source.completion.updateAndGet { old ->
            if (old != null && old.sequence >= sequence) old
            else Completion(sequence, capturedAt, now, silence)
        }
    }

    // Worker liveness: a missing tick for too long marks the worker as stalled.
    fun workerTick(interval: DrabeNorCallMediaOwnership.Interval, now: Long) {
        val session = active?.takeIf { it.interval === interval } ?: return
        session.workerAt.accumulateAndGet(now, ::maxOf)
    }

    fun gap(interval: DrabeNorCallMediaOwnership.Interval, now: Long) {
        val session = active?.takeIf { it.interval === interval } ?: return
        // view reports RECENT_AUDIO_GAP until GAP_HOLD has passed since the latest gap.
        session.gapAt.accumulateAndGet(now, ::maxOf)
    }

    fun view(now: Long, processorReady: Boolean, failure: String? = null): View {
        val session = active ?: return View(
            "inactive", null, 0L, 0, 0, 0, -1L, -1L, 0L,
        )
        // Age of a timestamp, or -1 when it was never set.
        fun age(at: Long): Long = if (at < 0L) -1L else (now - at).coerceAtLeast(0L)
        // A roster only narrows the targets for GROUP intervals.
        val expected = session.expected.takeIf {
            session.interval.kind == DrabeNorCallMediaKind.GROUP
        }
        val targetSources = session.sources.values.filter { expected == null || it.id in expected }
        val completions = targetSources.map { source ->
            source.completion.get()?.takeIf { it.sequence > source.processingFloor.get() }
        }
        val latestInput = targetSources.maxOfOrNull { it.inputAt.get() } ?: -1L
        val latestProgress = completions.filterNotNull().maxOfOrNull { it.completedAt } ?: -1L
        // Lag is how far the latest input runs ahead of the last processed capture, measured from
        // attach time when nothing has completed. Example: inputAt 10_500 and capturedAt 10_000
        // give 500, within MAX_LAG.
        val lag = targetSources.mapIndexed { index, source ->
            if (source.inputAt.get() < 0L) return@mapIndexed 0L
            val completed = completions[index]
            val completedCapture = completed?.capturedAt ?: source.attachedAt
            (source.inputAt.get() - completedCapture).coerceAtLeast(0L)
        }
        // A source is fresh only with a current-epoch completion, input no older than 3 s,
        // progress no older than 2 s and lag of at most 700 ms.
        val freshIndices = targetSources.indices.filter { index ->
            val source = targetSources[index]
            val completion = completions[index] ?: return@filter false
            val input = age(source.inputAt.get())
            val progress = age(completion.completedAt)
            input in 0..INPUT_LIFETIME &&
                progress in 0..PROGRESS_LIFETIME &&
                lag[index] <= MAX_LAG
        }
        // The worker counts as stalled once 5 s pass without a tick.
        val workerFresh = now - session.workerAt.get() <= WORKER_LIFETIME
        val startupGrace = now - session.startedAt <= PREPARATION_LIFETIME
        val missingInput = targetSources.any { source ->
            val input = age(source.inputAt.get())
            // A source is only flagged once it has been attached longer than INPUT_LIFETIME, which
            // gives new sources time to deliver.
            input !in 0..INPUT_LIFETIME && now - source.attachedAt > INPUT_LIFETIME
        }
        val gapFresh = age(session.gapAt.get()) in 0..GAP_HOLD
        // The first matching case wins, so the order sets priority: failure, processor readiness,
        // worker liveness, limits, roster, subscriptions, input, progress, then recent gaps.
        val (coverage, reason) = when {
            failure != null -> "unavailable" to failure
            !processorReady && !startupGrace -> "unavailable" to "PREPARATION_TIMEOUT"
            !processorReady -> "preparing" to "MODEL_PREPARING"
            !workerFresh -> "unavailable" to "WORKER_STALLED"
            session.sourceLimitReached -> "limited" to "SOURCE_LIMIT"
            session.interval.kind == DrabeNorCallMediaKind.GROUP &&
                (expected == null || !session.rosterConnected) -> "limited" to "GROUP_ROSTER_UNAVAILABLE"
            // Example: a roster of 3 with 2 matching sources attached yields
            // REMOTE_SUBSCRIPTION_PENDING.
            expected != null && targetSources.size != expected.size ->
                "limited" to "REMOTE_SUBSCRIPTION_PENDING"
            targetSources.isEmpty() -> "waiting" to "NO_ACTIVE_REMOTE_TRACKS"
            missingInput -> "limited" to "REMOTE_INPUT_MISSING"
            freshIndices.size != targetSources.size -> "limited" to "REMOTE_PROGRESS_PENDING"
            gapFresh -> "limited" to "RECENT_AUDIO_GAP"
            else -> "full" to null
        }
        // When the source limit was reached, expectedSources is one higher than the listed or
        // attached count.
        return View(
            coverage = coverage,
            reason = reason,
            mediaGeneration = session.interval.generation,
            expectedSources = (expected?.size ?: targetSources.size) +
                (if (session.sourceLimitReached) 1 else 0),
            freshSources = freshIndices.size,
            silentSources = freshIndices.count { completions[it]?.silence == true },
            inputAgeMillis = latestInput.takeIf { it >= 0L }?.let {
                (now - it).coerceAtLeast(0L)
            } ?: -1L,
            progressAgeMillis = latestProgress.takeIf { it >= 0L }?.let {
                (now - it).coerceAtLeast(0L)
            } ?: -1L,
            lagMillis = lag.maxOrNull() ?: 0L,
        )
    }

    companion object {
        const val MAX_SOURCES = 64
        const val INPUT_LIFETIME = 3_000L
        const val PROGRESS_LIFETIME = 2_000L
        const val WORKER_LIFETIME = 5_000L
        const val PREPARATION_LIFETIME = 30_000L
        const val MAX_LAG = 700L
        const val GAP_HOLD = 5_000L
    }
}
