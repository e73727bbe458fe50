/*
 * Relays WebRTC peer-connection callbacks for one call into DesktopCallManager, tagged with the
 * call id. Every callback first checks the call against the manager's current peer. Signalling and
 * state events only need the call to still have a peer. Media callbacks go further and need this
 * observer's own connection to be that peer. State changes are logged to diagnostics and either
 * mark the call connected or arm its disconnect timeout.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceConnectionState
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionIceErrorEvent
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCRtpReceiver
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.media.MediaStream
import kotlinx.coroutines.launch

/**
 * owner is called again on each check rather than stored, so a null result makes ownsMedia false
 * and the media is dropped.
 */
internal class PeerObserver(
    private val owner: () -> RTCPeerConnection?,
    private val manager: DesktopCallManager,
    private val callId: String
) : PeerConnectionObserver {
    // Remote media is only taken while this observer's connection is still the call's current peer.
    private fun ownsMedia(): Boolean = owner()?.let { connection ->
        connection === manager.currentPeer(callId)
    } == true

    override fun onIceCandidate(candidate: RTCIceCandidate) {
        // This only checks that the call still has some peer, not that the peer is this observer's
        // connection.
        if (manager.currentPeer(callId) === null) return
        manager.diagnostics.event(
            "local_ice",
            "kind" to manager.candidateKind(candidate.sdp)
        )
        // The candidate is sent in the manager's scope, so the callback returns without waiting;
        // the coroutine's own scope is passed to IceCandidateSender.
        manager.scope.launch {
            IceCandidateSender(manager, callId, candidate)(this)
        }
    }

    override fun onConnectionChange(state: RTCPeerConnectionState) {
        if (manager.currentPeer(callId) === null) return
        manager.diagnostics.event("peer_state", "value" to state.name.lowercase())
        // DISCONNECTED and FAILED both arm a timeout instead of ending the call at once; other
        // states are only logged.
        when (state) {
            RTCPeerConnectionState.CONNECTED -> manager.markConnected(callId)
            RTCPeerConnectionState.DISCONNECTED,
            RTCPeerConnectionState.FAILED -> manager.armDisconnectTimeout(callId)
            else -> Unit
        }
    }

    override fun onIceConnectionChange(state: RTCIceConnectionState) {
        if (manager.currentPeer(callId) === null) return
        manager.diagnostics.event("ice_state", "value" to state.name.lowercase())
        // COMPLETED also counts as connected, so markConnected can be reached from here and from
        // onConnectionChange for the same call.
        when (state) {
            RTCIceConnectionState.CONNECTED,
            RTCIceConnectionState.COMPLETED -> manager.markConnected(callId)
            RTCIceConnectionState.DISCONNECTED,
            RTCIceConnectionState.FAILED -> manager.armDisconnectTimeout(callId)
            else -> Unit
        }
    }

    override fun onIceGatheringChange(state: RTCIceGatheringState) {
        if (manager.currentPeer(callId) === null) return
        manager.diagnostics.event("ice_gathering", "value" to state.name.lowercase())
    }

    override fun onIceCandidateError(event: RTCPeerConnectionIceErrorEvent) {
        if (manager.currentPeer(callId) === null) return
        manager.diagnostics.event("ice_candidate_error", "code" to event.errorCode)
    }

    override fun onAddStream(stream: MediaStream) {
        if (!ownsMedia()) return
        // Audio tracks are attached before video tracks, one call per track.
        stream.audioTracks.forEach { manager.attachRemoteTrack(callId, it) }
        stream.videoTracks.forEach { manager.attachRemoteTrack(callId, it) }
    }

    override fun onAddTrack(receiver: RTCRtpReceiver, mediaStreams: Array<MediaStream>) {
        if (!ownsMedia()) return
        manager.attachRemoteTrack(callId, receiver.track)
    }

    override fun onTrack(transceiver: RTCRtpTransceiver) {
        if (!ownsMedia()) return
        manager.attachRemoteTrack(callId, transceiver.receiver.track)
    }
}
