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

        internal fun sdpContainsVideo(sdp: String): Boolean {
            // The trailing space makes only a media line of type video count.
            return sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
        }
    }

    private val diagnostics = DesktopCallDiagnostics()

    private val negotiationMutex = Mutex()

    @Volatile
    private var callState: DesktopCallUiState? = null

    private suspend fun requestOffer(
        callId: String,
        fatalOnFailure: Boolean = true,
        iceRestart: Boolean = false,
    ): Boolean = negotiationMutex.withLock {
        val connection = currentPeer(callId) ?: return false
        // A pending local offer has to be rolled back before an ICE restart can be offered.
        if (iceRestart && connection.signalingState == RTCSignalingState.HAVE_LOCAL_OFFER) {
            setDescription { observer ->
                connection.setLocalDescription(RTCSessionDescription(RTCSdpType.ROLLBACK, ""), observer)
            }
        }
        // This check also runs after the rollback. Any other state, such as a pending remote
        // offer, ends the attempt before an offer is created.
        if (connection.signalingState != RTCSignalingState.STABLE) {
            return false
        }
        if (iceRestart) {
            // A failing restartIce is ignored because the offer options below still request the
            // ICE restart.
            runCatching { connection.restartIce() }
        }
        val options = RTCOfferOptions().apply {
            this.iceRestart = iceRestart
        }
        val offer = createDescription { observer -> connection.createOffer(options, observer) }
        diagnostics.event("local_sdp_created", "type" to "offer", "iceRestart" to iceRestart)
        // The call may have changed while the offer was being created.
        if (callState?.callId != callId) {
            return false
        }
        setDescription { observer -> connection.setLocalDescription(offer, observer) }
        diagnostics.event("local_sdp_set", "type" to "offer", "iceRestart" to iceRestart)
        val delivery = signalWithRetry("call.offer", callId) {
            put("sdp", offer.sdp)
        }
        traceSignalDelivery("call.offer", delivery)
        // CALL_ENDED returns false with no error because the call is already over. Other outcomes
        // fail the call, or only report an error when fatalOnFailure is false.
        when (delivery) {
            DesktopSignalDelivery.CALL_ENDED -> false
            DesktopSignalDelivery.DELIVERED -> true
            else -> {
                if (fatalOnFailure) {
                    fail(callId, "Не удалось передать параметры защищённого звонка")
                } else {
                    setError(
                        if (iceRestart) {
                            "Не удалось повторить настройку медиаканала; продолжаю восстановление звонка"
                        } else {
                            "Не удалось включить видео: сервер не подтвердил изменение звонка"
                        }
                    )
                }
                false
            }
        }
    }

    override fun close() {
        releaseRtcCallIfIdle(session)
    }
}
