/*
 * Holds the state of one desktop WebRTC call: the peer connection with its factory and audio
 * device module, local and background-sound audio tracks, queued ICE candidates and flags such as
 * microphone, camera and error. ICE servers come from a suspend loader supplied by the caller.
 * Flags marked @Volatile can be read across threads, while a coroutine Mutex and an atomic
 * recovery flag sit beside the plain fields.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PortAllocatorConfig
import dev.onvoid.webrtc.RTCBundlePolicy
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceTransportPolicy
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCRtcpMuxPolicy
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioOptions
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.audio.AudioTrackSource
import dev.onvoid.webrtc.media.audio.CustomAudioSource
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import drabenor.windows.model.PalIceServer

class DesktopCallManager(
    private val loadIceServers: suspend () -> List<PalIceServer>,
) : AutoCloseable {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings or the scope,
     * and Dispatchers.IO suits blocking native calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val diagnostics = DesktopCallDiagnostics()
    private val effectsStore = DesktopCallEffectsStore()
    /**
     * The streamer runs in this manager's scope, so cancelling that scope also stops its
     * coroutines.
     */
    private val backgroundAudioStreamer = DesktopBackgroundAudioStreamer(scope)
    /**
     * A kotlinx Mutex suspends instead of blocking a thread, and it is not reentrant.
     */
    private val resourceMutex = Mutex()
    private val pendingIce = mutableListOf<RTCIceCandidate>()
    /**
     * compareAndSet(false, true) on this flag lets only one caller win at a time.
     */
    private val recoveryInFlight = AtomicBoolean(false)

    @Volatile private var callState: DesktopCallUiState? = null
    @Volatile private var error: String? = null
    @Volatile private var microphoneEnabled = false
    @Volatile private var cameraEnabled = false
    private var peerCallId: String? = null
    private var peerConnection: RTCPeerConnection? = null
    private var peerFactory: PeerConnectionFactory? = null
    private var audioModule: AudioDeviceModule? = null
    private var audioSource: AudioTrackSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var backgroundAudioSource: CustomAudioSource? = null
    private var backgroundAudioTrack: AudioTrack? = null
    @Volatile private var directSafetyAudio: DesktopDirectSafetyAudio? = null
    private var remoteDescriptionSet = false
    /**
     * This reads effectsStore while the object is being built, so effectsStore must stay declared
     * above it.
     */
    @Volatile private var localEffects: DesktopCallEffectsState = effectsStore.state()
    @Volatile private var backgroundSoundEnabled = false

    /**
     * "m=video 9 UDP/TLS/RTP/SAVPF 96" gives true, while an SDP that has only "m=audio" lines, or
     * an empty string, gives false.
     */
    companion object {
        // True when the SDP has a video media section.
        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
    }

}
