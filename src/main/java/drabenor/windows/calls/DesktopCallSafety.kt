/*
 * Runs live speech-safety analysis over a call's local and remote 16-bit PCM audio, turning
 * transcripts into risk observations and findings delivered through the constructor callbacks.
 * Callers start a call, choose a media interval and bind a protection binding. accept() then
 * checks each chunk, reserves a frame from the run's local work and enqueues it into bounded
 * remote and local queues. A single low-priority worker thread loads the speech model, converts
 * chunks to 16 kHz mono, feeds per-source recognizers and analyzes their text. The volatile active
 * Run, the ownership interval and stateLock are shared across caller, worker and watchdog threads,
 * and most entry points re-check `active === run` and the interval after any step that can race.
 * Transfer calls (prepare candidate, seal, resume) hand analysis between local and server
 * executors, and sealLocal waits for the worker to flush its native streams.
 */
package drabenor.windows.calls

import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONArray
import org.json.JSONObject

import drabenor.windows.data.DesktopAntiSpam

/**
 * onState runs inside stateLock on whichever thread triggered the transition: a caller, the worker
 * or the watchdog. onObservation and onFindings fire from the worker thread. onInterval and
 * onServerAudio run on the caller's thread, outside the lock.
 */
internal class DesktopCallSafety(
    private val antiSpam: DesktopAntiSpam,
    private val onState: (DesktopCallSafetyState, String?) -> Unit,
    private val onFindings: (List<DesktopCallSafetyFinding>) -> Unit,
    private val onObservation: (DrabeNorCallRiskController.Observation) -> Unit,
    private val onActivation: (String, String, Long, Long) -> Unit = { _, _, _, _ -> },
    private val onInterval: (DrabeNorCallMediaOwnership.Interval) -> Unit = {},
    private val openSpeechModel: () -> DesktopSpeechModel = DesktopCallSafetyModelFactory,
    private val serverAudioCapture: (DrabeNorCallMediaOwnership.Interval) -> DrabeNorCallDirectAudio.Target? =
        { null },
    private val onServerAudio: (
        DrabeNorCallDirectAudio.Target,
        DrabeNorCallMediaOwnership.Interval,
        ShortArray,
        Long,
        DrabeNorCallAudioOrigin.Range,
    ) -> Unit = { _, _, _, _, _ -> },
) : AutoCloseable {
    // Both queues are bounded. When one is full, accept() discards the oldest chunk to make room,
    // so bursts cost old audio rather than new audio.
    private val remoteQueue = ArrayBlockingQueue<AudioChunk>(REMOTE_QUEUE_CAPACITY)
    private val localQueue = ArrayBlockingQueue<AudioChunk>(LOCAL_QUEUE_CAPACITY)
    // Tracks the current media interval. Almost every entry point checks
    // ownership.accepts(interval) so that work tagged with an older interval is ignored.
    private val ownership = DrabeNorCallMediaOwnership()
    // Guards replacing active, the state and failureCode pair, and the bind, seal and server-batch
    // steps that must see a consistent run.
    private val stateLock = Any()
    // Read without the lock on hot paths. Code that does slow work re-compares `active === run`
    // afterwards, so a call stopped or replaced in the meantime is not touched.
    @Volatile private var active: Run? = null
    @Volatile private var running = true
    // state and failureCode change only in updateState under stateLock. They are the last
    // published status and are used to skip repeated identical transitions.
    private var state = DesktopCallSafetyState.PREPARING
    private var failureCode: String? = null
    // Only this thread runs workerLoop. The Run's non-volatile native fields (streams, protection,
    // candidateProtection, nativeLease, candidateResults) are mutated only from it.
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "DrabeNorCallSafety").apply {
            // Daemon threads do not keep the JVM alive once the rest of the application has
            // exited.
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
    }
    private val watchdog: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "DrabeNorCallSafetyStatus").apply {
                isDaemon = true
                priority = Thread.MIN_PRIORITY
            }
        }

    // The worker loop starts at construction and runs until close() clears running or interrupts
    // the thread.
    init {
        worker.execute { workerLoop() }
        // Periodically re-evaluates the state so stalls and timeouts surface without new audio.
        watchdog.scheduleWithFixedDelay(
            { active?.let { refreshState(it) } },
            100L,
            100L,
            TimeUnit.MILLISECONDS,
        )
    }

    fun interval(): DrabeNorCallMediaOwnership.Interval? = ownership.active

    fun binding(): DrabeNorCallProtectionBinding? = active?.work?.binding

    fun pinnedModel(): DrabeNorCallProtectionModel? = binding()?.model

    // While set, accept() returns early for LOCAL audio before any counter changes, so suppressed
    // chunks are neither counted nor dropped.
    fun suppressLocal(value: Boolean) {
        active?.suppressed = value
    }

    // Builds a status snapshot under stateLock and first calls refreshState so that state reflects
    // the current clock. A source counts as fresh when its last input is at most 3 s old, its last
    // completed analysis is at most 2 s old, and the input is no more than 700 ms newer than the
    // analyzed chunk's capture. For example, with now=10_000, inputAt=9_500, completedAt=9_200 and
    // capturedAt=9_000, the checks give 500, 800 and 500, all within range, so the source is
    // fresh. Returns null when no call or binding exists.
    fun transferDiagnostics(powerSave: Boolean?): DesktopCallTransferDiagnostics? = synchronized(stateLock) {
        val run = active ?: return@synchronized null
        val binding = run.work.binding ?: return@synchronized null
        val now = monotonicMillis()
        run.powerSaving = powerSave == true
        refreshState(run)
        val currentInterval = ownership.active
        // The self reference is removed because local audio never creates a Source entry, so it
        // could never be satisfied.
        val remoteExpected = run.expected - binding.selfSpeakerReference
        val sources = run.sources.filterValues { source ->
            source.interval === currentInterval && source.reference in remoteExpected
        }
        val freshSources = sources.count { (key, source) ->
            val progress = run.processed[key] ?: return@count false
            now - source.inputAt in 0..3_000 &&
                now - progress.completedAt in 0..2_000 &&
                source.inputAt - progress.capturedAt in 0..700
        }
        // Each expected remote reference needs at least one source in the current interval. An
        // empty expectation set never counts as ready.
        val remoteReady = remoteExpected.isNotEmpty() &&
            remoteExpected.all { reference ->
                sources.values.any { source -> source.reference == reference }
            }
        val incomingCurrent = currentInterval != null &&
            binding.mediaGeneration == currentInterval.generation
        // Full coverage needs every condition at once: a binding for the current media generation,
        // local execution, READY state, all expected references present, and every listed source
        // fresh.
        val fullCoverage = incomingCurrent && binding.executor == "local" &&
            state == DesktopCallSafetyState.READY && remoteReady &&
            sources.isNotEmpty() && freshSources == sources.size
        val coverage = when {
            fullCoverage -> "full"
            state == DesktopCallSafetyState.FAILED -> "unavailable"
            state == DesktopCallSafetyState.PREPARING -> "preparing"
            else -> "limited"
        }
        // A stored failure code takes precedence over the waiting reason, even when coverage is
        // otherwise full.
        val reason = failureCode ?: if (fullCoverage) null else "WAITING_FOR_INCOMING_AUDIO"
        // This takes the largest input age across sources, which is the stalest one, and yields -1
        // when there are none. A source with no progress entry counts as Long.MAX_VALUE in the
        // processed-age figure below.
        val newestInput = sources.values.maxOfOrNull { source -> now - source.inputAt } ?: -1L
        val oldestProcessed = sources.keys.maxOfOrNull { key ->
            run.processed[key]?.let { progress -> now - progress.completedAt } ?: Long.MAX_VALUE
        } ?: -1L
        val lag = analysisLag(run, now)
        // Reports -1 when the caller does not know the power-save state and 0 otherwise. The same
        // value is passed to the governor.
        val thermalStatus = if (powerSave == null) {
            -1
        } else {
            0
        }
        // The governor weighs queue fill against the combined 96-slot capacity, lag and power
        // saving. The chosen mode is reported in lower case.
        val mode = DrabeNorCallSafetyLoadGovernor.selectMode(
            queueDepth(),
            TOTAL_QUEUE_CAPACITY,
            lag,
            run.powerSaving,
            thermalStatus,
        )
        DesktopCallTransferDiagnostics(
            state = state,
            failureCode = failureCode,
            localAudioChunks = run.localChunks.get(),
            remoteAudioChunks = run.remoteChunks.get(),
            droppedAudioChunks = run.droppedChunks.get(),
            lastAudioAtMillis = run.lastAudioAtEpochMillis.get(),
            mediaGeneration = binding.mediaGeneration,
            executionGeneration = binding.executionGeneration,
            thermalStatus = thermalStatus,
            powerSaveMode = powerSave == true,
            loadMode = mode.name.lowercase(),
            analysisLagMillis = lag,
            coverageReason = reason,
            coverage = coverage,
            expectedSources = sources.size,
            freshSources = freshSources,
            inputAgeMillis = newestInput,
            progressAgeMillis = oldestProcessed,
            observedAtElapsedMillis = now,
        )
    }

    private fun queueDepth(): Int = remoteQueue.size + localQueue.size

    // Uses the oldest capture time among the chunk being decoded and the heads of both queues,
    // counting only chunks from this run. Zero means there is nothing pending. For example, with
    // no chunk decoding, a remote head captured at 1_000, a local head at 1_200 and now at 1_500,
    // the lag is 500.
    private fun analysisLag(run: Run, now: Long): Long {
        val remote = remoteQueue.peek()?.takeIf { it.run === run }?.capturedAtMonotonicMillis ?: 0L
        val local = localQueue.peek()?.takeIf { it.run === run }?.capturedAtMonotonicMillis ?: 0L
        val captured = listOf(run.processingOriginAtMonotonicMillis, remote, local)
            .filter { it > 0L }
            .minOrNull() ?: return 0L
        return (now - captured).coerceAtLeast(0L)
    }

    // Returns an empty array when no call is active. Otherwise it returns the merged conversation
    // memory as JSON.
    fun memoryCheckpoint(): JSONArray {
        val run = active ?: return JSONArray()
        return JSONArray(checkpoint(run).map { it.json() })
    }

    // Starting the call that is already active does nothing. Starting a different call stops the
    // previous run's work and drains the queues, which counts the drained chunks as dropped on the
    // old run. The state update and onInterval happen after the lock is released.
    fun startCall(callId: String, peerId: String = "remote") {
        val interval = synchronized(stateLock) {
            if (!running || active?.callId == callId) return
            active?.work?.stop()
            discardQueue()
            active = Run(callId, peerId)
            ownership.start(callId)
        }
        active?.let { updateState(it, DesktopCallSafetyState.PREPARING) }
        onInterval(interval)
    }

    // Stops the run's work and clears the interval before draining, so chunks still in the
    // worker's hands fail their `active === run` checks.
    fun stopCall() {
        synchronized(stateLock) {
            active?.work?.stop()
            active = null
            ownership.stop()
            discardQueue()
        }
    }

    // Accepts "room:<id>" for a group interval or "direct". Any other value, or a null from
    // ownership, returns without change. If the interval did not change, the run's bookkeeping is
    // kept. Otherwise every per-interval record is reset. A direct interval expects only the
    // peer's reference, while a room expects no one until expectedRemoteParticipants is called.
    fun changeMedia(callId: String, value: String) {
        val (run, interval) = synchronized(stateLock) {
            val run = active?.takeIf { it.callId == callId } ?: return
            val previous = ownership.active
            val interval = when {
                value.startsWith("room:") ->
                    ownership.activateGroup(callId, value.removePrefix("room:"))
                value == "direct" -> ownership.activateDirect(callId)
                else -> null
            } ?: return
            if (previous === interval) return
            run.work.invalidateMedia()
            run.bindingFailure = null
            run.serverOutcome = null
            run.lastIncomingGapAtMonotonicMillis = 0L
            run.processed.clear()
            run.unknown.clear()
            run.sources.clear()
            run.expected = if (interval.roomId == null) setOf(run.remoteReference) else emptySet()
            discardQueue()
            run to interval
        }
        updateState(run, DesktopCallSafetyState.PREPARING)
        onInterval(interval)
    }

    // Source and progress keys are either the bare reference or "reference:track", so both forms
    // are removed.
    fun removeRemoteParticipant(reference: String) {
        val run = active ?: return
        run.sources.entries.removeIf { it.value.reference == reference }
        run.processed.keys.removeIf { it == reference || it.startsWith("$reference:") }
        run.unknown.remove(reference)
        run.expected = run.expected - reference
    }

    // Ignored outside a room. At most 64 references are admitted, in the set's iteration order.
    // Sources and progress whose key prefix before ':' is not admitted are pruned. Direct-style
    // keys contain no ':' and are compared whole.
    fun expectedRemoteParticipants(references: Set<String>) {
        val run = active ?: return
        if (ownership.active?.roomId == null) return
        val admitted = references.take(64).toSet()
        run.sources.entries.removeIf { it.value.reference !in admitted }
        run.processed.keys.removeIf { it.substringBefore(':') !in admitted }
        run.expected = admitted
    }

    fun bind(
        interval: DrabeNorCallMediaOwnership.Interval,
        binding: DrabeNorCallProtectionBinding,
    ): Boolean = bind(interval, binding, null)

    // The install happens under the lock and returns null when the local work rejects it. If the
    // lease object changed, or the install promoted a candidate, existing progress belongs to the
    // old lease and is cleared together with any server outcome. Aliases the binding now maps are
    // removed from the unknown speakers. The final check repeats the run and interval tests,
    // because stopCall may have run after the lock was released.
    fun bind(
        interval: DrabeNorCallMediaOwnership.Interval,
        binding: DrabeNorCallProtectionBinding,
        holdOperation: String?,
    ): Boolean {
        val run = synchronized(stateLock) {
            val run = active?.takeIf {
                ownership.accepts(interval) && it.callId == binding.callId
            } ?: return false
            val before = run.work.lease
            val committed = run.work.install(
                interval,
                binding,
                monotonicMillis(),
                sourceLeases(run, interval),
                holdOperation,
            ) ?: return false
            if (before !== committed.lease || committed.promoted) {
                run.processed.clear()
                run.serverOutcome = null
            }
            run.unknown.keys.removeAll(binding.speakerAliases.keys)
            run.bindingFailure = null
            run
        }
        if (active !== run || !ownership.accepts(interval)) return false
        onActivation(
            binding.callId,
            binding.model.digest,
            binding.mediaGeneration,
            binding.executionGeneration,
        )
        refreshState(run)
        return true
    }

    // Records the reason only if the same run and interval are still current when the lock is
    // taken. refreshState then turns it into FAILED, since bindingFailure is checked first.
    fun bindingUnavailable(
        interval: DrabeNorCallMediaOwnership.Interval,
        reason: String = "CALL_BINDING_UNAVAILABLE",
    ) {
        val run = active ?: return
        synchronized(stateLock) {
            if (active === run && ownership.accepts(interval)) {
                run.bindingFailure = reason
            }
        }
        refreshState(run)
    }

    // Rejects a batch unless the protection id, both generations and the executor match the
    // installed binding. A batch whose checkpoint revision is equal or newer reinstalls the
    // binding with the batch memory. A rejected reinstall fails the whole call.
    fun receiveServerBatch(
        interval: DrabeNorCallMediaOwnership.Interval,
        binding: DrabeNorCallProtectionBinding,
        batch: DrabeNorCallResultInbox.Batch?,
    ): Boolean = synchronized(stateLock) {
        val run = active ?: return@synchronized false
        val current = run.work.binding ?: return@synchronized false
        if (!ownership.accepts(interval) ||
            current.protectionId != binding.protectionId ||
            current.executionGeneration != binding.executionGeneration ||
            current.mediaGeneration != binding.mediaGeneration ||
            current.executor != binding.executor
        ) return@synchronized false
        if (batch != null && batch.checkpointRevision >= current.checkpointRevision) {
            val updated = current.copy(
                conversationMemory = batch.memory,
                checkpointRevision = batch.checkpointRevision,
            )
            if (run.work.install(
                    interval,
                    updated,
                    monotonicMillis(),
                    sourceLeases(run, interval),
                ) == null
            ) return@synchronized false
        }
        // The first matching case wins: missing batch, delivery gap, audio not ready, then the
        // publication checks. The outcome is LIMITED only when the server reports audio ready, and
        // FAILED otherwise. It is stored with a timestamp, which refreshState honors for 25 s.
        if (binding.executor == "server") {
            val publication = batch?.publication
            val reason = when {
                batch == null -> "SERVER_RESULTS_UNAVAILABLE"
                batch.gap -> "SERVER_DELIVERY_GAP"
                !batch.audioReady -> "SERVER_AUDIO_PENDING"
                publication != null && !publication.known -> "SERVER_ROSTER_UNAVAILABLE"
                publication != null && !publication.connected -> "SERVER_ROOM_RECONNECTING"
                publication != null && !publication.ready -> "SERVER_PUBLICATION_PENDING"
                publication?.ready == true -> "SERVER_PUBLISHED_SOURCES_READY"
                else -> "SERVER_SCOPE_UNVERIFIED"
            }
            val outcome = if (batch?.audioReady == true) {
                DesktopCallSafetyState.LIMITED
            } else {
                DesktopCallSafetyState.FAILED
            }
            run.serverOutcome = monotonicMillis() to (outcome to reason)
            refreshState(run)
        }
        true
    }

    // Only sources that were created in this interval and whose reference is still expected.
    private fun sourceLeases(
        run: Run,
        interval: DrabeNorCallMediaOwnership.Interval,
    ): Map<String, Any> = run.sources.filterValues { source ->
        source.interval === interval && source.reference in run.expected
    }.toMap()

    // Returns all current source keys only when every expected reference has at least one key, and
    // an empty set otherwise. For example, with expected {a, b} and keys {"a:audio"}, b is missing
    // and the result is empty.
    fun transferSources(
        interval: DrabeNorCallMediaOwnership.Interval,
    ): Set<String> {
        val run = active ?: return emptySet()
        if (!ownership.accepts(interval)) return emptySet()
        val sources = sourceLeases(run, interval)
        val covered = run.expected.isNotEmpty() && run.expected.all { reference ->
            sources.keys.any { key -> key == reference || key.startsWith("$reference:") }
        }
        return if (covered) sources.keys else emptySet()
    }

    // A candidate is prepared only when the current leases cover every expected reference and at
    // least one source exists.
    fun prepareLocalCandidate(
        interval: DrabeNorCallMediaOwnership.Interval,
        operationId: String,
    ): Boolean {
        val run = active ?: return false
        if (!ownership.accepts(interval)) return false
        val sources = sourceLeases(run, interval)
        if (sources.keys != transferSources(interval) || sources.isEmpty()) return false
        return run.work.prepareCandidate(
            operationId,
            sources,
            monotonicMillis(),
        ) != null
    }

    // Returns null when sources do not cover the expected references, so readiness is reported
    // only for a complete set.
    fun localCandidateReadiness(
        interval: DrabeNorCallMediaOwnership.Interval,
    ): DrabeNorCallLocalWork.Readiness? {
        val run = active ?: return null
        if (!ownership.accepts(interval)) return null
        val sources = sourceLeases(run, interval)
        if (sources.keys != transferSources(interval)) return null
        return run.work.readiness(sources, monotonicMillis())
    }

    // Only a lease that matches the operation and is not yet owned, meaning still a candidate, is
    // cancelled.
    fun cancelLocalCandidate(operationId: String) {
        val run = active ?: return
        val lease = run.work.lease ?: return
        if (lease.operationId == operationId && !run.work.owns(lease)) {
            run.work.cancelCandidate(lease)
        }
    }

    // Freezes work for the operation and reuses an existing pending seal for the same seal object.
    // A new seal drains the queues so no more chunks reach the sealed lease. The wait is clamped
    // to 1..2_000 ms, so 5_000 becomes 2_000. On timeout the current seal status is still
    // returned, and it may be incomplete.
    suspend fun sealLocal(
        interval: DrabeNorCallMediaOwnership.Interval,
        operationId: String,
        timeoutMillis: Long = 500L,
    ): LocalSeal? {
        val run = active ?: return null
        if (!ownership.accepts(interval)) return null
        val pending = synchronized(stateLock) {
            if (active !== run || !ownership.accepts(interval)) return null
            val seal = run.work.freeze(operationId) ?: return null
            run.pendingSeal?.takeIf { it.first === seal }
                ?: (seal to CompletableDeferred<Unit>()).also {
                    run.pendingSeal = it
                    discardQueue()
                }
        }
        // The worker completes the deferred once the native streams for the sealed lease are finished.
        withTimeoutOrNull(timeoutMillis.coerceIn(1L, 2_000L)) {
            pending.second.await()
        }
        if (active !== run || !ownership.accepts(interval)) return null
        return LocalSeal(
            seal = pending.first,
            status = run.work.sealStatus(pending.first),
            memory = checkpoint(run),
        )
    }

    // Only for direct calls. The peer's origin range is returned only when the seal is complete
    // and has no gap.
    fun directSealedOrigin(
        interval: DrabeNorCallMediaOwnership.Interval,
        operationId: String,
    ): DrabeNorCallAudioOrigin.Range? {
        val run = active ?: return null
        if (!ownership.accepts(interval) || interval.roomId != null) return null
        val seal = run.work.seal ?: return null
        if (seal.operationId != operationId) return null
        val status = run.work.sealStatus(seal)
        return status.points[run.remoteReference]
            ?.origin
            ?.takeIf { status.complete && !status.gap }
    }

    // With no seal, success just means local execution is already in effect. After a successful
    // resume, old progress is cleared because it belonged to the sealed lease.
    fun resumeTransfer(
        interval: DrabeNorCallMediaOwnership.Interval,
        operationId: String,
        confirmed: DrabeNorCallProtectionBinding,
    ): Boolean {
        val run = active ?: return false
        if (!ownership.accepts(interval)) return false
        val seal = run.work.seal
        if (seal == null) {
            return run.work.binding?.executor == "local"
        }
        if (seal.operationId != operationId ||
            run.work.resume(seal, confirmed) == null
        ) return false
        run.processed.clear()
        return true
    }

    // Default speaker and expectedCallId are evaluated from the active run at call time. The
    // checks run from cheapest to costliest. Malformed audio is counted as dropped. Audio from
    // unknown or unexpected speakers, or from a stale binding, is ignored without being counted.
    fun accept(
        direction: DesktopCallAudioDirection,
        data: ByteArray,
        bitsPerSample: Int,
        sampleRate: Int,
        channels: Int,
        frames: Int,
        speaker: String = if (direction == DesktopCallAudioDirection.LOCAL) {
            "self"
        } else {
            active?.remoteReference ?: "remote"
        },
        mediaId: String = "direct",
        trackId: String = "",
        expectedCallId: String? = active?.callId,
        expectedInterval: DrabeNorCallMediaOwnership.Interval? = null,
    ) {
        val run = active ?: return
        val interval = ownership.active ?: return
        val binding = run.work.binding ?: return
        // The binding must belong to this call and to the current media generation, and any
        // interval or call id the caller pins must still match.
        if (binding.callId != run.callId ||
            binding.mediaGeneration != interval.generation ||
            expectedInterval != null && expectedInterval !== interval ||
            expectedCallId != run.callId
        ) return
        val expectedMediaId = interval.roomId?.let { "room:$it" } ?: "direct"
        if (mediaId != expectedMediaId ||
            speaker.length !in 1..80 ||
            trackId.length > 80
        ) return
        if (run.suppressed && direction == DesktopCallAudioDirection.LOCAL) return
        // Only 16-bit samples at 8–192 kHz with 1–8 channels are analyzed. Anything else counts as
        // a dropped chunk.
        if (bitsPerSample != 16 || sampleRate !in 8_000..192_000 ||
            channels !in 1..8 || frames <= 0
        ) {
            run.droppedChunks.incrementAndGet()
            return
        }
        // Caps the bytes by the buffer size, the declared frames, and sampleRate*channels/5 bytes,
        // which is 100 ms of 16-bit audio. For example, 48 kHz stereo with 480 frames and a
        // 1_920-byte buffer gives min(1_920, 1_920, 19_200) = 1_920.
        val byteCount = minOf(
            data.size.toLong(),
            minOf(
                frames.toLong() * channels * 2,
                (sampleRate.toLong() * channels / 5),
            ),
        ).toInt()
        // Less than one whole frame is ignored without being counted as dropped.
        if (byteCount < channels * 2) return
        val reference = if (direction == DesktopCallAudioDirection.LOCAL) {
            binding.selfSpeakerReference
        } else {
            speaker
        }
        // Audio is analyzed only for references the binding maps to an actor. Up to 64 unmapped
        // remote references are stamped here, and refreshState withholds READY until each stamp is
        // 3 s old.
        val actor = run.work.speakerAliases[reference]
        if (actor == null) {
            if (direction == DesktopCallAudioDirection.REMOTE && run.unknown.size < 64) {
                run.unknown[reference] = monotonicMillis()
            }
            return
        }
        // The self reference must arrive as LOCAL and every other reference as REMOTE. Anything
        // else is ignored.
        if ((reference == binding.selfSpeakerReference) != (direction == DesktopCallAudioDirection.LOCAL)) return
        if (direction == DesktopCallAudioDirection.REMOTE && reference !in run.expected) return
        // Direct calls key sources by speaker. Rooms key them by speaker and track, using "audio"
        // when the track id is blank.
        val source = if (binding.roomId == null) {
            reference
        } else {
            "$reference:${trackId.ifBlank { "audio" }}"
        }
        val now = monotonicMillis()
        // Converts the byte count to 16 kHz samples. For example, 1_920 bytes of stereo audio is
        // 480 frames, and 480 * 16_000 / 48_000 = 160 samples. The result is at least 1.
        val expectedSamples = ((byteCount / (channels * 2)).toLong() * SPEECH_SAMPLE_RATE / sampleRate)
            .coerceAtLeast(1L).toInt()
        val sourceLease = if (direction == DesktopCallAudioDirection.REMOTE) {
            // No more than 64 remote sources per run. A source left over from an earlier interval
            // is rejected rather than reused.
            if (!run.sources.containsKey(source) && run.sources.size >= 64) return
            run.sources.computeIfAbsent(source) {
                Source(interval, source, reference)
            }.takeIf { it.interval === interval } ?: return
        } else {
            null
        }
        val sourceRange = sourceLease?.let { lease ->
            lease.inputAt = now
            // Reserves a contiguous sample range in the source's epoch. Every accepted chunk
            // advances the counter, even one rejected later. A range that would pass the fixed
            // ceiling drops the chunk.
            val first = lease.samples.getAndAdd(expectedSamples.toLong())
            if (first < 0 || first + expectedSamples > 9_007_199_254_740_991L) return
            DrabeNorCallAudioOrigin.Range(
                lease.epoch,
                first,
                first + expectedSamples,
            )
        }
        if (direction == DesktopCallAudioDirection.LOCAL) {
            run.localChunks.incrementAndGet()
        } else {
            run.remoteChunks.incrementAndGet()
        }
        run.lastAudioAtEpochMillis.set(System.currentTimeMillis())
        // Direct remote audio is mirrored to a server capture target for the same speaker. It is
        // forwarded only if the conversion yields exactly the reserved sample count, so ranges
        // stay contiguous.
        if (direction == DesktopCallAudioDirection.REMOTE &&
            interval.roomId == null && sourceRange != null
        ) {
            val capture = serverAudioCapture(interval)
            if (capture != null && capture.speaker == reference &&
                ownership.accepts(interval) && active === run
            ) {
                val bytes = data.copyOf(byteCount)
                val samples = pcm16To16KhzMono(bytes, sampleRate, channels)
                if (samples.size == expectedSamples) {
                    onServerAudio(capture, interval, samples, now, sourceRange)
                }
            }
        }
        // Queueing needs a prepared lease that ownership still accepts, a ready speech model, and
        // a lease the local work still accepts now.
        val lease = run.work.lease ?: return
        if (!ownership.accepts(lease.interval) || !lease.prepared ||
            !run.speechReady || !run.work.accepts(lease, now)
        ) return
        // A candidate lease, not yet owned, analyzes only remote audio.
        if (!run.work.owns(lease) && direction != DesktopCallAudioDirection.REMOTE) return
        // Local audio is also subject to the load governor, and a refusal counts as a drop. Remote
        // audio is never refused here.
        if (direction == DesktopCallAudioDirection.LOCAL) {
            val mode = DrabeNorCallSafetyLoadGovernor.selectMode(
                queueDepth(),
                TOTAL_QUEUE_CAPACITY,
                analysisLag(run, now),
                run.powerSaving,
                0,
            )
            if (!DrabeNorCallSafetyLoadGovernor.acceptsLocalAudio(
                    mode,
                    localQueue.size,
                    LOCAL_QUEUE_CAPACITY,
                )
            ) {
                run.droppedChunks.incrementAndGet()
                return
            }
        }
        // admit may refuse the frame. In that case nothing is queued and no drop is recorded.
        val frame = run.work.admit(
            lease,
            source,
            expectedSamples,
            now,
            sourceRange,
        ) ?: return
        val chunk = AudioChunk(
            run = run,
            direction = direction,
            pcm16 = data.copyOf(byteCount),
            sampleRate = sampleRate,
            channelCount = channels,
            capturedAtMonotonicMillis = now,
            speakerReference = actor,
            source = source,
            sourceLease = sourceLease,
            frame = frame,
            speakerLabel = reference,
        )
        // When the queue is full, the oldest chunk is discarded, which marks a gap. If the offer
        // still fails, the new chunk is discarded too.
        val queue = if (direction == DesktopCallAudioDirection.REMOTE) remoteQueue else localQueue
        if (!queue.offer(chunk)) {
            queue.poll()?.let(::discard)
            if (!queue.offer(chunk)) discard(chunk)
        }
    }

    // Stamps the gap time for the current call, which keeps refreshState at LIMITED with
    // RECENT_AUDIO_GAP for 5 s. The gap is also marked on the current lease, but only if the lease
    // belongs to that interval.
    fun incomingAudioGap(interval: DrabeNorCallMediaOwnership.Interval) {
        val run = active ?: return
        if (run.callId != interval.callId || !ownership.accepts(interval)) return
        run.lastIncomingGapAtMonotonicMillis = monotonicMillis()
        val lease = run.work.lease?.takeIf { it.interval === interval } ?: return
        run.work.gap(lease)
    }

    // Each discard counts a drop and marks a gap on the chunk's lease. For remote chunks that are
    // still current, it also starts the 5 s recent-gap window.
    private fun discard(chunk: AudioChunk) {
        chunk.run.droppedChunks.incrementAndGet()
        chunk.run.work.gap(chunk.lease)
        if (chunk.direction == DesktopCallAudioDirection.REMOTE && sourceCurrent(chunk)) {
            chunk.run.lastIncomingGapAtMonotonicMillis = monotonicMillis()
        }
    }

    // Drains both queues fully and treats each chunk as a discard, so draining is never silent.
    private fun discardQueue() {
        for (queue in listOf(remoteQueue, localQueue)) {
            while (true) discard(queue.poll() ?: break)
        }
    }

    // Each pass resolves the active run, runs prepareNative, loads the model if needed, and then
    // decodes at most one chunk. Polling uses short sleeps of 40 ms when idle and 4 ms when the
    // queues are empty, not blocking waits.
    private fun workerLoop() {
        var model: DesktopSpeechModel? = null
        var previous: Run? = null
        var idleSinceMonotonicMillis = monotonicMillis()
        var consecutiveRemote = 0
        try {
        while (running && !Thread.currentThread().isInterrupted) {
            val run = active
            // Streams of a replaced run are reset without being finished, so their pending
            // transcripts are dropped.
            if (run !== previous) {
                previous?.streams?.values?.forEach(::resetStream)
                previous?.streams?.clear()
                previous = run
            }
            // The model stays loaded for 90 s with no call so that a quick follow-up call skips
            // reloading.
            if (run == null) {
                if (model != null &&
                    monotonicMillis() - idleSinceMonotonicMillis >= MODEL_KEEP_WARM_MILLIS
                ) {
                    runCatching { model?.close() }
                    model = null
                }
                Thread.sleep(WORKER_IDLE_MILLIS)
                continue
            }
            idleSinceMonotonicMillis = monotonicMillis()
            // This stamp is what the watchdog compares against its 5 s WORKER_STALLED limit.
            run.workerProgressAtMonotonicMillis = idleSinceMonotonicMillis
            try {
                prepareNative(run)
                val lease = run.work.lease
                // With no usable lease, the worker only refreshes state and waits. The model is
                // not loaded until there is work.
                if (lease == null || !ownership.accepts(lease.interval) ||
                    !run.work.accepts(lease, monotonicMillis())
                ) {
                    refreshState(run)
                    Thread.sleep(WORKER_IDLE_MILLIS)
                    continue
                }
                // Loading marks the run as not ready and sets the load start time, which drives
                // the 30 s PREPARATION_TIMEOUT. A failure becomes a code built from the exception
                // class name, and the load is retried after 1 s.
                if (model == null) {
                    run.speechReady = false
                    run.speechFailureCode = null
                    run.modelLoadStartedAtMonotonicMillis = monotonicMillis()
                    refreshState(run)
                    val opened = runCatching { openSpeechModel() }
                    opened.exceptionOrNull()?.let { failure ->
                        run.speechFailureCode =
                            "MODEL_${failure::class.java.simpleName.uppercase()}"
                    }
                    model = opened.getOrNull()
                    run.workerProgressAtMonotonicMillis = monotonicMillis()
                    run.modelLoadStartedAtMonotonicMillis = 0L
                    if (model == null) {
                        refreshState(run)
                        Thread.sleep(MODEL_RETRY_MILLIS)
                        continue
                    }
                }
                // Model loading can take long, so the run and lease are re-checked before the
                // lease is marked prepared.
                if (active !== run || run.work.lease !== lease) continue
                run.speechReady = true
                run.speechFailureCode = null
                run.work.prepared(lease)
                refreshState(run)
                // Remote audio has priority, but local audio gets a turn after a short burst.
                val chunk = (if (consecutiveRemote >= REMOTE_PRIORITY_BURST) localQueue.poll() else null)
                    ?: remoteQueue.poll()?.also { consecutiveRemote++ }
                    ?: localQueue.poll()
                if (chunk == null) {
                    Thread.sleep(WORKER_EMPTY_MILLIS)
                    continue
                }
                if (chunk.direction == DesktopCallAudioDirection.LOCAL) {
                    consecutiveRemote = 0
                }
                // Chunks from another run or lease, or whose lease is no longer accepted, are
                // discarded and count as gaps.
                if (chunk.run !== run || active !== run || chunk.lease !== lease ||
                    !run.work.accepts(lease, monotonicMillis())
                ) {
                    discard(chunk)
                    continue
                }
                // Remote chunks older than 700 ms and local ones older than 400 ms are dropped
                // rather than analyzed late.
                val laggedMillis = monotonicMillis() - chunk.capturedAtMonotonicMillis
                run.analysisLagMillis.set(laggedMillis.coerceAtLeast(0L))
                val queueLimit = if (chunk.direction == DesktopCallAudioDirection.REMOTE) {
                    MAX_REMOTE_ANALYSIS_LAG_MILLIS
                } else {
                    MAX_LOCAL_ANALYSIS_LAG_MILLIS
                }
                if (laggedMillis < 0 || laggedMillis > queueLimit) {
                    discard(chunk)
                    continue
                }
                val samples = pcm16To16KhzMono(
                    chunk.pcm16,
                    chunk.sampleRate,
                    chunk.channelCount,
                )
                // Must match the sample count reserved at admission. A mismatch is treated as a
                // gap, not as partial audio.
                if (samples.size != chunk.frame.samples) {
                    discard(chunk)
                    continue
                }
                // Exposes the capture time of the chunk being decoded to analysisLag. It is
                // cleared in finally, even if decoding throws.
                run.processingOriginAtMonotonicMillis = chunk.capturedAtMonotonicMillis
                val decoded = try {
                    processChunk(model, chunk, samples)
                } finally {
                    run.processingOriginAtMonotonicMillis = 0L
                }
                // Progress, which drives freshness, is recorded only when the frame completes, the
                // run still owns the lease and the source is still current.
                if (decoded) {
                    val completedAt = monotonicMillis()
                    if (run.work.completed(chunk.frame, completedAt) &&
                        active === run && run.work.owns(lease) && sourceCurrent(chunk)
                    ) {
                        run.processed[chunk.source] = Progress(
                            chunk.capturedAtMonotonicMillis,
                            completedAt,
                        )
                    }
                }
            } catch (error: InterruptedException) {
                throw error
            } catch (error: Exception) {
                recoverWorker(run, "AUDIO_PROCESSING_FAILED")
                runCatching { model?.close() }
                model = null
                Thread.sleep(MODEL_RETRY_MILLIS)
            } catch (error: LinkageError) {
                recoverWorker(run, "AUDIO_NATIVE_UNAVAILABLE")
                runCatching { model?.close() }
                model = null
                Thread.sleep(MODEL_RETRY_MILLIS)
            }
        }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } finally {
            previous?.streams?.values?.forEach(::resetStream)
            runCatching { model?.close() }
        }
    }

    // Keeps native analysis aligned with the binding and lease, and runs on each worker pass. When
    // a new binding appears, the merged checkpoint is applied to the owning protection, which is
    // created on first use, and to any candidate. When the lease changes, open streams are
    // finished so final transcripts are emitted under the old lease. A candidate lease then gets
    // its own protection, and a promoted candidate replaces the owner and replays its buffered
    // results.
    private fun prepareNative(run: Run) {
        if (active !== run) return
        run.work.binding?.takeIf { run.mergedBinding !== it }?.let { current ->
            (run.protection ?: DesktopCallProtection(current.model).also {
                run.protection = it
            }).merge(checkpoint(run))
            run.candidateProtection?.merge(checkpoint(run))
            run.mergedBinding = current
            publishCheckpoint(run)
        }
        val lease = run.work.lease
        if (run.nativeLease !== lease) {
            // Stays true only if every stream finished and closed without error. The seal is then
            // reported as cleanly finished.
            var previousFinished = true
            for (stream in run.streams.values) {
                if (!finishStream(stream)) previousFinished = false
            }
            run.streams.clear()
            run.protection?.changeMedia()
            val previousLease = run.nativeLease
            // When an owned lease follows one with the same execution generation, the candidate's
            // memory carries over into the owning protection before the candidate is dropped.
            if (lease != null && run.work.owns(lease)) {
                if (
                    previousLease?.binding?.executionGeneration ==
                        lease.binding.executionGeneration
                ) {
                    run.candidateProtection?.let { promoted ->
                        run.protection?.merge(promoted.checkpoint())
                    }
                }
            }
            run.candidateResults.clear()
            run.candidateProtection = null
            run.nativeLease = null
            // Completing the deferred here wakes sealLocal once the sealed lease's streams are
            // finished.
            run.pendingSeal?.let { pending ->
                if (pending.first.lease === previousLease) {
                    run.work.sealed(pending.first, previousFinished)
                    pending.second.complete(Unit)
                }
            }
            // If the run or lease changed while streams were finishing, nativeLease stays null so
            // the next pass starts over.
            if (active !== run || run.work.lease !== lease) {
                publishCheckpoint(run)
                return
            }
            run.candidateProtection = lease?.takeUnless(run.work::owns)
                ?.let { DesktopCallProtection(it.binding.model).also { protection ->
                    protection.merge(checkpoint(run))
                } }
            run.nativeLease = lease
            publishCheckpoint(run)
        }
        // Promotion: the candidate protection becomes the owner, and buffered candidate
        // observations and findings are delivered, as long as ownership holds.
        if (lease != null && run.work.owns(lease) && run.candidateProtection != null) {
            run.protection = run.candidateProtection
            run.candidateProtection = null
            run.protection!!.merge(checkpoint(run))
            publishCheckpoint(run)
            for (result in run.candidateResults.take(monotonicMillis())) {
                if (active === run && run.work.owns(lease)) {
                    onObservation(result.observation)
                    result.finding?.let(onFindings)
                }
            }
        }
        // A seal made when no native lease was open has nothing to flush, so it completes
        // immediately as finished.
        run.pendingSeal?.let { pending ->
            if (pending.first === run.work.seal &&
                run.nativeLease == null &&
                !pending.second.isCompleted
            ) {
                run.work.sealed(pending.first, true)
                pending.second.complete(Unit)
            }
        }
    }

    // Marks a gap and unprepares the lease, so accept() stops queueing until the worker prepares
    // it again. It discards queued audio and resets all native stream state, then publishes the
    // failure code.
    private fun recoverWorker(run: Run, failureCode: String) {
        run.work.lease?.let { lease ->
            run.work.gap(lease)
            lease.prepared = false
        }
        discardQueue()
        run.streams.values.forEach(::resetStream)
        run.streams.clear()
        run.processed.clear()
        run.protection?.changeMedia()
        run.candidateProtection?.changeMedia()
        run.candidateResults.clear()
        run.speechReady = false
        run.speechFailureCode = failureCode
        refreshState(run)
    }

    // Current means the chunk's interval is still accepted. For remote chunks, the same Source
    // object must still be registered and its speaker still expected.
    private fun sourceCurrent(chunk: AudioChunk): Boolean =
        ownership.accepts(chunk.lease.interval) &&
            (chunk.sourceLease == null ||
                (chunk.run.sources[chunk.source] === chunk.sourceLease &&
                    chunk.speakerLabel in chunk.run.expected))

    // Returns true when the chunk was handled, including silent audio, and false when it was
    // rejected as stale.
    private fun processChunk(
        model: DesktopSpeechModel,
        chunk: AudioChunk,
        samples: ShortArray,
    ): Boolean {
        val run = chunk.run
        if (active !== run || !run.work.accepts(chunk.lease, monotonicMillis()) ||
            !sourceCurrent(chunk)
        ) return false
        // Allows at most 65 streams per run. A chunk for a new stream beyond that is discarded.
        if (!run.streams.containsKey(chunk.source) && run.streams.size >= 65) {
            discard(chunk)
            return false
        }
        // While a candidate exists, new streams analyze into it instead of the owning protection.
        val protection = run.candidateProtection ?: run.protection ?: return false
        val state = run.streams.getOrPut(chunk.source) {
            StreamState(
                chunk,
                protection,
                ++run.nextSegment,
            )
        }
        // Remembers whether the stream ever saw an owned lease, which the disposition decision
        // uses.
        state.wasLease = state.wasLease || run.work.owns(chunk.lease)
        state.audio.append(samples)
        // Audio goes into the evidence buffer first. Only audio that passes the voice gate reaches
        // the recognizer, which is created lazily.
        if (!state.voice.shouldDecode(samples)) return true
        if (state.recognizer == null) {
            state.recognizer = model.recognizer()
        }
        val recognizer = state.recognizer ?: return false
        val completed = recognizer.accept(samples)
        val now = monotonicMillis()
        // A completed utterance yields final text. Otherwise a partial is read at most every 300
        // ms, and an empty string is passed in between.
        val text = when {
            completed -> recognizer.result().parseTranscript("text")
            now - state.lastPartialAtMonotonicMillis >= PARTIAL_INTERVAL_MILLIS -> {
                state.lastPartialAtMonotonicMillis = now
                recognizer.partial().parseTranscript("partial")
            }
            else -> ""
        }
        handleTranscript(state, text, completed, now)
        return true
    }

    // Flushes the recognizer's final text and closes it. Returns false if either step threw, and
    // the recognizer is dropped either way.
    private fun finishStream(state: StreamState): Boolean {
        val finished = runCatching {
            val text = state.recognizer?.finish()?.parseTranscript("text").orEmpty()
            handleTranscript(state, text, true, monotonicMillis(), finalizing = true)
        }
        val closed = runCatching { state.recognizer?.close() }
        state.recognizer = null
        return finished.isSuccess && closed.isSuccess
    }

    // The lease disposition decides whether a result is discarded, recorded as historical,
    // buffered as a candidate, or delivered. A final result, even a blank one, starts a new
    // segment. A partial increments the revision within the current segment.
    private fun handleTranscript(
        state: StreamState,
        text: String,
        isFinal: Boolean,
        now: Long,
        finalizing: Boolean = false,
    ) {
        val origin = state.origin
        val run = origin.run
        if (active !== run) return
        val disposition = run.work.disposition(
            origin.lease,
            isFinal,
            state.wasLease,
            sourceCurrent(origin) && !finalizing,
            run.candidateProtection != null,
            now,
        )
        if (disposition == DrabeNorCallLocalWork.ResultDisposition.DISCARD) return
        if (text.isBlank()) {
            if (isFinal) {
                run.nextSegment += 1
                state.segment = run.nextSegment
                state.revision = 0L
            }
            return
        }
        val historical = disposition == DrabeNorCallLocalWork.ResultDisposition.HISTORICAL
        val result = state.protection.analyze(
            origin.speakerReference,
            origin.source,
            state.segment,
            state.revision + 1L,
            text,
            isFinal,
            origin.generation,
            now,
            historical,
            origin.direction == DesktopCallAudioDirection.REMOTE,
        )
        if (isFinal) {
            run.nextSegment += 1
            state.segment = run.nextSegment
            state.revision = 0L
        } else {
            state.revision += 1
        }
        // Candidate results do not update the published history until promotion.
        if (disposition != DrabeNorCallLocalWork.ResultDisposition.CANDIDATE) {
            publishCheckpoint(run)
        }
        if (result == null || active !== run) return
        // Only remote speech produces risk observations. Each one takes the next sequence number
        // of the run.
        val observation = if (origin.direction == DesktopCallAudioDirection.REMOTE) {
            DrabeNorCallRiskController.Observation(
                callId = run.callId,
                mediaGeneration = origin.generation,
                sourceId = origin.source,
                sequence = ++run.nextObservationSequence,
                observedAtMillis = now,
                assessment = result.assessment,
                speakerId = origin.speakerReference,
                conferenceSessionId = origin.lease.binding.roomId,
                final = isFinal,
                executionGeneration = origin.lease.binding.executionGeneration,
                evidence = result.evidence,
                restored = historical,
            )
        } else {
            null
        }
        val findings = if (isFinal) findings(state, result, now) else emptyList()
        // Candidate results are buffered with their findings. If the buffer reports a lost final
        // result, the lease is marked with a gap.
        if (disposition == DrabeNorCallLocalWork.ResultDisposition.CANDIDATE) {
            observation?.let { pending ->
                run.candidateResults.add(pending, findings.takeIf(List<DesktopCallSafetyFinding>::isNotEmpty))
            }
            if (run.candidateResults.lostFinal) {
                run.work.gap(origin.lease)
            }
        } else {
            observation?.let(onObservation)
            if (findings.isNotEmpty() && active === run) {
                onFindings(findings)
            }
        }
    }

    // Suppresses a finding when its category already reported the same fingerprint, or when that
    // category reported anything in the last 20 s. The stored fingerprint and time update only
    // when a finding passes. Example: fraud reported at t=0, a different fraud fingerprint at
    // t=15_000 is suppressed, and one at t=21_000 passes.
    private fun findings(
        state: StreamState,
        result: DesktopCallProtection.Result,
        nowMonotonicMillis: Long,
    ): List<DesktopCallSafetyFinding> {
        val eligible = result.assessment.actionableAssessments(CALL_SAFETY_CATEGORIES).filter { item ->
            val key = item.contentFingerprint + ":" + item.category
            if (state.lastFindingFingerprintByCategory[item.category] == key) return@filter false
            val last = state.lastFindingAtByCategory[item.category]
            if (last != null && nowMonotonicMillis - last < FINDING_COOLDOWN_MILLIS) return@filter false
            state.lastFindingFingerprintByCategory[item.category] = key
            state.lastFindingAtByCategory[item.category] = nowMonotonicMillis
            true
        }
        if (eligible.isEmpty()) return emptyList()
        val origin = state.origin
        // Evidence is the last 4 s (64_000 samples) at 16 kHz, reduced to 32_000 samples at 8 kHz,
        // which is 64_000 bytes. All findings from one result share this audio and its hash.
        val pcm = downsampleTo8KhzPcm16(
            state.audio.snapshotLast(EVIDENCE_SOURCE_SAMPLES),
        )
        val hash = sha256Hex(pcm)
        val payload = Base64.getEncoder().encodeToString(pcm)
        return eligible.map { item ->
            DesktopCallSafetyFinding(
                callId = origin.run.callId,
                direction = origin.direction,
                assessment = item,
                transcript = result.assessment.text,
                evidenceSampleRate = EVIDENCE_SAMPLE_RATE,
                evidenceDurationMillis = (pcm.size.toLong() * 1_000L / 16_000L).toInt(),
                evidenceSha256 = hash,
                evidenceBase64 = payload,
                binding = origin.lease.binding,
                sourceId = origin.source,
                speakerReference = origin.speakerLabel,
                conversationMemory = state.protection.checkpoint(),
            )
        }
    }

    // History is replaced only for the active run, so a finished run cannot overwrite the current
    // one's memory.
    private fun publishCheckpoint(run: Run) {
        if (active === run) {
            run.history = run.protection?.checkpoint().orEmpty()
        }
    }

    // Without a binding, the published history is returned as is. Otherwise the history is merged
    // first and the binding's memory second, then each speaker alias is remapped to its actor.
    private fun checkpoint(run: Run): List<DrabeNorCallConversationMemory.Evidence> {
        val binding = run.work.binding ?: return run.history
        return DrabeNorCallConversationMemory(binding.model).apply {
            merge(run.history)
            merge(binding.conversationMemory)
            for ((alias, actor) in run.work.speakerAliases) {
                remapSpeaker(alias, actor)
            }
        }.fragments()
    }

    // Closes the recognizer without finishing it, so pending text is lost, and empties the
    // evidence buffer.
    private fun resetStream(state: StreamState) {
        runCatching { state.recognizer?.close() }
        state.recognizer = null
        state.audio.clear()
    }

    // The first matching case wins: binding failure, missing binding, server outcome, sealed
    // transfer, speech failure, load timeout after 30 s, worker stall after 5 s, and then model or
    // lease not ready. Only then is coverage judged from fresh remote progress and recent gaps.
    private fun refreshState(run: Run) {
        synchronized(stateLock) {
        if (active !== run || !running) return
        val interval = ownership.active ?: return
        val binding = run.work.binding?.takeIf {
            it.mediaGeneration == interval.generation
        }
        val now = monotonicMillis()
        when {
            run.bindingFailure != null -> updateState(
                run,
                DesktopCallSafetyState.FAILED,
                run.bindingFailure,
            )
            binding == null -> updateState(
                run,
                DesktopCallSafetyState.PREPARING,
                "CALL_BINDING_PENDING",
            )
            binding.executor == "server" -> {
                // A server outcome older than 25 s is ignored, which leaves FAILED with
                // SERVER_RESULTS_UNAVAILABLE.
                val outcome = run.serverOutcome?.takeIf { now - it.first in 0..25_000 }?.second
                updateState(
                    run,
                    outcome?.first ?: DesktopCallSafetyState.FAILED,
                    outcome?.second ?: "SERVER_RESULTS_UNAVAILABLE",
                )
            }
            run.work.seal != null -> updateState(
                run,
                DesktopCallSafetyState.PREPARING,
                "TRANSFER_SEALED",
            )
            run.speechFailureCode != null -> updateState(
                run,
                DesktopCallSafetyState.FAILED,
                run.speechFailureCode,
            )
            run.modelLoadStartedAtMonotonicMillis > 0L &&
                now - run.modelLoadStartedAtMonotonicMillis > 30_000L -> updateState(
                run,
                DesktopCallSafetyState.FAILED,
                "PREPARATION_TIMEOUT",
            )
            // Applies only when no model load is underway, since loading can legitimately take up
            // to 30 s.
            run.modelLoadStartedAtMonotonicMillis == 0L &&
                now - run.workerProgressAtMonotonicMillis > 5_000L ->
                updateState(run, DesktopCallSafetyState.FAILED, "WORKER_STALLED")
            !run.speechReady -> updateState(
                run,
                DesktopCallSafetyState.PREPARING,
                "SPEECH_MODEL_STARTING",
            )
            run.work.lease?.prepared != true -> updateState(
                run,
                DesktopCallSafetyState.PREPARING,
                "SPEECH_MODEL_STARTING",
            )
            else -> {
                val selfReference = binding.selfSpeakerReference
                // Unknown speakers older than 3 s are forgotten. While any remain, freshRemote
                // stays false.
                run.unknown.entries.removeIf { (now - it.value) > 3_000L }
                val expectedRemote = run.expected - selfReference
                // Uses the same freshness windows as transferDiagnostics: completion within 2 s,
                // input within 3 s, and input no more than 700 ms past the analyzed capture.
                val freshRemote = run.unknown.isEmpty() && expectedRemote.isNotEmpty() &&
                    expectedRemote.all { reference ->
                        run.processed.any { (source, progress) ->
                            (source == reference || source.startsWith("$reference:")) &&
                                now - progress.completedAt in 0..2_000 &&
                                run.sources[source]?.let { audio ->
                                    now - audio.inputAt in 0..3_000 &&
                                        audio.inputAt - progress.capturedAt in 0..700
                                } == true
                        }
                    }
                val gap = run.lastIncomingGapAtMonotonicMillis > 0L &&
                    now - run.lastIncomingGapAtMonotonicMillis in 0..5_000
                // A recent gap, or sources that exist but are not fresh, gives LIMITED. Having no
                // sources and no gap gives PREPARING, with the waiting reason.
                val coverageReady = !gap && (freshRemote || run.sources.isEmpty())
                updateState(
                    run,
                    when {
                        !coverageReady -> DesktopCallSafetyState.LIMITED
                        freshRemote -> DesktopCallSafetyState.READY
                        else -> DesktopCallSafetyState.PREPARING
                    },
                    if (gap) "RECENT_AUDIO_GAP" else if (freshRemote) null else "WAITING_FOR_INCOMING_AUDIO",
                )
            }
        }
        }
    }

    // A transition identical in both state and code is skipped, so the anti-spam status and
    // onState see only changes.
    private fun updateState(
        run: Run,
        next: DesktopCallSafetyState,
        code: String? = null,
    ) {
        synchronized(stateLock) {
        if (active !== run || !running || (state == next && failureCode == code)) return
        state = next
        failureCode = code
        antiSpam.updateCallSafetyStatus(
            DesktopAntiSpam.CallSafetyDiagnostics(
                state = next.name.lowercase(),
                failureCode = code,
                localAudioChunks = run.localChunks.get(),
                remoteAudioChunks = run.remoteChunks.get(),
                droppedAudioChunks = run.droppedChunks.get(),
                lastAudioAtMillis = run.lastAudioAtEpochMillis.get(),
            ),
        )
        onState(next, code)
        }
    }

    // running is cleared first so that refreshState and updateState from other threads become
    // no-ops. The executors are then interrupted.
    override fun close() {
        synchronized(stateLock) {
            running = false
            active?.work?.stop()
            active = null
            ownership.stop()
            discardQueue()
        }
        watchdog.shutdownNow()
        worker.shutdownNow()
    }

    private data class AudioChunk(
        val run: Run,
        val direction: DesktopCallAudioDirection,
        val pcm16: ByteArray,
        val sampleRate: Int,
        val channelCount: Int,
        val capturedAtMonotonicMillis: Long,
        val speakerReference: String,
        val source: String,
        val sourceLease: Source?,
        val frame: DrabeNorCallLocalWork.Frame,
        val speakerLabel: String,
    ) {
        /**
         * The lease and generation come from the admitted frame, so each chunk is tied to the
         * lease it was admitted under.
         */
        val lease: DrabeNorCallLocalWork.Lease get() = frame.lease
        val generation: Long get() = lease.interval.generation
    }

    data class LocalSeal(
        val seal: DrabeNorCallLocalWork.Seal,
        val status: DrabeNorCallLocalWork.SealStatus,
        val memory: List<DrabeNorCallConversationMemory.Evidence>,
    )

    private data class Progress(
        val capturedAt: Long,
        val completedAt: Long,
    )

    // Each Source gets a fresh epoch and a counter starting at zero. Sample ranges from a
    // re-created source therefore never share an epoch with the old one.
    private class Source(
        val interval: DrabeNorCallMediaOwnership.Interval,
        val id: String,
        val reference: String,
    ) {
        val epoch: UUID = UUID.randomUUID()
        val samples = AtomicLong()
        @Volatile var inputAt = 0L
    }

    private class Run(
        val callId: String,
        val remoteReference: String,
    ) {
        val work = DrabeNorCallLocalWork()
        val sources = ConcurrentHashMap<String, Source>()
        val processed = ConcurrentHashMap<String, Progress>()
        val unknown = ConcurrentHashMap<String, Long>()
        /**
         * Starts with just the peer reference, which suits direct calls. changeMedia and
         * expectedRemoteParticipants replace it.
         */
        @Volatile var expected: Set<String> = setOf(remoteReference)
        @Volatile var bindingFailure: String? = null
        /**
         * Holds the monotonic receipt time together with the resulting state and reason.
         */
        @Volatile var serverOutcome: Pair<Long, Pair<DesktopCallSafetyState, String>>? = null
        @Volatile var speechReady = false
        @Volatile var speechFailureCode: String? = null
        @Volatile var workerProgressAtMonotonicMillis = monotonicMillis()
        @Volatile var modelLoadStartedAtMonotonicMillis = 0L
        @Volatile var processingOriginAtMonotonicMillis = 0L
        @Volatile var powerSaving = false
        @Volatile var lastIncomingGapAtMonotonicMillis = 0L
        @Volatile var history: List<DrabeNorCallConversationMemory.Evidence> = emptyList()
        @Volatile var pendingSeal: Pair<DrabeNorCallLocalWork.Seal, CompletableDeferred<Unit>>? =
            null
        @Volatile var suppressed = false
        val localChunks = AtomicLong()
        val remoteChunks = AtomicLong()
        val droppedChunks = AtomicLong()
        val lastAudioAtEpochMillis = AtomicLong()
        val analysisLagMillis = AtomicLong()
        /**
         * Keyed by source key and touched only by the worker thread. Each stream owns one
         * recognizer and one 12 s evidence buffer.
         */
        val streams = linkedMapOf<String, StreamState>()
        var protection: DesktopCallProtection? = null
        var candidateProtection: DesktopCallProtection? = null
        val candidateResults = DrabeNorCallCandidateResults()
        var nativeLease: DrabeNorCallLocalWork.Lease? = null
        var mergedBinding: DrabeNorCallProtectionBinding? = null
        /**
         * Segment numbers come from a counter shared by all streams of the run, so segments are
         * unique across sources.
         */
        var nextSegment = 0L
        var nextObservationSequence = 0L
    }

    // Keeps the first chunk of the stream as its origin. Speaker, source, lease and generation for
    // every later result come from that chunk.
    private class StreamState(
        val origin: AudioChunk,
        var protection: DesktopCallProtection,
        var segment: Long,
    ) {
        var recognizer: DesktopSpeechDecoder? = null
        var revision = 0L
        var lastPartialAtMonotonicMillis = 0L
        var wasLease = false
        val audio = ShortRingBuffer(ROLLING_SAMPLES)
        val voice = DrabeNorVoiceActivityGate(SPEECH_SAMPLE_RATE)
        val lastFindingFingerprintByCategory = linkedMapOf<String, String>()
        val lastFindingAtByCategory = linkedMapOf<String, Long>()
    }

    // A fixed-capacity buffer of the most recent samples. New samples overwrite the oldest once it
    // is full.
    private class ShortRingBuffer(private val capacity: Int) {
        private val values = ShortArray(capacity)
        private var writeIndex = 0
        private var size = 0

        fun append(source: ShortArray) {
            source.forEach { value ->
                values[writeIndex] = value
                writeIndex = (writeIndex + 1) % capacity
                if (size < capacity) {
                    size++
                }
            }
        }

        /**
         * Returns up to maximum of the newest samples in order. Example: with capacity 5 after
         * appending 1..7, writeIndex is 2, and snapshotLast(3) reads slots 4, 0 and 1, giving [5,
         * 6, 7].
         */
        fun snapshotLast(maximum: Int): ShortArray {
            val count = minOf(size, maximum)
            return ShortArray(count) { index ->
                values[(writeIndex - count + index + capacity) % capacity]
            }
        }

        fun clear() {
            writeIndex = 0
            size = 0
        }
    }

    companion object {
        private const val SPEECH_SAMPLE_RATE = 16_000
        private const val EVIDENCE_SAMPLE_RATE = 8_000
        /**
         * 12 s at 16 kHz is 192_000 samples kept per stream. The evidence window below is 4 s, or
         * 64_000 samples.
         */
        private const val ROLLING_SAMPLES = SPEECH_SAMPLE_RATE * 12
        private const val EVIDENCE_SOURCE_SAMPLES = SPEECH_SAMPLE_RATE * 4
        private const val REMOTE_QUEUE_CAPACITY = 64
        private const val LOCAL_QUEUE_CAPACITY = 32
        private const val TOTAL_QUEUE_CAPACITY =
            REMOTE_QUEUE_CAPACITY + LOCAL_QUEUE_CAPACITY
        private const val REMOTE_PRIORITY_BURST = 3
        /**
         * Chunks that waited longer than these in the queue are dropped by the worker instead of
         * being analyzed.
         */
        private const val MAX_REMOTE_ANALYSIS_LAG_MILLIS = 700L
        private const val MAX_LOCAL_ANALYSIS_LAG_MILLIS = 400L
        private const val WORKER_EMPTY_MILLIS = 4L
        private const val PARTIAL_INTERVAL_MILLIS = 300L
        private const val FINDING_COOLDOWN_MILLIS = 20_000L
        private const val MODEL_KEEP_WARM_MILLIS = 90_000L
        private const val MODEL_RETRY_MILLIS = 1_000L
        private const val WORKER_IDLE_MILLIS = 40L
        private const val DIAGNOSTICS_INTERVAL_CHUNKS = 250L
        private val CALL_SAFETY_CATEGORIES = setOf(
            "fraud",
            "spam",
            "terrorism",
            "extremism",
            "threats",
            "illegal_goods",
            "sexual_abuse",
        )

        /**
         * Hashes the room and user id with a fixed prefix and keeps the first 32 characters of the
         * returned digest string.
         */
        internal fun participantReference(roomId: String, userId: String): String =
            DrabeNorCallProtectionModel.sha256(
                "drabenor-live-participant-v1:$roomId:$userId".toByteArray(Charsets.UTF_8),
            ).take(32)

        /**
         * Malformed JSON or a missing field yields an empty string. Runs of whitespace collapse to
         * single spaces.
         */
        private fun String.parseTranscript(fieldName: String): String =
            runCatching { JSONObject(this).optString(fieldName) }
                .getOrDefault("")
                .replace(Regex("""\s+"""), " ")
                .trim()

        /**
         * Reads little-endian 16-bit samples, averages the channels, and picks the source frame at
         * or below each output position. No interpolation is done. Example: 1_920 bytes of 48 kHz
         * stereo is 480 frames, which becomes 160 output samples, with output i taken from source
         * frame 3i. Returns an empty array for less than one frame or invalid rates.
         */
        internal fun pcm16To16KhzMono(pcm16: ByteArray, sampleRate: Int, channelCount: Int): ShortArray {
            if (pcm16.size < channelCount * 2 || sampleRate <= 0 || channelCount <= 0) {
                return ShortArray(0)
            }
            val inputFrames = pcm16.size / (channelCount * 2)
            val outputFrames = ((inputFrames.toLong() * SPEECH_SAMPLE_RATE) / sampleRate)
                .coerceAtLeast(1L)
                .coerceAtMost(Int.MAX_VALUE.toLong())
                .toInt()
            return ShortArray(outputFrames) { outputFrame ->
                val sourceFrame = ((outputFrame.toLong() * sampleRate) / SPEECH_SAMPLE_RATE)
                    .coerceAtMost((inputFrames - 1).toLong())
                    .toInt()
                var mixed = 0
                for (channel in 0 until channelCount) {
                    val offset = (sourceFrame * channelCount + channel) * 2
                    val low = pcm16[offset].toInt() and 0xff
                    val high = pcm16[offset + 1].toInt()
                    // Combining the signed high byte with the masked low byte and then calling
                    // toShort rebuilds the signed sample.
                    mixed += ((high shl 8) or low).toShort()
                }
                (mixed / channelCount).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            }
        }

        /**
         * Averages each pair of 16 kHz samples into one 8 kHz sample and writes it as
         * little-endian bytes. A trailing odd sample is dropped, so 5 samples produce 2 samples,
         * or 4 bytes.
         */
        internal fun downsampleTo8KhzPcm16(source: ShortArray): ByteArray {
            if (source.size < 2) return ByteArray(0)
            val result = ByteArray((source.size / 2) * 2)
            var inputIndex = 0
            var outputIndex = 0
            while (inputIndex + 1 < source.size) {
                val value = ((source[inputIndex] + source[inputIndex + 1]) / 2).toShort()
                result[outputIndex++] = (value.toInt() and 0xff).toByte()
                result[outputIndex++] = ((value.toInt() ushr 8) and 0xff).toByte()
                inputIndex += 2
            }
            return result
        }

        /**
         * Based on System.nanoTime, so it only suits differences within this process, never
         * wall-clock times.
         */
        private fun monotonicMillis(): Long = TimeUnit.NANOSECONDS.toMillis(System.nanoTime())

        /**
         * Lowercase hexadecimal of the SHA-256 digest, two characters per byte.
         */
        private fun sha256Hex(value: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(value).toHex()

        private fun ByteArray.toHex(): String =
            joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
    }
}
