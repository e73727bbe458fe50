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

    private suspend fun setRemoteOffer(
        callId: String,
        sdp: String,
    ) {
        // The lock keeps offer and answer handling from interleaving, so each signaling-state
        // check still holds when the description is applied.
        negotiationMutex.withLock {
            sdp.takeIf(String::isNotBlank) ?: return
            val connection = currentPeer(callId) ?: return
            // On an offer collision only the incoming side rolls back its own offer.
            if (connection.signalingState == RTCSignalingState.HAVE_LOCAL_OFFER) {
                if (callState?.incoming != true) return
                setDescription { observer ->
                    connection.setLocalDescription(RTCSessionDescription(RTCSdpType.ROLLBACK, ""), observer)
                }
            }
            setDescription { observer ->
                connection.setRemoteDescription(
                    RTCSessionDescription(RTCSdpType.OFFER, sdp),
                    observer,
                )
            }
            diagnostics.event("remote_sdp_set", "type" to "offer", "video" to sdpContainsVideo(sdp))
            remoteDescriptionSet = true
            // Queued candidates are flushed only after the remote description is applied.
            flushPendingIce(callId)
            // A video section in the offer makes video available in the call state.
            if (sdpContainsVideo(sdp)) {
                callState = callState?.copy(videoAvailable = true)
                notifyChanged()
            }
            val answer =
                createDescription { observer -> connection.createAnswer(RTCAnswerOptions(), observer) }
            diagnostics.event("local_sdp_created", "type" to "answer")
            // The call may have ended or been replaced while the answer was being created, so the
            // answer is applied only if this call is still current.
            if (callState?.callId != callId) return
            setDescription { observer -> connection.setLocalDescription(answer, observer) }
            diagnostics.event("local_sdp_set", "type" to "answer")
            val delivery =
                signalWithRetry(
                    type = "call.answer",
                    expectedCallId = callId,
                ) { payload ->
                    payload.put("sdp", answer.sdp)
                }
            traceSignalDelivery("call.answer", delivery)
            when (delivery) {
                // A call that ended during delivery is not reported as a failure.
                DesktopSignalDelivery.CALL_ENDED,
                DesktopSignalDelivery.DELIVERED,
                -> Unit
                else -> fail(callId, "Не удалось передать ответ защищённого звонка")
            }
        }
    }

    private suspend fun setRemoteAnswer(
        callId: String,
        sdp: String,
    ) {
        negotiationMutex.withLock {
            sdp.takeIf(String::isNotBlank) ?: return
            val connection = currentPeer(callId) ?: return
            // Only a pending local offer can take an answer, so duplicate or late answers are
            // dropped.
            if (connection.signalingState != RTCSignalingState.HAVE_LOCAL_OFFER) return
            setDescription { observer ->
                connection.setRemoteDescription(
                    RTCSessionDescription(RTCSdpType.ANSWER, sdp),
                    observer,
                )
            }
            diagnostics.event("remote_sdp_set", "type" to "answer", "video" to sdpContainsVideo(sdp))
            remoteDescriptionSet = true
            flushPendingIce(callId)
        }
    }

    companion object {
        /**
         * The prefix match ignores case and requires the space, so "m=video 9 UDP/TLS/RTP/SAVPF
         * 96" counts and "m=videox" does not.
         */
        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
    }
}
