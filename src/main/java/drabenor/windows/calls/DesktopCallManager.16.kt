/*
 * Holds the state of one desktop call: a WebRTC peer connection and its factory, a local video
 * track, a conference room handle and audio device, and camera, effect and background-sound flags.
 * Volatile fields can be read from other threads, while a coroutine mutex and a plain lock object
 * sit beside the other mutable fields.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.media.video.VideoTrack
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import drabenor.windows.live.PalNativeRoomHandle

class DesktopCallManager(
    appVersion: String,
    private val endConference: suspend (String, Long, String) -> Unit,
    private val createConferenceAudio: ((ByteArray, Int, Int, Int, Int) -> Unit) -> DesktopConferenceAudio,
    callEffectsStore: DesktopCallEffectsStore = DesktopCallEffectsStore()
) : AutoCloseable {
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Diagnostics launch their work in this same scope.
     */
    private val diagnostics = DesktopCallDiagnostics(scope, appVersion)
    private val backgroundAudioStreamer = DesktopBackgroundAudioStreamer()
    private val resourceMutex = Mutex()
    @Volatile private var cameraEnabled = false
    private var peerCallId: String? = null
    private var peerConnection: RTCPeerConnection? = null
    private var peerFactory: PeerConnectionFactory? = null
    @Volatile private var localVideoTrack: VideoTrack? = null
    @Volatile private var conferenceRoomHandle: PalNativeRoomHandle? = null
    private var conferenceAudioDevice: DesktopConferenceAudio? = null
    @Volatile private var conferenceRoomSessionId: String? = null
    private val conferenceMediaLock = Any()
    private var hostedConferenceRevision: Long? = null
    /**
     * Effects are loaded from the store once, when the manager is built.
     */
    @Volatile private var localEffects = callEffectsStore.load()
    @Volatile private var backgroundSoundEnabled = false





    companion object {
        /**
         * For example, "m=video 9 UDP/TLS/RTP/SAVPF 96" gives true, while "a=m=video" or an empty
         * SDP gives false.
         */
        internal fun sdpContainsVideo(sdp: String) =
            sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
    }
}
