/*
 * Tracks which executor, local or server, holds audio processing for one call's media interval,
 * and counts the frames each source admits and completes. `install` checks and applies a new
 * protection binding, and then keeps the old lease, promotes a prepared server candidate, creates
 * a fresh local lease or holds a seal. On the server side, `prepareCandidate`, `prepared`,
 * `admit`, `completed` and `readiness` build a time-limited candidate lease, whose per-source
 * counters must show fresh, keeping-up processing before it can be promoted. On the local side,
 * `freeze` cuts a seal from the owned lease's counters, `sealed` and `sealStatus` report whether
 * processing reached that cut, and `resume` replaces the seal with a fresh lease. The interval,
 * binding, lease, seal and aliases live in one immutable `State` snapshot that is swapped under
 * the object's monitor, while lease counters are changed in place.
 */
package drabenor.windows.calls

internal class DrabeNorCallLocalWork {
    /**
     * Result of a successful install: the lease now active and whether it is a promoted candidate.
     * The lease is null when a seal is held or when a server binding keeps no lease.
     */
    data class Installation(
        val lease: Lease?,
        val promoted: Boolean
    )

    /**
     * Chosen by `disposition`: LIVE for the local owner off standby, CANDIDATE for standby or an
     * unexpired server candidate, HISTORICAL for a past owner's results on a compatible binding,
     * DISCARD otherwise.
     */
    enum class ResultDisposition { LIVE, CANDIDATE, HISTORICAL, DISCARD }

    /**
     * Local leases get expiresAt Long.MAX_VALUE and no operationId, while candidates from
     * prepareCandidate expire 30 seconds after creation. A non-owner may admit only the sources
     * listed here.
     */
    class Lease(
        val interval: DrabeNorCallMediaOwnership.Interval,
        val binding: DrabeNorCallProtectionBinding,
        val operationId: String?,
        internal val sources: Map<String, Any>,
        val expiresAt: Long
    ) {
        /**
         * admit refuses every frame until this is set through `prepared`.
         */
        @Volatile
        var prepared = false
            internal set
        /**
         * Keyed by source in insertion order; admit allows at most 65 distinct sources.
         */
        internal val counters = LinkedHashMap<String, Counter>()
        /**
         * Set by dropped, skipped, overflowing or origin-breaking frames, or by gap. It blocks
         * readiness and makes any seal status report a gap.
         */
        internal var lost = false
    }

    /**
     * points hold the counters as they stood when the seal was cut. sealStatus compares their
     * input counts with the live processed counters of the same lease.
     */
    class Seal(
        val lease: Lease,
        val operationId: String,
        val points: Map<String, Point>
    ) {
        /**
         * Both are written only by `sealed`.
         */
        internal var finished = false
        internal var failed = false
    }

    data class SealStatus(
        val complete: Boolean,
        val gap: Boolean,
        val points: Map<String, Point>
    )

    /**
     * remainingMillis is computed by readiness and capped at 2000, so the default is used only by
     * other constructors.
     */
    data class Readiness(
        val operationId: String,
        val checkpointRevision: Long,
        val sources: Map<String, Point>,
        val remainingMillis: Long = 2_000L
    )

    /**
     * sequence is the source's 1-based input count at admission; completed accepts each sequence
     * once, and only up to the current input count.
     */
    data class Frame(
        val lease: Lease,
        val source: String,
        val sequence: Long,
        val samples: Int,
        val capturedAt: Long,
        val origin: DrabeNorCallAudioOrigin.Range? = null
    )

    /**
     * A copy of one Counter; origin is the processed origin, not the input origin.
     */
    data class Point(
        val input: Long,
        val inputSamples: Long,
        val processed: Long,
        val processedSamples: Long,
        val origin: DrabeNorCallAudioOrigin.Range? = null
    )

    /**
     * Volatile so the unsynchronized readers (getters, owns, accepts, records) see the latest
     * snapshot.
     */
    @Volatile
    private var state: State? = null
    /**
     * Last operation id a candidate was created for, so the same id cannot create a second
     * candidate after the first expires; only stop clears it.
     */
    private var lastCandidateOperation: String? = null

    val binding: DrabeNorCallProtectionBinding? get() = state?.binding
    val lease: Lease? get() = state?.lease
    val seal: Seal? get() = state?.seal
    /**
     * Aliases build up across installs and resumes instead of being replaced.
     */
    val speakerAliases: Map<String, String> get() = state?.aliases.orEmpty()

    @Synchronized
    fun install(
        interval: DrabeNorCallMediaOwnership.Interval,
        next: DrabeNorCallProtectionBinding,
        now: Long,
        sources: Map<String, Any> = emptyMap(),
        holdOperation: String? = null
    ): Installation? {
        // Rejects a binding that forbids local activation, targets another call, generation or
        // room, names an unknown executor, or has an out-of-range generation or revision.
        if (
            !next.localActivationAllowed ||
            next.callId != interval.callId ||
            next.mediaGeneration != interval.generation ||
            next.roomId != interval.roomId ||
            next.executor !in setOf("local", "server") ||
            next.executionGeneration < 1L ||
            next.checkpointRevision < 0L
        ) return null
        val old = state
        if (old != null) {
            // Against the current binding, this rejects a change of call, protection or model, any
            // generation or revision going backwards, an executor switch without a generation
            // bump, and a change to a listener reference that is already set.
            if (
                old.binding.callId != next.callId ||
                old.binding.protectionId != next.protectionId ||
                old.binding.model.digest != next.model.digest ||
                old.binding.mediaGeneration > next.mediaGeneration ||
                old.binding.executionGeneration > next.executionGeneration ||
                old.binding.checkpointRevision > next.checkpointRevision ||
                (
                    old.binding.executor != next.executor &&
                        old.binding.executionGeneration == next.executionGeneration
                ) ||
                (
                    old.binding.listenerReference.isNotEmpty() &&
                        old.binding.listenerReference != next.listenerReference
                )
            ) return null
            // An alias already known must not be rebound to another actor.
            if (old.aliases.any { (alias, actor) -> next.speakerAliases[alias]?.let { it != actor } == true }) return null
        }
        // Only the same interval object (by identity), generation and executor let the old lease
        // or seal carry over.
        val sameScope = old?.interval === interval &&
            old.binding.executionGeneration == next.executionGeneration &&
            old.binding.executor == next.executor
        // Only a lease made by prepareCandidate has an operationId. Its binding generation is
        // already one above the server's, so a server at generation 3 needs the local binding to
        // carry 4. readiness is checked against the server state before it is replaced.
        val candidate = old?.takeIf { it.binding.executor == "server" }?.lease?.takeIf { it.operationId != null }
        // A prepared server-side candidate may be taken over by the local executor.
        val promoted = next.executor == "local" &&
            candidate?.interval === interval &&
            candidate.prepared &&
            now <= candidate.expiresAt &&
            candidate.binding.executionGeneration == next.executionGeneration &&
            candidate.binding.checkpointRevision == next.checkpointRevision &&
            candidate.binding.speakerAliases == next.speakerAliases &&
            candidate.binding.selfSpeakerReference == next.selfSpeakerReference &&
            readiness(sources, now) != null
        // The checks run in order: promoted candidate first, then the kept local lease, then the
        // kept server lease if revision and aliases are unchanged, then a fresh non-expiring local
        // lease, and otherwise no lease.
        val nextLease = when {
            promoted -> candidate
            sameScope && next.executor == "local" -> old?.lease
            sameScope &&
                next.executor == "server" &&
                old?.binding?.checkpointRevision == next.checkpointRevision &&
                old.binding.speakerAliases == next.speakerAliases -> old.lease
            next.executor == "local" -> Lease(interval, next, null, emptyMap(), Long.MAX_VALUE)
            else -> null
        }
        // A hold asks for a seal instead of a live lease. It must be non-blank, local, and must
        // match the operation id of any existing same-scope seal.
        if (holdOperation != null && (holdOperation.isBlank() || next.executor != "local" || (sameScope && old?.seal != null && old.seal.operationId != holdOperation))) return null
        val heldSeal = if (sameScope && next.executor == "local") old?.seal else null
        // A same-scope seal survives re-install; otherwise a hold cuts a new seal from the chosen
        // lease, which has empty points for a fresh lease.
        val seal = heldSeal ?: holdOperation?.let { nextLease?.let { owner -> Seal(owner, it, points(owner)) } }
        // While sealed no lease is current, so admit and owns fail until resume.
        val lease = if (seal != null) null else nextLease
        // Later alias values win, but a rebinding to another actor was already rejected above.
        state = State(interval, next, lease, seal, (old?.aliases.orEmpty() + next.speakerAliases))
        return Installation(state?.lease, promoted)
    }

    @Synchronized
    fun prepareCandidate(operationId: String, sources: Map<String, Any>, now: Long): Lease? {
        val current = state ?: return null
        // Candidates exist only under a server binding with no seal, a non-blank operation, and 1
        // to 64 sources with ids of 1 to 240 characters.
        if (
            current.binding.executor != "server" ||
            current.seal != null ||
            current.binding.executionGeneration >= MAX_INTEGER ||
            operationId.isBlank() ||
            sources.size !in 1..64 ||
            sources.any { (id, _) -> id.isBlank() || id.length > 240 }
        ) return null
        // Repeating the same operation and sources returns the same unexpired lease, and any other
        // unexpired candidate blocks. An expired candidate is replaced.
        current.lease?.let {
            if (it.operationId == operationId && it.sources == sources && now <= it.expiresAt) return it
            if (now <= it.expiresAt) return null
        }
        if (operationId == lastCandidateOperation) return null
        lastCandidateOperation = operationId
        // The candidate carries the binding the local executor would use: for example, server
        // generation 7 gives local generation 8.
        val candidateBinding = current.binding.copy(
            executionGeneration = current.binding.executionGeneration + 1L,
            executor = "local"
        )
        val next = Lease(
            current.interval,
            candidateBinding,
            operationId,
            sources.toMap(),
            now + 30_000L
        )
        state = current.copy(lease = next)
        return next
    }

    @Synchronized
    fun prepared(lease: Lease): Boolean {
        if (state?.lease !== lease) return false
        lease.prepared = true
        return true
    }

    @Synchronized
    fun admit(
        lease: Lease,
        source: String,
        samples: Int,
        now: Long,
        origin: DrabeNorCallAudioOrigin.Range? = null
    ): Frame? {
        val current = state ?: return null
        // A non-owner (server candidate) is limited by expiry and its declared sources; the owner
        // is limited by neither.
        if (
            current.lease !== lease ||
            !lease.prepared ||
            (!owns(lease) && now > lease.expiresAt) ||
            samples <= 0 ||
            source.isBlank() ||
            source.length > 240 ||
            (!owns(lease) && source !in lease.sources)
        ) return null
        // Up to 65 distinct sources are counted, and a new source beyond that marks the lease
        // lost.
        if (source !in lease.counters && lease.counters.size >= 65) {
            lease.lost = true
            return null
        }
        val counter = lease.counters.getOrPut(source) { Counter() }
        // The origin range must span exactly the frame's samples: 960 samples need end minus start
        // equal to 960.
        if (origin != null && origin.end - origin.start != samples.toLong()) {
            lease.lost = true
            return null
        }
        // Once a source carries origins, every following frame must extend them contiguously.
        if (counter.input > 0L && (origin != null || counter.inputOrigin != null)) {
            if (origin == null || counter.inputOrigin?.append(origin) == null) {
                counter.originBroken = true
                lease.lost = true
            }
        }
        // Once broken, a source's input origin stays null; otherwise the first origin starts the
        // chain and later ones extend it.
        counter.inputOrigin = if (counter.originBroken) {
            null
        } else {
            counter.inputOrigin?.let { previous -> origin?.let { previous.append(it) } } ?: origin
        }
        // Guards against the counters passing MAX_INTEGER; an overflowing frame loses the lease.
        if (counter.input >= MAX_INTEGER || counter.inputSamples > MAX_INTEGER - samples) {
            lease.lost = true
            return null
        }
        counter.input += 1L
        counter.inputSamples += samples
        counter.capturedAt = now
        // The sequence is the new input count, so the third admitted frame of a source gets 3.
        return Frame(lease, source, counter.input, samples, now, origin)
    }

    /**
     * The generation match lets a promoted candidate count as owned, since its binding generation
     * was bumped to the local one.
     */
    fun owns(lease: Lease): Boolean {
        val current = state ?: return false
        return current.lease === lease &&
            current.binding.executor == "local" &&
            current.binding.executionGeneration == lease.binding.executionGeneration
    }

    /**
     * The current lease always accepts under a local binding, and only until expiry under a server
     * binding.
     */
    fun accepts(lease: Lease, now: Long): Boolean {
        val current = state ?: return false
        return current.lease === lease &&
            (current.binding.executor == "local" || now <= lease.expiresAt)
    }

    /**
     * Like accepts, but a sealed lease still records, so completions after freeze count toward the
     * seal.
     */
    fun records(lease: Lease, now: Long): Boolean {
        val current = state ?: return false
        return current.seal?.lease === lease ||
            (
                current.lease === lease &&
                    (current.binding.executor == "local" || now <= lease.expiresAt)
            )
    }

    fun disposition(
        lease: Lease,
        historyAllowed: Boolean,
        wasOwner: Boolean,
        sourceCurrent: Boolean,
        standby: Boolean,
        now: Long
    ): ResultDisposition {
        val current = state ?: return ResultDisposition.DISCARD
        // Only current results from the current lease can be LIVE or CANDIDATE; a server lease
        // must also be unexpired.
        if (sourceCurrent && current.lease === lease) {
            if (current.binding.executor == "local") {
                return if (standby) ResultDisposition.CANDIDATE else ResultDisposition.LIVE
            }
            if (now <= lease.expiresAt) return ResultDisposition.CANDIDATE
        }
        // History needs the caller's flags plus the same call, protection and model, with the
        // current binding not behind the lease's.
        return if (
            historyAllowed &&
            wasOwner &&
            current.binding.callId == lease.binding.callId &&
            current.binding.protectionId == lease.binding.protectionId &&
            current.binding.model.digest == lease.binding.model.digest &&
            current.binding.mediaGeneration >= lease.binding.mediaGeneration &&
            current.binding.executionGeneration >= lease.binding.executionGeneration
        ) ResultDisposition.HISTORICAL else ResultDisposition.DISCARD
    }

    @Synchronized
    fun completed(frame: Frame, now: Long): Boolean {
        // The frame's lease must still record, and completion cannot be earlier than capture.
        if (!records(frame.lease, now) || now < frame.capturedAt) return false
        val point = frame.lease.counters[frame.source] ?: return false
        // Accepts sequences in (processed, input], which rejects duplicates and frames never
        // admitted.
        if (
            frame.sequence <= point.processed ||
            frame.sequence > point.input
        ) return false
        // A skipped completion is kept but loses the lease: with processed 2, frame 4 is accepted,
        // and frame 3 is rejected afterwards.
        if (frame.sequence != point.processed + 1L) frame.lease.lost = true
        if (point.processed > 0L && (frame.origin != null || point.processedOrigin != null)) {
            if (frame.origin == null || point.processedOrigin?.append(frame.origin) == null) {
                point.originBroken = true
                frame.lease.lost = true
            }
        }
        point.processedOrigin = if (point.originBroken) {
            null
        } else {
            point.processedOrigin?.let { previous -> frame.origin?.let { previous.append(it) } } ?: frame.origin
        }
        point.processed = frame.sequence
        // processed jumps to the sequence, but processedSamples adds only this frame's samples.
        point.processedSamples += frame.samples
        point.completedAt = now
        point.processedCapture = frame.capturedAt
        return true
    }

    @Synchronized
    fun gap(lease: Lease) {
        lease.lost = true
    }

    @Synchronized
    fun readiness(sources: Map<String, Any>, now: Long): Readiness? {
        val current = state ?: return null
        val lease = current.lease ?: return null
        // Only a prepared, intact, unexpired server candidate qualifies, and its counters must
        // cover exactly the given sources.
        if (
            current.binding.executor != "server" ||
            lease.operationId == null ||
            !lease.prepared ||
            lease.lost ||
            now > lease.expiresAt ||
            lease.sources != sources ||
            lease.counters.keys != sources.keys
        ) return null
        // Every source must be fresh both on capture and on processing, and processing must keep up.
        if (lease.counters.values.any { point ->
            val captureAge = now - point.capturedAt
            // Each source needs a capture age of 0 to 3000 ms, a completion age of 0 to 2000 ms,
            // and its last processed frame captured at most 700 ms before its latest capture.
            val processedAge = now - point.completedAt
            val sourceSkew = point.capturedAt - point.processedCapture
            point.processedSamples <= 0L ||
                captureAge !in 0L..3_000L ||
                processedAge !in 0L..2_000L ||
                sourceSkew !in 0L..700L
        }) return null
        // This is the tightest slack. With expiry in 10 s and a source completed 500 ms and
        // captured 1000 ms ago, min(10000, min(1500, 2000)) gives 1500.
        val remaining = minOf(
            lease.expiresAt - now,
            lease.counters.values.minOf { point ->
                minOf(2_000L - (now - point.completedAt), 3_000L - (now - point.capturedAt))
            }
        ).coerceAtMost(2_000L)
        if (remaining <= 0L) return null
        return Readiness(lease.operationId, current.binding.checkpointRevision, points(lease), remainingMillis = remaining)
    }

    @Synchronized
    fun freeze(operationId: String): Seal? {
        val current = state ?: return null
        // freeze is idempotent for the same operation id; a different id while sealed returns
        // null.
        current.seal?.let { return it.takeIf { it.operationId == operationId } }
        val owner = current.lease?.takeIf { owns(it) } ?: return null
        if (operationId.isBlank()) return null
        val seal = Seal(owner, operationId, points(owner))
        // Clearing the lease stops admission, while records still accepts completions for the
        // sealed lease.
        state = current.copy(lease = null, seal = seal)
        return seal
    }

    @Synchronized
    fun sealed(seal: Seal, success: Boolean): Boolean {
        // Only the current seal can be marked.
        if (state?.seal !== seal) return false
        seal.finished = true
        seal.failed = !success
        return true
    }

    @Synchronized
    fun sealStatus(seal: Seal): SealStatus {
        // Input counts stay at the cut, while processed values come from the live counters.
        val offsets = seal.points.mapValues { (source, cut) ->
            val processed = seal.lease.counters[source]
            cut.copy(
                processed = processed?.processed ?: 0L,
                processedSamples = processed?.processedSamples ?: 0L,
                origin = processed?.processedOrigin
            )
        }
        // Otherwise a source whose processed count or samples differ from the cut is a gap: input
        // 10 with processed 9 reports a gap.
        val gap = if (!seal.finished || seal.failed || seal.lease.lost) {
            true
        } else {
            offsets.values.any { it.input != it.processed || it.inputSamples != it.processedSamples }
        }
        return SealStatus(seal.finished, gap, offsets)
    }

    @Synchronized
    fun resume(seal: Seal, confirmed: DrabeNorCallProtectionBinding): Lease? {
        val current = state ?: return null
        if (current.seal !== seal) return null
        // The confirmed binding must match every identity field of the current one exactly, and
        // its revision may only rise.
        if (
            confirmed.executor != "local" ||
            confirmed.protectionId != current.binding.protectionId ||
            confirmed.callId != current.binding.callId ||
            confirmed.mediaGeneration != current.binding.mediaGeneration ||
            confirmed.executionGeneration != current.binding.executionGeneration ||
            confirmed.model.digest != current.binding.model.digest ||
            confirmed.listenerReference != current.binding.listenerReference ||
            confirmed.roomId != current.binding.roomId ||
            confirmed.selfSpeakerReference != current.binding.selfSpeakerReference ||
            confirmed.speakerAliases != current.binding.speakerAliases ||
            confirmed.checkpointRevision < current.binding.checkpointRevision
        ) return null
        // The new lease starts with empty counters and no expiry, and the seal is dropped.
        val next = Lease(current.interval, confirmed, null, emptyMap(), Long.MAX_VALUE)
        state = State(current.interval, confirmed, next, aliases = current.aliases + confirmed.speakerAliases)
        return next
    }

    @Synchronized
    fun cancelCandidate(lease: Lease) {
        val current = state ?: return
        // Only a server candidate is cleared; a local lease is left alone.
        if (current.binding.executor == "server" && current.lease === lease) state = current.copy(lease = null)
    }

    @Synchronized
    fun invalidateMedia() {
        // Binding and aliases stay, while lease and seal are dropped.
        state = state?.copy(lease = null, seal = null)
    }

    @Synchronized
    fun stop() {
        // Also forgets the last candidate operation, so the same id can create a candidate again.
        state = null
        lastCandidateOperation = null
    }

    private fun points(lease: Lease): Map<String, Point> =
        lease.counters.mapValues { (_, point) ->
            Point(
                point.input,
                point.inputSamples,
                point.processed,
                point.processedSamples,
                point.processedOrigin
            )
        }

    /**
     * Mutable per-source tallies inside a lease. The timestamps stay -1 until the first admission
     * or completion.
     */
    class Counter {
        var input = 0L
        var inputSamples = 0L
        var processed = 0L
        var processedSamples = 0L
        var capturedAt = -1L
        var completedAt = -1L
        /**
         * Capture time of the last completed frame, used by readiness for the skew check.
         */
        var processedCapture = -1L
        var inputOrigin: DrabeNorCallAudioOrigin.Range? = null
        var processedOrigin: DrabeNorCallAudioOrigin.Range? = null
        var originBroken = false
    }

    /**
     * Aliases default to the binding's own; install and resume pass the merged map.
     */
    private data class State(
        val interval: DrabeNorCallMediaOwnership.Interval,
        val binding: DrabeNorCallProtectionBinding,
        val lease: Lease?,
        val seal: Seal? = null,
        val aliases: Map<String, String> = binding.speakerAliases
    )

    private companion object {
        /**
         * Upper bound for counters, sample totals and candidate generations.
         */
        const val MAX_INTEGER = 9_007_199_254_740_991L
    }
}
