package drabenor.windows.calls

import dev.onvoid.webrtc.RTCPeerConnection
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DesktopCallManager : AutoCloseable {
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the rest of the manager's
     * work.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val diagnostics = DesktopCallDiagnostics()
    internal val resourceMutex = Mutex()
    private val pendingAcks = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    /**
     * A LinkedHashSet is not thread-safe, so every access is wrapped in synchronized on the set
     * itself.
     */
    private val processedSignalIds = LinkedHashSet<String>()
    private val recoveryInFlight = AtomicBoolean(false)
    internal val callWarnings = DesktopCallWarnings(scope)
    private val protectionCoordinatorDelegate = lazy { DesktopCallProtectionCoordinator(this) }
    private val transferRuntimeDelegate = lazy { DesktopCallTransferRuntime(this) }

    @Volatile
    internal var callState: DesktopCallUiState? = null

    @Volatile
    private var error: String? = null
    private var peerCallId: String? = null
    internal var peerConnection: RTCPeerConnection? = null
    private var connectionTimeout: Job? = null
    private var disconnectTimeout: Job? = null
    private var connectionRecovery: Job? = null

    @Volatile
    internal var conferenceMigrationJob: Job? = null
    internal var conferenceReplacement: ConferenceReplacement? = null
    internal var conferenceReadySignal: CompletableDeferred<Boolean>? = null
    private var conferenceActivateSignal: CompletableDeferred<Boolean>? = null
    internal val conferenceMediaLock = Any()
    internal var hostedConferenceRevision: Long? = null
    private var conferenceAcceptRequestId: String? = null
    private var connectedSignalCallId: String? = null

    @Volatile
    internal var participantInvitesEnabled = true

    @Volatile
    internal var canManageParticipantInvites = false

    @Volatile
    private var remoteBackgroundEffectEnabled = false

    @Volatile
    private var remoteSoundEffectEnabled = false

    internal fun traceSignalDelivery(type: String, delivery: DesktopSignalDelivery) {
        // Strips the "call." prefix from the type, so "call.end" is logged as "end".
        diagnostics.event("signal_delivery", "type" to type.removePrefix("call."), "result" to delivery.name.lowercase())
    }

    /**
     * Order matters. The relay-over-TCP test must run before the plain relay test, because the
     * plain test would also match it.
     */
    internal fun candidateKind(value: String): String = when {
        value.contains(" typ relay", ignoreCase = true) && value.contains(" tcp ", ignoreCase = true) -> "relay_tcp"
        value.contains(" typ relay", ignoreCase = true) -> "relay"
        value.contains(" typ srflx", ignoreCase = true) -> "srflx"
        value.contains(" typ host", ignoreCase = true) -> "host"
        else -> "unknown"
    }

    private val callSafetyDelegate = lazy {
        DesktopCallSafety(scope = scope, events = DesktopCallSafetyEventSink { findings ->
            handleSafetyFindings(findings)
        })
    }

    internal fun handleSafetyFindings(findings: List<DesktopCallSafetyFinding>) {
        // The whole batch is routed by its first finding's call id. Findings for a call that is no
        // longer current are dropped.
        val callId = findings.firstOrNull()?.callId
        if (callId == callState?.callId) protectionCoordinator.findings(findings)
    }

    internal fun fail(callId: String, message: String) {
        // A failure reported for an older call id is ignored, so it cannot tear down a newer call.
        if (callState?.callId != callId) return
        diagnostics.event("call_failed", "reason" to diagnosticFailureCode(message))
        // A call.end signal is skipped only for a conference session that has no peer connection.
        if (callState?.conferenceSessionId == null || peerConnection != null) signal("call.end")
        // The error is stored before finishLocal, so its notifyChanged runs with the message
        // already set.
        error = message
        finishLocal(callId)
    }

    // Maps a user-facing failure message to a diagnostic reason code.
    private fun diagnosticFailureCode(message: String): String = when {
        message.contains("медиаканал", ignoreCase = true) -> "connection_timeout"
        message.contains("связь со звонком", ignoreCase = true) -> "connection_lost"
        message.contains("защищённ", ignoreCase = true) && message.contains("маршрут", ignoreCase = true) -> "turn_route_unavailable"
        message.contains("микрофон", ignoreCase = true) -> "microphone_unavailable"
        message.contains("камер", ignoreCase = true) -> "camera_unavailable"
        message.contains("параметр", ignoreCase = true) -> "sdp_delivery_failed"
        message.contains("ответ", ignoreCase = true) -> "answer_delivery_failed"
        message.contains("не в сети", ignoreCase = true) -> "recipient_unavailable"
        message.contains("отклонил", ignoreCase = true) -> "remote_rejected"
        message.contains("разговаривает", ignoreCase = true) -> "remote_busy"
        else -> "call_failure"
    }

    // Resets all local call state; peer resources are released asynchronously afterwards.
    private fun finishLocal(expectedCallId: String? = null) {
        synchronized(conferenceMediaLock) {
        val state = callState
        if (expectedCallId != null && state?.callId != expectedCallId) return
        if (state != null) diagnostics.event("phase", "value" to "ended")
        callState = null
        conferenceReplacement = null
        conferenceMigrationJob?.cancel()
        conferenceMigrationJob = null
        conferenceReadySignal?.cancel()
        conferenceReadySignal = null
        conferenceActivateSignal?.cancel()
        conferenceActivateSignal = null
        closeConferenceRoom()
        hostedConferenceRevision = null
        conferenceAcceptRequestId = null
        connectedSignalCallId = null
        participantInvitesEnabled = true
        canManageParticipantInvites = false
        remoteBackgroundEffectEnabled = false
        remoteSoundEffectEnabled = false
        connectionTimeout?.cancel()
        disconnectTimeout?.cancel()
        connectionRecovery?.cancel()
        connectionTimeout = null
        disconnectTimeout = null
        connectionRecovery = null
        recoveryInFlight.set(false)
        pendingAcks.values.forEach { it.cancel() }
        pendingAcks.clear()
        synchronized(processedSignalIds) { processedSignalIds.clear() }
        callWarnings.stop()
        // The lazy delegates are checked with isInitialized, so ending a call never creates them
        // just to stop them.
        if (transferRuntimeDelegate.isInitialized()) transferRuntime.stop()
        selectDirectAudio(null)
        if (protectionCoordinatorDelegate.isInitialized()) protectionCoordinator.close()
        if (callSafetyDelegate.isInitialized()) callSafety.stopCall()
        notifyChanged()
        // The call id is captured before the reset. Release runs later under resourceMutex.
        scope.launch { releasePeerResources(state?.callId) }
        }
    }

    private suspend fun releasePeerResources(expectedCallId: String? = null) {
        resourceMutex.withLock {
            // Resources are released only while peerCallId still matches, so a call set up after
            // this finish keeps its peer connection.
            if (expectedCallId == null || peerCallId == expectedCallId) releasePeerResourcesLocked()
        }
    }
}
