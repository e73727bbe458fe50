/*
 * Moves call processing between a local executor and a server executor through a persisted record
 * and a sequence of protocol exchanges. Each step runs advance once and returns how many
 * milliseconds to wait before the next step. A thrown error other than cancellation becomes an
 * escalating retry delay. advance loads the stored record once and tracks how long the recovery
 * conditions have held. It then creates a record when a handoff reason exists and drives it
 * through PREPARE, STATE, COMMIT or CANCEL, re-checking the live snapshot after every suspension.
 * committed, cancelled and deferCancellation end each round by saving or clearing the record and
 * setting dueAt or cooldownUntil.
 */
package drabenor.windows.calls

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * clock is wall time and drives dueAt, cooldownUntil and record age. monotonic drives the recovery
 * stability windows. With the default candidate functions, prepareCandidate returns false, so any
 * move to the local executor goes to deferred cancellation.
 */
internal class DrabeNorCallTransferCoordinator(
    private val read: suspend () -> String?,
    private val write: suspend (String?) -> Unit,
    private val snapshot: () -> Snapshot?,
    private val exchange: suspend (DrabeNorCallTransferProtocol, DrabeNorCallTransferProtocol.Action) -> DrabeNorCallTransferProtocol.Result,
    private val seal: suspend (String) -> Boolean,
    private val apply: suspend (DrabeNorCallProtectionBinding) -> Boolean,
    private val resume: (String, DrabeNorCallProtectionBinding) -> Boolean,
    private val synchronizeBeforePrepare: suspend () -> Boolean,
    private val synchronizeMemory: () -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val prepareCandidate: (String) -> Boolean = { false },
    private val candidateReady: (String) -> Boolean = { false },
    private val cancelCandidate: (String) -> Unit = {},
    private val monotonic: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    // Guards only the one-time load in restore. Every other field is read and written without
    // synchronization.
    private val restoreLock = Mutex()
    private var loaded = false
    private var record: DrabeNorCallTransferRecord? = null
    // Counts consecutive failed steps, capped at 5. It resets after any exchange whose binding
    // still matches the record.
    private var failures = 0
    // Wall-clock time before which advance only reports the remaining wait.
    private var dueAt = 0L
    // Wall-clock time before which no new record may be created.
    private var cooldownUntil = 0L
    private var lastObservedAt = 0L
    // Monotonic time at which the server-side recovered condition began holding continuously for
    // the current recoveryScope.
    private var recoveredSince: Long? = null
    private var recoveryScope: List<Any?>? = null
    // Same as recoveredSince, but for local health, with a scope that also includes callId and
    // sources.
    private var localRecoveredSince: Long? = null
    private var localRecoveryScope: List<Any?>? = null

    // loaded is set inside the lock, so concurrent first callers trigger a single read.
    private suspend fun restore() {
        restoreLock.withLock {
            if (!loaded) {
                record = DrabeNorCallTransferRecord.decode(read())
                loaded = true
            }
        }
    }

    // The store is written before memory is updated. If write throws, the in-memory record stays
    // unchanged and step applies its backoff.
    private suspend fun save(next: DrabeNorCallTransferRecord?) {
        write(next?.encode())
        record = next
    }

    // Returns the operation id only when a held record came from the local executor, matches the
    // binding, and the binding is still local.
    suspend fun holdFor(binding: DrabeNorCallProtectionBinding): String? {
        restore()
        val value = record ?: return null
        return value.operationId.takeIf {
            value.previousExecutor == LOCAL && value.held && value.matches(binding) && binding.executor == LOCAL
        }
    }

    // Example: the first failure returns 1_000 and sets failures to 1. The fifth and later
    // failures use index 4 and return 30_000. Cancellation is rethrown so coroutine cancellation
    // propagates.
    suspend fun step(): Long = try {
        advance()
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        val backoff = longArrayOf(1_000, 2_000, 5_000, 10_000, 30_000)
        val delay = backoff[failures.coerceAtMost(backoff.lastIndex)]
        failures = (failures + 1).coerceAtMost(5)
        dueAt = clock() + delay
        delay
    }

    private suspend fun advance(): Long {
        restore()
        // Without a snapshot, nothing changes and the next step is scheduled 60 seconds later.
        val observed = snapshot() ?: return IDLE
        val wallNow = clock()
        val now = monotonic()
        // If the wall clock jumps backward, retry and cooldown deadlines would
        // stall until the new time catches up, so both are reset to the current time.
        if (wallNow < lastObservedAt) {
            dueAt = wallNow
            cooldownUntil = wallNow
        }
        lastObservedAt = wallNow
        // A change in any of these binding fields restarts the server recovery window.
        val scope = listOf(
            observed.binding.protectionId,
            observed.binding.mediaGeneration,
            observed.binding.executionGeneration,
            observed.binding.executor,
        )
        // The window also restarts if the monotonic clock reads earlier than its start.
        if (recoveryScope != scope || !recovered(observed)) recoveredSince = null else if (recoveredSince?.let { now < it } == true) recoveredSince = null
        recoveryScope = scope
        if (recovered(observed) && recoveredSince == null) recoveredSince = now
        observeLocalRecovery(observed, now)
        // The wait is capped at 30 seconds. For example, a dueAt 45 seconds ahead returns 30_000.
        if (wallNow < dueAt) return (dueAt - wallNow).coerceAtMost(30_000)

        var view = observed
        val stored = record
        // A stored record whose binding no longer matches is dropped, its candidate cancelled, and
        // a cooldown started.
        if (stored != null && !stored.matches(observed.binding)) {
            cancelCandidate(stored.operationId)
            save(null)
            cooldownUntil = wallNow + COOLDOWN
            return COOLDOWN
        }
        // This block creates a record only after the cooldown, eligibility, capability, reason and
        // source checks all pass.
        var current = stored ?: run {
            if (wallNow < cooldownUntil) return (cooldownUntil - wallNow).coerceAtMost(30_000)
            if (!observed.eligible || !capable(observed.binding)) return IDLE
            if (desiredReason(observed) == null) return IDLE
            // A server executor must have been recovered for 20 seconds. For example, recovered 12
            // seconds ago returns 8_000.
            if (observed.binding.executor == SERVER && now - (recoveredSince ?: now) < RECOVERY_STABLE) {
                return RECOVERY_STABLE - (now - (recoveredSince ?: now))
            }
            if (observed.sources.isEmpty()) return IDLE
            val expected = observed.binding
            // A false result throws IllegalStateException, which step turns into a backoff delay.
            check(synchronizeBeforePrepare())
            val refreshed = snapshot() ?: return IDLE
            // The synchronization suspends, so the binding is read again and any changed field
            // abandons creation.
            if (refreshed.binding.callId != expected.callId
                || refreshed.binding.protectionId != expected.protectionId
                || refreshed.binding.mediaGeneration != expected.mediaGeneration
                || refreshed.binding.executionGeneration != expected.executionGeneration
                || refreshed.binding.listenerReference != expected.listenerReference
                || refreshed.binding.roomId != expected.roomId
                || refreshed.binding.model.digest != expected.model.digest
                || refreshed.binding.selfSpeakerReference != expected.selfSpeakerReference
                || refreshed.binding.executor != expected.executor
                || !capable(refreshed.binding)
                || !refreshed.eligible
                || refreshed.sources.isEmpty()
            ) return IDLE
            val reason = desiredReason(refreshed) ?: return IDLE
            val created = DrabeNorCallTransferRecord.create(
                DrabeNorCallTransferProtocol(refreshed.binding, refreshed.sources, reason), clock(),
            )
            // The record is persisted before any exchange, so a later restore finds it.
            save(created)
            view = refreshed
            created
        }

        val protocol = current.protocol(view.binding)
        // The record counts as expired when its age is negative or at least 30 seconds, for
        // example when created 31 seconds ago.
        val expired = clock() - current.createdAt !in 0L until 30_000L
        // A move to the server counts as resolved once local health has been stable for 5 seconds.
        // A move to local counts as resolved once no reason remains.
        val resolved = if (current.nextExecutor == SERVER) localRecoveryComplete(view, now) else desiredReason(view) == null
        // Once held, a record is cancelled only for changed sources or expiry, not for resolution
        // or ineligibility.
        val unsafe = view.sources != current.sources || expired ||
            (!current.held && (resolved || !view.eligible))
        if (unsafe && !current.cancelling) {
            current = current.copy(cancelling = true)
            save(current)
        }

        // PREPARE is sent until the record is marked prepared, then STATE.
        val result = exchange(protocol, if (current.prepared) DrabeNorCallTransferProtocol.Action.STATE else DrabeNorCallTransferProtocol.Action.PREPARE)
        // Returning 0 asks for an immediate retry, where the mismatch branch discards the record.
        if (!current(current)) return 0
        failures = 0
        when (result.phase) {
            "committed", "applied" -> {
                // Every phase completes directly unless it is a committed move to local with a
                // challenge, unchanged sources and a ready candidate. That case first confirms
                // with COMMIT.
                if (result.phase != "committed"
                    || current.nextExecutor != LOCAL
                    || result.localChallenge == null
                    || view.sources != current.sources
                    || !candidateReady(current.operationId)
                ) return committed(current, result)
                protocol.localChallenge = result.localChallenge
                val confirmation = exchange(protocol, DrabeNorCallTransferProtocol.Action.COMMIT)
                if (!current(current)) return 0
                return committed(current, confirmation)
            }
            "preparing" -> if (!current.prepared) {
                current = current.copy(prepared = true)
                save(current)
            }
            else -> return cancelled(current, result)
        }

        if (!current.cancelling) {
            // A move to local prepares the candidate, polls every second until it is ready, then
            // re-verifies the snapshot before committing.
            if (current.nextExecutor == LOCAL) {
                if (!prepareCandidate(current.operationId)) return deferCancellation(current)
                if (!candidateReady(current.operationId)) {
                    dueAt = clock() + 1_000
                    return 1_000
                }
                val refreshed = snapshot()
                if (
                    !current(current) || refreshed == null || !refreshed.eligible || !recovered(refreshed)
                    || refreshed.sources != current.sources
                    || clock() - current.createdAt !in 0L until 30_000L
                ) return deferCancellation(current)
                // A missing challenge throws, which falls back to the step backoff.
                val challenge = requireNotNull(result.localChallenge)
                protocol.localChallenge = challenge
                val finalResult = exchange(protocol, DrabeNorCallTransferProtocol.Action.COMMIT)
                if (!current(current)) return 0
                if (finalResult.phase in setOf("committed", "applied")) return committed(current, finalResult)
                if (finalResult.phase != "preparing") return cancelled(current, finalResult)
                dueAt = clock() + 1_000
                return 1_000
            }
            // A move to the server waits for the server to report its candidate ready.
            if (!result.candidateReady) {
                dueAt = clock() + 1_000
                return 1_000
            }
            val beforeSeal = snapshot()
            // Before holding, the move aborts if sources changed, the snapshot is ineligible, or
            // local health has recovered. Once held, these checks are skipped.
            val unseal = !current.held && (
                beforeSeal == null || beforeSeal.sources != current.sources
                    || !beforeSeal.eligible || localRecoveryComplete(beforeSeal, monotonic())
                )
            if (unseal) return deferCancellation(current)
            // held is persisted before seal, so holdFor reports the hold even if sealing fails.
            if (!current.held) {
                current = current.copy(held = true)
                save(current)
            }
            if (!seal(current.operationId)) return deferCancellation(current)
            val fresh = snapshot()
            if (!current(current)) return 0
            if (fresh?.sources != current.sources
                || clock() - current.createdAt !in 0L until 30_000L
            ) return deferCancellation(current)
            val finalResult = exchange(protocol, DrabeNorCallTransferProtocol.Action.COMMIT)
            if (!current(current)) return 0
            if (finalResult.phase in setOf("committed", "applied")) return committed(current, finalResult)
            if (finalResult.phase == "preparing") {
                dueAt = clock() + 1_000
                return 1_000
            }
            return cancelled(current, finalResult)
        }

        // The server may still answer CANCEL with committed or applied, and that outcome is
        // honored.
        val cancelled = exchange(protocol, DrabeNorCallTransferProtocol.Action.CANCEL)
        if (!current(current)) return 0
        if (cancelled.phase !in setOf("committed", "applied")) return cancelled(current, cancelled)
        return committed(current, cancelled)
    }

    // The check throws unless the result lands on nextExecutor. A committed but unapplied result
    // keeps the record as prepared and polls again in 2 seconds.
    private suspend fun committed(current: DrabeNorCallTransferRecord, result: DrabeNorCallTransferProtocol.Result): Long {
        check(result.binding.executor == current.nextExecutor)
        if (current.nextExecutor == SERVER || result.phase == "applied") check(apply(result.binding))
        if (result.phase != "applied") {
            if (!current.prepared) save(current.copy(prepared = true))
            dueAt = clock() + 2_000
            return 2_000
        }
        // After an applied result, the record is cleared, a cooldown starts, and memory is
        // synchronized.
        save(null)
        cooldownUntil = clock() + COOLDOWN
        synchronizeMemory()
        return IDLE
    }

    private suspend fun cancelled(current: DrabeNorCallTransferRecord, result: DrabeNorCallTransferProtocol.Result): Long {
        // Any other phase, or a binding not back on the previous executor, throws. The record is
        // then kept and step backs off.
        check(result.phase in setOf("cancelled", "expired", "superseded") && result.binding.executor == current.previousExecutor)
        check(apply(result.binding))
        if (current.previousExecutor == LOCAL) check(resume(current.operationId, result.binding))
        else cancelCandidate(current.operationId)
        save(null)
        cooldownUntil = clock() + COOLDOWN
        return COOLDOWN
    }

    // The persisted cancelling flag makes the next round send CANCEL, one second later.
    private suspend fun deferCancellation(current: DrabeNorCallTransferRecord): Long {
        save(current.copy(cancelling = true))
        dueAt = clock() + 1_000
        return 1_000
    }

    // True only when a snapshot exists and the record matches its binding.
    private fun current(current: DrabeNorCallTransferRecord): Boolean =
        snapshot()?.binding?.let(current::matches) == true

    // Because sources are part of the scope, any change in sources restarts the local window.
    private fun observeLocalRecovery(observed: Snapshot, now: Long) {
        val scope = listOf(
            observed.binding.protectionId,
            observed.binding.callId,
            observed.binding.mediaGeneration,
            observed.binding.executionGeneration,
            observed.binding.executor,
            observed.sources,
        )
        if (localRecoveryScope != scope || !localHealthy(observed, now)) localRecoveredSince = null
        else if (localRecoveredSince?.let { now < it } == true) localRecoveredSince = null
        localRecoveryScope = scope
        if (localHealthy(observed, now) && localRecoveredSince == null) localRecoveredSince = now
    }

    // For example, local health that has held for 3 seconds returns false, and for 5 seconds
    // returns true.
    private fun localRecoveryComplete(observed: Snapshot, now: Long): Boolean {
        observeLocalRecovery(observed, now)
        return localRecoveredSince?.let { now - it >= LOCAL_RECOVERY_STABLE } == true
    }

    // Null diagnostics give false. The observation must also be at most 2 seconds old on the
    // monotonic clock.
    private fun localHealthy(observed: Snapshot, now: Long): Boolean = observed.diagnostics?.let { diagnostics ->
        observed.eligible
            && observed.binding.executor == LOCAL
            && reason(observed) == null
            && diagnostics.mediaGeneration == observed.binding.mediaGeneration
            && diagnostics.executionGeneration == observed.binding.executionGeneration
            && diagnostics.state == DesktopCallSafetyState.READY
            && diagnostics.coverage == "full"
            && diagnostics.coverageReason == null
            && diagnostics.loadMode == "normal"
            && diagnostics.analysisLagMillis in 0..299
            && observed.sources.isNotEmpty()
            && diagnostics.expectedSources == observed.sources.size
            && diagnostics.freshSources == diagnostics.expectedSources
            && diagnostics.inputAgeMillis in 0..3_000
            && diagnostics.progressAgeMillis in 0..2_000
            && (now - diagnostics.observedAtElapsedMillis) in 0..2_000
    } == true

    data class Snapshot(
        val binding: DrabeNorCallProtectionBinding,
        val sources: Set<String>,
        val diagnostics: DesktopCallTransferDiagnostics?,
        val eligible: Boolean,
    )

    companion object {
        /**
         * All values are milliseconds.
         */
        const val IDLE = 60_000L
        const val COOLDOWN = 30_000L
        const val RECOVERY_STABLE = 20_000L
        const val LOCAL_RECOVERY_STABLE = 5_000L
        private const val LOCAL = "local"
        private const val SERVER = "server"

        /**
         * A local binding needs permission to move to the server, and a server binding needs
         * permission to move to local.
         */
        private fun capable(binding: DrabeNorCallProtectionBinding): Boolean =
            if (binding.executor == LOCAL) binding.serverTransferAllowed else binding.localTransferAllowed

        /**
         * On local, the reason is a fault reported by reason. On the server, it is "recovered"
         * once the recovery conditions hold.
         */
        private fun desiredReason(observed: Snapshot): String? =
            if (observed.binding.executor == LOCAL) reason(observed) else "recovered".takeIf { recovered(observed) }

        /**
         * Only a server binding can count as recovered. That requires matching generations,
         * thermal status 0 or 1, no power saving and normal load.
         */
        private fun recovered(observed: Snapshot): Boolean = observed.diagnostics?.let { diagnostics ->
            observed.binding.executor == SERVER
                && diagnostics.mediaGeneration == observed.binding.mediaGeneration
                && diagnostics.executionGeneration == observed.binding.executionGeneration
                && diagnostics.thermalStatus in 0..1
                && !diagnostics.powerSaveMode
                && diagnostics.loadMode == "normal"
        } == true

        /**
         * Null diagnostics or mismatched generations give no reason. Otherwise the first match
         * wins in order: thermal, power_save, processor_unavailable, overload. For example,
         * thermal status 3 with power saving on yields "thermal".
         */
        fun reason(observed: Snapshot): String? {
            val diagnostics = observed.diagnostics ?: return null
            if (diagnostics.mediaGeneration != observed.binding.mediaGeneration
                || diagnostics.executionGeneration != observed.binding.executionGeneration) return null
            if (diagnostics.thermalStatus >= 3) return "thermal"
            if (diagnostics.powerSaveMode) return "power_save"
            // Any MODEL_ code except MODEL_PREPARING counts, as do the listed codes.
            if ((diagnostics.coverageReason?.startsWith("MODEL_") == true)
                && diagnostics.coverageReason != "MODEL_PREPARING"
                || diagnostics.coverageReason in setOf(
                    "WORKER_STALLED", "PREPARATION_TIMEOUT", "MODEL_UNAVAILABLE",
                    "MODEL_LOAD_FAILED", "AUDIO_PROCESSING_FAILED", "AUDIO_NATIVE_UNAVAILABLE",
                )
            ) return "processor_unavailable"
            // For example, a lag of 650 with load mode normal gives null, and a lag of 700 gives
            // "overload".
            return "overload".takeIf { diagnostics.loadMode == "protect_media" || diagnostics.analysisLagMillis >= 700 }
        }
    }
}
