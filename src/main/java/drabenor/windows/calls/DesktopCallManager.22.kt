/*
 * Holds the state of a desktop call built on a WebRTC peer connection: the connection, its remote
 * video and audio tracks, buffered ICE candidates, timers and recovery flags. A companion helper
 * reports whether an SDP text carries a video media section.
 */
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

/**
 * Implements AutoCloseable, so callers can scope an instance with Kotlin's use block.
 */
class DesktopCallManager : AutoCloseable {
    companion object {
        private const val CONNECT_TIMEOUT_MS = 32_000L

        /**
         * Reports true on the first line starting with "m=video " in any case, so "M=VIDEO 9
         * UDP/TLS/RTP/SAVPF 96" matches; the trailing space keeps "m=videox" from matching.
         */
        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
    }

    private val scope: CoroutineScope
    private val diagnostics: DesktopCallDiagnostics
    private val remoteVideoProbe: VideoTrackSink
    private val pendingIce = mutableListOf<RTCIceCandidate>()
    /**
     * Copy-on-write set: adding the same sink twice keeps one entry, and iteration works on a
     * snapshot, so other threads may add or remove sinks meanwhile.
     */
    private val remoteVideoSinks = CopyOnWriteArraySet<VideoTrackSink>()
    /**
     * Concurrent map of audio tracks keyed by string, readable and writable from several threads
     * without outside locking.
     */
    private val directPlayoutTracks = ConcurrentHashMap<String, AudioTrack>()
    /**
     * Set through compare-and-set, only one caller can win the change from false to true.
     */
    private val recoveryInFlight = AtomicBoolean(false)
    /**
     * Volatile, so a write on one thread is seen by reads on other threads; starts as null.
     */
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







}
