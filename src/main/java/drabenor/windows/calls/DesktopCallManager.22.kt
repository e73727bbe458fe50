package drabenor.windows.calls

import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.media.MediaStreamTrack
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class DesktopCallManager : AutoCloseable {
    companion object {
        private const val CONNECT_TIMEOUT_MS = 32_000L

        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
    }

    private val scope: CoroutineScope
    private val diagnostics: DesktopCallDiagnostics
    private val remoteVideoProbe: VideoTrackSink
    private val pendingIce = mutableListOf<RTCIceCandidate>()
    private val remoteVideoSinks = CopyOnWriteArraySet<VideoTrackSink>()
    private val directPlayoutTracks = ConcurrentHashMap<String, AudioTrack>()
    private val recoveryInFlight = AtomicBoolean(false)
    @Volatile private var callState: DesktopCallUiState? = null
    @Volatile private var speakerEnabled = true
    private var peerConnection: RTCPeerConnection? = null
    @Volatile private var directSafetyAudio: DesktopDirectSafetyAudio? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var remoteDescriptionSet = false
    private var connectionTimeout: Job? = null
    private var disconnectTimeout: Job? = null
    private var connectionRecovery: Job? = null
    private var connectedSignalCallId: String? = null
    @Volatile private var conferenceActive = false

    private fun addRemoteIce(callId: String, event: JSONObject) {
        val current = currentPeer(callId) ?: return
        val candidateText = event.optString("candidate")
        // Blank candidate text is ignored before anything is queued or logged.
        if (candidateText.isBlank()) {
            return
        }
        val candidate = RTCIceCandidate(
            event.optString("sdpMid"),
            event.optInt("sdpMLineIndex", 0).coerceAtLeast(0),
            candidateText,
        )
        val kind = candidateKind(candidateText)
        if (remoteDescriptionSet) {
            // A candidate the peer rejects or throws on is only logged as accepted=false; the call
            // goes on.
            val accepted = runCatching { current.addIceCandidate(candidate) }.isSuccess
            diagnostics.event(
                "remote_ice",
                "kind" to kind,
                "queued" to false,
                "accepted" to accepted,
            )
        } else {
            // Candidates that arrive before the remote description are held back, up to 256.
            synchronized(pendingIce) {
                // Candidates beyond 256 are dropped without a trace in diagnostics.
                if (pendingIce.size < 256) {
                    pendingIce.add(candidate)
                }
            }
            diagnostics.event(
                "remote_ice",
                "kind" to kind,
                "queued" to true,
            )
        }
    }

    private fun flushPendingIce(callId: String) {
        val current = currentPeer(callId) ?: return
        // The queue is copied and cleared under the lock, then applied outside it, so each held
        // candidate is applied at most once.
        val candidates = synchronized(pendingIce) {
            pendingIce.toList().also { pendingIce.clear() }
        }
        val accepted = candidates.count { candidate ->
            runCatching { current.addIceCandidate(candidate) }.isSuccess
        }
        diagnostics.event(
            "remote_ice_flushed",
            "total" to candidates.size,
            "accepted" to accepted,
        )
    }

    private fun peerObserver(callId: String, owner: () -> RTCPeerConnection?) =
        object : PeerConnectionObserver {
            override fun onIceCandidate(candidate: RTCIceCandidate) {
                // Callbacks from a peer connection that has since been replaced are dropped, so a
                // stale connection cannot send ICE or change the call's phase.
                if (owner() !== peerConnection) {
                    return
                }
                signal("call.ice") {
                    put("callId", callId)
                    put("candidate", candidate.sdp)
                    put("sdpMid", candidate.sdpMid)
                    put("sdpMLineIndex", candidate.sdpMLineIndex)
                }
            }

            override fun onConnectionChange(state: RTCPeerConnectionState) {
                if (owner() !== peerConnection) {
                    return
                }
                diagnostics.event("peer_state", "state" to state.name)
                when (state) {
                    RTCPeerConnectionState.CONNECTED -> markConnected(callId)
                    // DISCONNECTED often recovers by itself, so recovery waits 2.5 s; FAILED
                    // starts it at once.
                    RTCPeerConnectionState.DISCONNECTED -> scheduleIceRecovery(callId, 2_500L)
                    RTCPeerConnectionState.FAILED -> scheduleIceRecovery(callId, 0L)
                    RTCPeerConnectionState.CLOSED -> sync { endAndCleanup(callId, false) }
                    else -> {}
                }
            }

            override fun onTrack(transceiver: RTCRtpTransceiver) {
                if (owner() !== peerConnection) {
                    return
                }
                attachRemoteTrack(callId, transceiver.receiver.track)
            }
        }

    private fun attachRemoteTrack(callId: String, track: MediaStreamTrack?) {
        if (currentPeer(callId) == null) {
            return
        }
        when (track) {
            is AudioTrack -> {
                // The audio track is registered and set to the speaker state even when the direct
                // safety path is absent or refuses it.
                directPlayoutTracks[track.id] = track
                runCatching { track.setEnabled(speakerEnabled) }
                val direct = directSafetyAudio ?: return
                if (!direct.attach(track)) {
                    return
                }
                diagnostics.event("remote_track", "kind" to "audio")
            }
            is VideoTrack -> {
                // The same video track arriving again is a no-op. A new track takes over every
                // sink and the probe from the previous one.
                if (remoteVideoTrack?.id == track.id) return
                remoteVideoSinks.forEach { sink -> runCatching { remoteVideoTrack?.removeSink(sink) } }
                runCatching { remoteVideoTrack?.removeSink(remoteVideoProbe) }
                remoteVideoTrack = track
                runCatching { track.addSink(remoteVideoProbe) }
                remoteVideoSinks.forEach { sink -> runCatching { track.addSink(sink) } }
                diagnostics.event("remote_track", "kind" to "video")
                callState = callState?.copy(peerHasVideoTrack = true)
                notifyChanged()
            }
            else -> {}
        }
    }

    private fun markConnected(callId: String) {
        val current = callState ?: return
        if (current.callId != callId) {
            return
        }
        connectionTimeout?.cancel()
        disconnectTimeout?.cancel()
        connectionRecovery?.cancel()
        // Clears the recovery flag so a later drop can start recovery again.
        recoveryInFlight.set(false)
        if (current.phase != DesktopCallPhase.CONNECTED) {
            diagnostics.event("phase", "value" to "connected")
            callState = current.copy(
                phase = DesktopCallPhase.CONNECTED,
                connectedAtMillis = current.connectedAtMillis ?: System.currentTimeMillis(),
            )
            notifyChanged()
        }
        // call.connected is sent only once per call.
        if (connectedSignalCallId != callId) {
            connectedSignalCallId = callId
            scope.launch { signalWithRetry("call.connected", callId) }
        }
        signalEffectState()
    }

    private fun signalEffectState() {
        val current = callState ?: return
        // Effect state is sent only for a connected one-to-one call with a live peer.
        if (current.phase != DesktopCallPhase.CONNECTED || conferenceActive || peerConnection == null) return
        signal("call.effects") {
            // State is read again inside the builder because it may have changed since the check
            // above.
            val state = callState ?: return@signal
            put("callId", state.callId)
            put("incoming", state.incoming)
            put("videoRequested", state.videoRequested)
            put("mediaConnected", true)
            put("muted", state.muted)
            put("videoEnabled", state.videoEnabled)
            put("speakerEnabled", state.speakerEnabled)
            put("screenSharing", state.screenSharing)
        }
    }

    private fun armConnectionTimeout(callId: String) {
        // Two timers per attempt: after 10 s still CONNECTING asks for ICE recovery, after 32 s
        // still CONNECTING fails the call. Each acts only if the same call is still connecting.
        connectionTimeout?.cancel()
        connectionRecovery?.cancel()
        connectionRecovery = scope.launch {
            delay(10_000L)
            val current = callState
            if (current != null && current.callId == callId && current.phase == DesktopCallPhase.CONNECTING) {
                diagnostics.event("ice_recovery_requested", "reason" to "initial_timeout")
                requestIceRecovery(callId)
            }
        }
        connectionTimeout = scope.launch {
            delay(CONNECT_TIMEOUT_MS)
            val current = callState
            if (current != null && current.callId == callId && current.phase == DesktopCallPhase.CONNECTING) {
                diagnostics.event("connection_timeout")
                fail(callId, "Не удалось создать медиаканал. Проверьте сеть и повторите звонок")
            }
        }
    }
}
