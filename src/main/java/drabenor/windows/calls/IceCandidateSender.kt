/*
 * Packs a local ICE candidate into a call.ice signal for the given call, sends it through the
 * manager's retrying signal path, then records the delivery outcome.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.RTCIceCandidate
import kotlinx.coroutines.CoroutineScope

/** Отправляет локально найденный ICE-кандидат через signalWithRetry и записывает результат доставки. */
internal class IceCandidateSender(
    private val manager: DesktopCallManager,
    private val callId: String,
    private val candidate: RTCIceCandidate,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The builder puts the candidate's SDP line, media id and m-line index into the payload.
        val delivery = manager.signalWithRetry("call.ice", callId) {
            put("candidate", candidate.sdp)
            put("sdpMid", candidate.sdpMid)
            put("sdpMLineIndex", candidate.sdpMLineIndex)
        }
        // Tracing runs only after signalWithRetry has returned a delivery result.
        manager.traceSignalDelivery("call.ice", delivery)
    }
}
