/*
 * Keeps a desktop call's diagnostics, a negotiation mutex, volatile UI state and a
 * remote-description flag, plus a helper that detects video media sections in SDP text.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.RTCSignalingState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DesktopCallManager : AutoCloseable {
    internal val diagnostics = DesktopCallDiagnostics()
    private val negotiationMutex = Mutex()
    @Volatile private var callState: DesktopCallUiState? = null
    private var remoteDescriptionSet = false



    companion object {
        /**
         * True when any SDP line starts with "m=video " in any letter case, so "M=VIDEO 9
         * UDP/TLS/RTP/SAVPF 96" matches but "m=videox" does not.
         */
        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
    }
}
