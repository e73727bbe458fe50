/*
 * Binds call protection to the most recently selected call interval, then polls verified server
 * results for that binding and forwards observations until the interval changes or the coordinator
 * closes. select creates a Run holding the interval, channel and any denial, cancels the previous
 * run's jobs, and launches bind, which exchanges a request, verifies and parses the reply, and
 * hands it to apply. apply installs the binding under the object lock and starts listen. Every
 * step rechecks current(run), so work belonging to a replaced run stops without changing state,
 * and admission failures become a lasting denial for the run.
 */
package drabenor.windows.calls

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Builds one findings report from a group that must share a single local-executor binding, call,
 * source, speaker, direction, transcript and rules digest; an empty list, a non-local executor or
 * any mismatch gives null. Categories are deduplicated, the text keeps its last 4,000 characters,
 * and each call generates a fresh event id.
 */
internal fun desktopCallFindingPayload(
    findings: List<DesktopCallSafetyFinding>,
): JSONObject? {
    val binding = findings.firstOrNull()?.binding ?: return null
    if (binding.executor != "local") return null
    val first = findings.first()
    if (findings.any {
            it.binding != binding || it.callId != binding.callId ||
                it.sourceId != first.sourceId ||
                it.speakerReference != first.speakerReference ||
                it.direction != first.direction ||
                it.transcript != first.transcript ||
                it.assessment.rulesDigest != binding.model.digest
        }
    ) return null
    val categories = findings.map { it.assessment.category }.distinct()
    // Only remote audio carries conversation memory, limited to the bound media generation.
    val conversationMemory = if (first.direction == DesktopCallAudioDirection.REMOTE) {
        // Entries from a later generation than the binding are left out; e.g. a generation 3 entry
        // is dropped for a binding at generation 2.
        first.conversationMemory.filter { it.generation <= binding.mediaGeneration }.map { it.json() }
    } else {
        emptyList()
    }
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

/**
 * Binds call protection for the selected call interval and polls the server
 * results for the installed binding while that interval stays current.
 */
internal class DesktopCallProtectionCoordinator(
    private val scope: CoroutineScope,
    private val captureChannel: () -> DesktopCallProtectionChannel,
    private val currentInterval: () -> DrabeNorCallMediaOwnership.Interval?,
    private val knownModel: () -> DrabeNorCallProtectionModel?,
    private val memory: () -> JSONArray,
    private val install: (
        DrabeNorCallMediaOwnership.Interval,
        DrabeNorCallProtectionBinding,
    ) -> Boolean,
    private val unavailable: (DrabeNorCallMediaOwnership.Interval, String) -> Unit,
    private val serverBatch: (
        DrabeNorCallMediaOwnership.Interval,
        DrabeNorCallProtectionBinding,
        DrabeNorCallResultInbox.Batch?,
    ) -> Boolean,
    private val deliver: (DrabeNorCallRiskController.Observation) -> Unit,
    private val verify: (JSONObject, String, ByteArray) -> JSONObject? = { envelope, type, domain ->
        DrabeNorProtectionSignatures.verify(envelope, type, domain)
    },
    private val prepareWarnings: suspend (
        DrabeNorCallMediaOwnership.Interval,
        DrabeNorCallProtectionBinding,
        DesktopCallWarningDelivery?,
    ) -> Boolean = { _, _, _ -> true },
    private val holdFor: suspend (DrabeNorCallProtectionBinding) -> String? = { null },
    private val installHeld: (
        DrabeNorCallMediaOwnership.Interval,
        DrabeNorCallProtectionBinding,
        String?,
    ) -> Boolean = { interval, binding, holdId ->
        holdId == null && install(interval, binding)
    },
    private val onBinding: (DrabeNorCallProtectionBinding) -> Unit = {},
) : AutoCloseable {
    // Holds the state of one selection; currency is decided by identity (===), so even reselecting
    // the same interval creates a new run that makes the older run's coroutines stop.
    private class Run(
        val interval: DrabeNorCallMediaOwnership.Interval,
        val conversation: String,
        val channel: DesktopCallProtectionChannel,
    ) {
        val exchange: suspend (String, JSONObject) -> JSONObject
            get() = channel.exchange

        /**
         * Set only by apply after a successful install; listen ends as soon as this no longer
         * refers to its own binding.
         */
        @Volatile
        var binding: DrabeNorCallProtectionBinding? = null

        /**
         * Once set, bind, apply, openAudio and transfer all refuse this run.
         */
        @Volatile
        var denial: DesktopCallAdmissionFailure? = null
        var job: Job? = null
        var resultsJob: Job? = null
    }

    @Volatile private var active: Run? = null
    // Kept across reselection of the same call so findings can still be matched while the new run
    // is binding; cleared when the call id changes and on close.
    @Volatile private var lastBinding: DrabeNorCallProtectionBinding? = null
    // Serializes bind exchanges so concurrent select and synchronize calls never have two bind
    // requests in flight at once.
    private val bindingRequests = Mutex()

    fun select(interval: DrabeNorCallMediaOwnership.Interval, conversation: String) {
        val run = synchronized(this) {
            val previous = active
            // For the same call id the channel and any denial carry over, so a refused admission
            // stays refused across media generations; a different call captures a fresh channel.
            val channel = if (previous?.interval?.callId == interval.callId) {
                previous.channel
            } else {
                captureChannel()
            }
            if (previous?.interval?.callId != interval.callId) lastBinding = null
            Run(interval, conversation, channel).also {
                if (previous?.interval?.callId == interval.callId) {
                    it.denial = previous.denial
                }
                previous?.job?.cancel()
                previous?.resultsJob?.cancel()
                active = it
            }
        }
        // Launched after the lock is released; if another select replaces this run first, bind
        // sees that it is no longer current and returns false.
        run.job = scope.launch { bind(run) }
    }

    // Current means still the active run, the ownership provider still returns the very same
    // interval instance, and the scope is alive.
    private fun current(run: Run): Boolean =
        active === run && currentInterval() === run.interval && scope.isActive

    /** Binds the active run again; false when there is no active run. */
    suspend fun synchronize(): Boolean = active?.let { bind(it) } == true
    // True only when the current run has been denied; a replaced run never reports a failure.
    fun hasTerminalFailure(): Boolean = active?.takeIf(::current)?.denial != null

    // Acts only on the current run: records the denial, stops its result polling and reports the
    // failure code as unavailability for its interval.
    private fun deny(run: Run, reason: DesktopCallAdmissionFailure) {
        synchronized(this) {
            if (!current(run)) return
            run.denial = reason
            run.resultsJob?.cancel()
            unavailable(run.interval, reason.code)
        }
    }

    // Throws when there is no current run or its channel has no transfer storage.
    fun transferStorage(): DesktopCallTransferStorage =
        requireNotNull(active?.takeIf(::current)?.channel?.transfers)

    suspend fun openAudio(request: JSONObject): DrabeNorCallAudioSocket {
        val run = active?.takeIf(::current) ?: throw CancellationException()
        run.denial?.let { throw IllegalStateException("Call protection admission was refused") }
        // Direct audio is allowed only outside rooms and only for the current run's exact call id
        // and media generation.
        require(
            run.interval.roomId == null &&
                request.optString("callId") == run.interval.callId &&
                request.optLong("mediaGeneration") == run.interval.generation,
        )
        val open = requireNotNull(run.channel.openAudio) {
            "Attested Windows audio channel is unavailable"
        }
        val socket = try {
            open(request)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Admission failures while opening deny the run; all errors are rethrown to the
            // caller.
            DesktopCallAdmissionFailure.from(error)?.let { deny(run, it) }
            throw error
        }
        // If the run was replaced or denied while the socket was opening, the socket is closed and
        // the caller sees cancellation instead of a socket for the wrong interval.
        if (current(run) && run.denial == null) return socket
        socket.close()
        throw CancellationException()
    }

    suspend fun transfer(
        protocol: DrabeNorCallTransferProtocol,
        action: DrabeNorCallTransferProtocol.Action,
        request: JSONObject,
    ): JSONObject {
        val run = active?.takeIf(::current) ?: throw CancellationException()
        // The protocol must match the run's call, generation, room and installed protection id,
        // checked before and again after the exchange so a response arriving after reselection is
        // discarded.
        if (!transferMatches(run, protocol)) throw CancellationException()
        return try {
            run.exchange("$TRANSFERS/${action.wire}", request).also {
                if (!transferMatches(run, protocol)) throw CancellationException()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            DesktopCallAdmissionFailure.from(error)?.let { deny(run, it) }
            throw error
        }
    }
    suspend fun applyTransfer(binding: DrabeNorCallProtectionBinding): Boolean {
        val run = active
        // Installs a binding supplied by a transfer, using the same checks and steps as a bound
        // result.
        return run?.takeIf(::current)?.let { apply(it, binding) } == true
    }

    private suspend fun bind(run: Run): Boolean {
        if (!current(run)) return false
        // A denied run reports unavailability again on each bind instead of contacting the server.
        run.denial?.let {
            unavailable(run.interval, it.code)
            return false
        }
        val interval = run.interval
        val model = knownModel()
        val nonce = UUID.randomUUID().toString()
        // The fresh nonce is passed to parseVerified together with the interval's call id,
        // generation and room, and direct audio version 1 is offered only when the channel can
        // open audio.
        val request = JSONObject()
            .put("callId", interval.callId)
            .put("conversationId", run.conversation)
            .put("roomId", interval.roomId ?: JSONObject.NULL)
            .put("mediaGeneration", interval.generation)
            .put("nonce", nonce)
            .put("knownModelDigest", model?.digest ?: "")
            .put("conversationMemory", memory())
            .put("directAudioVersion", if (run.channel.openAudio != null) 1 else 0)

        // Up to three attempts; ordinary errors wait 400 ms, then 800 ms, before retrying, while
        // cancellation, a replaced run or an admission failure ends the loop immediately.
        repeat(3) { attempt ->
            if (!current(run)) return false
            try {
                val envelope = bindingRequests.withLock {
                    // Rechecked inside the mutex because a queued request may have been superseded
                    // or denied while waiting.
                    if (!current(run) || run.denial != null) throw CancellationException()
                    run.exchange(BIND, request)
                }
                if (!current(run)) return false
                // A failed signature check returns null, which requireNotNull turns into an
                // exception handled like any other attempt error.
                val payload = requireNotNull(
                    verify(
                        envelope,
                        "drabenor-call-binding-envelope-v1",
                        BIND_DOMAIN,
                    ),
                )
                val binding = DrabeNorCallProtectionBinding.parseVerified(
                    payload = payload,
                    callId = interval.callId,
                    nonce = nonce,
                    generation = interval.generation,
                    roomId = interval.roomId,
                    known = model,
                    now = System.currentTimeMillis() / 1_000,
                )
                if (!current(run)) return false
                return apply(run, binding)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!current(run)) return false
                DesktopCallAdmissionFailure.from(error)?.let {
                    deny(run, it)
                    return false
                }
                if (attempt < 2) delay(400L * (attempt + 1))
            }
        }
        // After all three attempts fail, the interval is marked unavailable with a generic binding
        // code.
        if (current(run)) unavailable(interval, "CALL_BINDING_UNAVAILABLE")
        return false
    }

    private suspend fun apply(
        run: Run,
        binding: DrabeNorCallProtectionBinding,
    ): Boolean {
        // Bindings for another call, generation or room are ignored without reporting anything.
        if (!current(run) ||
            run.denial != null ||
            binding.callId != run.interval.callId ||
            binding.mediaGeneration != run.interval.generation ||
            binding.roomId != run.interval.roomId
        ) {
            return false
        }
        // holdFor and prepareWarnings both suspend, so currency is checked again after each of
        // them.
        val holdId = holdFor(binding)
        if (!current(run) || !prepareWarnings(run.interval, binding, run.channel.warnings) ||
            !current(run)
        ) {
            return false
        }

        // Install, assignment and the start of polling happen under the same lock used by select
        // and deny, so a replacement or denial cannot interleave; any earlier poller for this run
        // is cancelled first.
        synchronized(this) {
            if (!current(run) || run.denial != null ||
                !installHeld(run.interval, binding, holdId) ||
                !current(run)
            ) {
                return false
            }
            run.binding = binding
            lastBinding = binding
            run.resultsJob?.cancel()
            run.resultsJob = scope.launch { listen(run, binding) }
        }
        // Runs outside the lock, after the binding is already visible to findings and transfers.
        onBinding(binding)
        return true
    }

    /**
     * Polls server results while this binding stays current. Nothing is polled
     * when the binding expects no server results or has no listener reference.
     */
    private suspend fun listen(
        run: Run,
        binding: DrabeNorCallProtectionBinding,
    ) {
        if (!binding.serverResultsExpected || binding.listenerReference.isEmpty()) return
        val inbox = DrabeNorCallResultInbox(binding)
        var transientFailures = 0
        // Polling continues only while the run is current and still holds this exact binding; a
        // newer binding starts its own listener and this loop ends.
        while (current(run) && run.binding === binding) {
            val request = inbox.request(UUID.randomUUID().toString())
            // Monotonic milliseconds bracket the exchange so the round-trip duration is handed to
            // the parser along with wall-clock seconds.
            val started = now()
            try {
                val envelope = run.exchange(RESULTS, request)
                if (!current(run) || run.binding !== binding) return
                val payload = requireNotNull(
                    verify(
                        envelope,
                        "drabenor-call-results-envelope-v1",
                        RESULTS_DOMAIN,
                    ),
                )
                val finished = now()
                val batch = inbox.parseVerified(
                    payload,
                    request,
                    System.currentTimeMillis() / 1_000,
                    finished,
                    finished - started,
                )
                // serverBatch returning false stops polling for this binding.
                if (!current(run) ||
                    run.binding !== binding ||
                    !serverBatch(run.interval, binding, batch)
                ) {
                    return
                }
                // Each observation is delivered only if the binding is still current when the
                // callback runs.
                inbox.accept(batch) { observation ->
                    if (current(run) && run.binding === binding) deliver(observation)
                }
                transientFailures = 0
                // An idle batch, with no results and audio not ready, waits one second before the
                // next poll; otherwise the next poll follows after 250 ms.
                delay(if (batch.results.isEmpty() && !batch.audioReady) 1_000L else 250L)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!current(run) || run.binding !== binding) return
                DesktopCallAdmissionFailure.from(error)?.let {
                    deny(run, it)
                    return
                }
                // A null batch tells the owner this poll failed before the back-off starts.
                serverBatch(run.interval, binding, null)
                // Back-off steps through 1, 2, 5 and 10 seconds and then stays at 10; e.g. the
                // fifth consecutive failure uses index min(4, 3) = 3, which is 10 s. A successful
                // batch resets the count.
                delay(
                    listOf(1_000L, 2_000L, 5_000L, 10_000L)[
                        transientFailures.coerceAtMost(3),
                    ],
                )
                transientFailures++
            }
        }
    }

    // Reports a findings group only when it forms a valid payload and its binding matches the
    // current or last installed binding's call, protection id and model digest, with generations
    // no newer than that binding; e.g. a finding from media generation 2 still reports against a
    // binding at generation 3.
    fun findings(values: List<DesktopCallSafetyFinding>) {
        val run = active
        if (run == null || !current(run)) return
        val payload = desktopCallFindingPayload(values) ?: return
        val observationBinding = values.first().binding
        // lastBinding lets findings through while a reselected run of the same call is still
        // binding.
        val currentBinding = run.binding ?: lastBinding ?: return
        if (observationBinding.callId != currentBinding.callId ||
            observationBinding.protectionId != currentBinding.protectionId ||
            observationBinding.model.digest != currentBinding.model.digest ||
            observationBinding.mediaGeneration > currentBinding.mediaGeneration ||
            observationBinding.executionGeneration > currentBinding.executionGeneration
        ) {
            return
        }
        // The call id is checked once more against the live active run and interval immediately
        // before reporting.
        if (active?.interval?.callId == observationBinding.callId &&
            currentInterval()?.callId == observationBinding.callId
        ) {
            run.channel.report(payload)
        }
    }

    // Cancels the active run's jobs and forgets it, so any of its remaining coroutines fail
    // current and stop.
    override fun close() = synchronized(this) {
        active?.job?.cancel()
        active?.resultsJob?.cancel()
        active = null
        lastBinding = null
    }

    private fun transferMatches(
        run: Run,
        protocol: DrabeNorCallTransferProtocol,
    ) = current(run) &&
        protocol.binding.callId == run.interval.callId &&
        run.denial == null &&
        protocol.binding.mediaGeneration == run.interval.generation &&
        protocol.binding.roomId == run.interval.roomId &&
        run.binding?.protectionId == protocol.binding.protectionId

    internal companion object {
        const val BIND = "/api/v1/calls/protection/bind"
        const val RESULTS = "/api/v1/calls/protection/results"
        const val FINDINGS = "/api/v1/calls/protection/findings"
        const val TRANSFERS = "/api/v1/calls/protection/transfers"
        /**
         * Domain tags passed to verify, keeping binding and results signatures in separate
         * domains.
         */
        private val BIND_DOMAIN = "drabenor-call-binding-v1\u0000".toByteArray()
        private val RESULTS_DOMAIN = "drabenor-call-results-v1\u0000".toByteArray()

        /**
         * Uses a monotonic clock so measured durations are unaffected by wall-clock changes.
         */
        private fun now(): Long = TimeUnit.NANOSECONDS.toMillis(System.nanoTime())
    }
}
