package drabenor.windows.calls

import dev.onvoid.webrtc.RTCPeerConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean

// This file holds one section of the DesktopCallManager class: the disconnect timer,
// ICE recovery, incoming signal de-duplication, and outgoing signal sending.
// Members this section uses but does not declare:
//   val DIAGNOSTIC_SIGNAL_TYPES: Set<String> (companion)
//   private suspend fun requestOffer(callId: String, fatalOnFailure: Boolean, iceRestart: Boolean): Boolean
//   private fun buildSignal(type: String, extras: (JSONObject) -> Unit): JSONObject?
//   internal fun fail(callId: String, message: String)
//   internal fun currentPeer(callId: String): RTCPeerConnection?
class DesktopCallManager(
    private val sendSignal: (JSONObject) -> Boolean,
    internal val scope: CoroutineScope,
    internal val diagnostics: DesktopCallDiagnostics,
    private val processedSignalIds: LinkedHashSet<String>,
    private val recoveryInFlight: AtomicBoolean
) : AutoCloseable {
    companion object {
        private const val DISCONNECT_PEER_CLOSE_MS = 45_000L

        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
    }

    @Volatile internal var callState: DesktopCallUiState? = null
    private var disconnectTimeout: Job? = null

    internal fun armDisconnectTimeout(callId: String) {
        diagnostics.event("ice_recovery_requested", "reason" to "disconnect")
        requestIceRecovery(callId)
        // Recovery is requested on every disconnect, but a timer that is still running is kept, so
        // repeated disconnects do not push the 45 s deadline back.
        if (disconnectTimeout?.isActive == true) return
        disconnectTimeout?.cancel()
        disconnectTimeout = scope.launch {
            delay(DISCONNECT_PEER_CLOSE_MS)
            // With no peer left for this call there is nothing to fail.
            val peer = currentPeer(callId) ?: return@launch
            if (peer.connectionState in setOf(
                    RTCPeerConnectionState.DISCONNECTED,
                    RTCPeerConnectionState.FAILED
                )
            ) {
                fail(callId, "Связь со звонком потеряна")
            }
        }
    }

    private fun requestIceRecovery(callId: String) {
        if (currentPeer(callId) == null) return
        // Only one recovery offer runs at a time.
        if (!recoveryInFlight.compareAndSet(false, true)) return
        scope.launch {
            // An exception from requestOffer counts as not delivered.
            val delivered = runCatching { requestOffer(callId, fatalOnFailure = false, iceRestart = true) }
                .getOrDefault(false)
            diagnostics.event("ice_recovery_result", "offerDelivered" to delivered)
            // The flag stays set after a delivered offer and is cleared only when delivery failed
            // and this call is still the current one.
            if (!delivered && callState?.callId == callId) recoveryInFlight.set(false)
        }
    }

    private fun rememberIncomingSignal(event: JSONObject): Boolean {
        val signalId = event.optString("signalId").trim()
        // Signals without an id cannot be de-duplicated, so they are always accepted.
        if (signalId.isBlank()) return true
        synchronized(processedSignalIds) {
            if (!processedSignalIds.add(signalId)) return false
            // LinkedHashSet keeps insertion order, so first() is the oldest id and the set holds
            // at most 512.
            while (processedSignalIds.size > 512) {
                processedSignalIds.remove(processedSignalIds.first())
            }
        }
        return true
    }

    internal fun signal(type: String, extras: JSONObject.() -> Unit = {}): Boolean {
        val payload = buildSignal(type, extras) ?: return false
        return sendSignal(payload)
    }

}
