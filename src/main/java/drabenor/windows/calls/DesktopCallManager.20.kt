/*
 * Holds a volatile call state and a coroutine mutex, detects video in SDP text, and on close hands
 * session to releaseRtcCallIfIdle.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.RTCSignalingState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DesktopCallManager : AutoCloseable {
    companion object {
        val DIAGNOSTIC_SIGNAL_TYPES: Set<String> = setOf(
            "call.media_state",
            "call.video_channel_state",
            "call.ice_restart_request",
            "call.audio_channel_stalled",
            "call.reconnect_attempt",
            "call.degraded_offer_response",
            "call.recovery_failed",
        )

        /**
         * Matches only lines starting "m=video " in any case, so SDP with just "m=audio 9 ..."
         * gives false, as does an empty string.
         */
        internal fun sdpContainsVideo(sdp: String): Boolean {
            return sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
        }
    }

    private val diagnostics = DesktopCallDiagnostics()

    /**
     * A kotlinx Mutex is not reentrant, so a holder must not lock it again.
     */
    private val negotiationMutex = Mutex()

    @Volatile
    private var callState: DesktopCallUiState? = null


    override fun close() {
        releaseRtcCallIfIdle(session)
    }
}
