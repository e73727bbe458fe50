/*
 * Holds the live state of one desktop WebRTC call: its peer connection and factory, local video
 * and directly played audio tracks, a native conference room handle and audio device, and the
 * camera, speaker, background and effects flags. Volatile fields may be read from other threads,
 * and resourceMutex is the shared coroutine lock.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.video.VideoTrack
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import drabenor.windows.live.PalNativeRoomHandle

class DesktopCallManager private constructor(
    internal val scope: CoroutineScope,
    private val effectsStore: DesktopCallEffectsStore,
) : AutoCloseable {
    /**
     * The match ignores case but needs the trailing space, so a line like "m=video 9
     * UDP/TLS/RTP/SAVPF 96" counts.
     */
    companion object {
        // True when the SDP announces a video media section.
        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
    }

    /**
     * The kotlinx Mutex suspends instead of blocking and is not reentrant.
     */
    internal val resourceMutex = Mutex()
    /**
     * A concurrent map, so coroutines can update it without holding resourceMutex.
     */
    private val directPlayoutTracks = ConcurrentHashMap<String, AudioTrack>()
    @Volatile internal var callState: DesktopCallUiState? = null
    @Volatile internal var cameraEnabled = false
    @Volatile private var speakerEnabled = false
    internal var peerConnection: RTCPeerConnection? = null
    private var peerFactory: PeerConnectionFactory? = null
    private var virtualBackgroundProcessor: DesktopVirtualBackgroundProcessor? = null
    @Volatile internal var localVideoTrack: VideoTrack? = null
    @Volatile internal var conferenceRoomHandle: PalNativeRoomHandle? = null
    private var conferenceAudioDevice: DesktopConferenceAudio? = null
    @Volatile private var conferenceActive = false
    /**
     * Starts from whatever the store reports when the manager is built.
     */
    @Volatile private var localEffects: DesktopCallEffectsState = effectsStore.state()
    @Volatile private var virtualBackgroundEnabled = false




}
