/*
 * Runs a call-transfer state machine on a single-threaded dispatcher and wires it to the safety
 * and network callbacks. The machine is fed snapshots built from safety's current interval and
 * binding, plus a cached power-save sample. Calling changed() wakes a running loop or starts one.
 * The loop calls step(), then waits for the returned delay, but cuts the wait short on a wake
 * signal or when the snapshot's event key changes. stop() cancels the loop, and a later changed()
 * can start a new one.
 */
package drabenor.windows.calls

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

internal class DesktopCallTransferRuntime(
    private val parent: CoroutineScope,
    private val safety: DesktopCallSafety,
    private val network: () -> DesktopCallProtectionCoordinator,
    private val eligible: () -> Boolean,
    private val powerSave: () -> Boolean? = DesktopCallPower::batterySaver,
    private val prepareServerAudio: (DrabeNorCallDirectAudio.Target) -> Unit = {},
) {
    // With a parallelism of one, machine calls from holdFor and from the loop never run in
    // parallel, and the power-sample fields need no lock.
    private val dispatcher = Dispatchers.Default.limitedParallelism(1)
    // The conflated channel keeps at most one pending wake, so a burst of changed() calls produces
    // only one early wake-up.
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var job: Job? = null
    // Long.MIN_VALUE means no sample has been taken yet, which forces the first snapshot to read
    // the power-save state.
    private var powerSampleAt = Long.MIN_VALUE
    private var powerSample: Boolean? = null
    // Each storage, transfer and apply callback fetches the network coordinator again on every use
    // instead of holding one instance.
    private val machine = DrabeNorCallTransferCoordinator(
        { network().transferStorage().read() },
        { network().transferStorage().write(it) },
        ::snapshot,
        { protocol, action ->
            safety.interval()?.let { interval ->
                val readiness = if (protocol.nextExecutor == "local" && action == DrabeNorCallTransferProtocol.Action.COMMIT) {
                    // Only a local commit carries readiness, and requireNotNull throws if safety
                    // reports no local candidate readiness for this interval.
                    requireNotNull(safety.localCandidateReadiness(interval))
                } else {
                    null
                }
                val directOrigin = protocol.binding.roomId == null &&
                    protocol.nextExecutor == "server" &&
                    action == DrabeNorCallTransferProtocol.Action.COMMIT
                // Only a direct call (no room) being committed to the server sends a sealed origin
                // as the source boundary.
                val directSealedOrigin = if (directOrigin) {
                    safety.directSealedOrigin(interval, protocol.operationId)
                } else {
                    null
                }
                val request = protocol.request(action, readiness = readiness, sourceBoundary = directSealedOrigin)
                val response = network().transfer(protocol, action, request)
                // The response is checked against the request that produced it and the current
                // Unix time in seconds.
                protocol.verify(
                    response,
                    action,
                    request,
                    System.currentTimeMillis() / 1000,
                ).also {
                    // Direct calls moving to the server get their audio target prepared while the interval is unchanged.
                    if (protocol.binding.roomId == null &&
                        protocol.nextExecutor == "server" &&
                        it.phase == "preparing" &&
                        safety.interval() === interval &&
                        protocol.sourceIds.size == 1
                    ) {
                        // The target uses the binding's execution generation plus one, so a
                        // binding at generation 3 prepares audio for generation 4.
                        prepareServerAudio(
                            DrabeNorCallDirectAudio.Target(
                                protocol.binding.callId,
                                protocol.binding.protectionId,
                                protocol.binding.mediaGeneration,
                                protocol.binding.executionGeneration + 1,
                                protocol.sourceIds.single(),
                            )
                        )
                    }
                }
            } ?: throw CancellationException()
        },
        { operation ->
            safety.interval()?.let { interval ->
                safety.sealLocal(interval, operation) != null
            } == true
        },
        { bound -> network().applyTransfer(bound) },
        { operation, bound ->
            safety.interval()?.let { interval ->
                safety.resumeTransfer(interval, operation, bound)
            } == true
        },
        { network().synchronize() },
        { parent.launch { network().synchronize() } },
        { System.currentTimeMillis() },
        { operation -> safety.interval()?.let { interval -> safety.prepareLocalCandidate(interval, operation) } == true },
        { operation -> safety.interval()?.let(safety::localCandidateReadiness)?.operationId == operation },
        safety::cancelLocalCandidate,
    )

    // Running on the shared serial dispatcher keeps a hold from executing in parallel with a loop
    // step.
    suspend fun holdFor(binding: DrabeNorCallProtectionBinding) = withContext(dispatcher) {
        machine.holdFor(binding)
    }

    private fun snapshot(): DrabeNorCallTransferCoordinator.Snapshot? {
        // The snapshot is null after a terminal network failure, when there is no interval, or
        // when the binding belongs to a different call or media generation.
        if (network().hasTerminalFailure()) return null
        val interval = safety.interval() ?: return null
        val binding = safety.binding()?.takeIf {
            it.callId == interval.callId && it.mediaGeneration == interval.generation
        } ?: return null
        // The monotonic nanoTime, converted to milliseconds, keeps the throttle correct if the
        // wall clock jumps.
        val now = System.nanoTime() / 1_000_000
        // The power-save state is sampled at most once per second.
        if (powerSampleAt == Long.MIN_VALUE || now - powerSampleAt >= 1000) {
            // If the power-save probe throws, the sample becomes null instead of failing the
            // snapshot.
            powerSample = runCatching { powerSave() }.getOrNull()
            powerSampleAt = now
        }
        return DrabeNorCallTransferCoordinator.Snapshot(
            binding,
            safety.transferSources(interval),
            safety.transferDiagnostics(powerSample),
            eligible() && (interval.roomId != null || binding.directAudioAllowed),
        )
    }

    // A null snapshot gives a null key, so gaining or losing a snapshot counts as a change, and
    // the list equality compares the entries element by element.
    private fun eventKey(view: DrabeNorCallTransferCoordinator.Snapshot?) = view?.let {
        listOf(
            it.binding.callId,
            it.binding.mediaGeneration,
            it.binding.executionGeneration,
            it.binding.executor,
            it.binding.serverTransferAllowed,
            it.binding.localTransferAllowed,
            it.eligible,
            it.sources,
            it.diagnostics?.powerSaveMode,
            it.diagnostics?.loadMode,
            it.diagnostics?.coverageReason,
        )
    }

    // Synchronization stops two concurrent callers from both seeing no active job and launching
    // two loops.
    @Synchronized
    fun changed() {
        // The signal is sent before the job check, so an already running loop wakes even when no
        // new loop is launched.
        wake.trySend(Unit)
        if (job?.isActive == true || safety.interval() == null) return
        job = parent.launch(dispatcher) {
            // The loop ends once the interval disappears, and the finished job then counts as
            // inactive, so the next changed() relaunches it.
            while (isActive && safety.interval() != null) {
                // The floor prevents a busy loop, so a step returning 0 still waits 250 ms.
                val delayMs = machine.step().toLong().coerceAtLeast(250)
                val before = eventKey(snapshot())
                val wakeAt = System.nanoTime() / 1_000_000 + delayMs
                // Wait until the step delay elapses, a wake signal arrives or the observed state changes.
                while (isActive) {
                    val remaining = wakeAt - System.nanoTime() / 1_000_000
                    // Each wait is capped at 1000 ms, so the snapshot key is rechecked at least
                    // once a second; a delay of 2500 ms waits 1000, 1000, then 500.
                    if (remaining <= 0 || withTimeoutOrNull(remaining.coerceAtMost(1000)) {
                            wake.receive()
                            true
                        } == true || eventKey(snapshot()) != before
                    ) {
                        break
                    }
                }
            }
        }
    }

    @Synchronized
    fun stop() {
        // Clearing the job lets changed() launch a fresh loop right away.
        job?.cancel()
        job = null
    }
}
