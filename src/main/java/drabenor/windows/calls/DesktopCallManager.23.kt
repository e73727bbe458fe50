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





}
