/*
 * Keeps the shared state of a desktop call: an IO coroutine scope, a mutex, volatile microphone,
 * camera, conference and effects flags, and an SDP check for video.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.video.VideoDeviceSource
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import drabenor.windows.live.PalNativeRoomHandle
import drabenor.windows.model.PalVideoStyle

class DesktopCallManager : AutoCloseable {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings or the scope
     * itself.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val effectsStore = DesktopCallEffectsStore()
    private val backgroundAudioStreamer = DesktopBackgroundAudioStreamer()
    internal val resourceMutex = Mutex()
    /**
     * Volatile makes each write visible across threads, but read-then-write updates of these
     * fields are not atomic.
     */
    @Volatile internal var callState: DesktopCallUiState? = null
    @Volatile internal var microphoneEnabled: Boolean = false
    @Volatile internal var cameraEnabled: Boolean = false
    private var backgroundAudioTrack: AudioTrack? = null
    private var videoSource: VideoDeviceSource? = null
    private var virtualBackgroundProcessor: DesktopVirtualBackgroundProcessor? = null
    private var currentVideoDeviceDescriptor: String? = null
    private var availableCameraCount: Int = 0
    @Volatile internal var conferenceRoomHandle: PalNativeRoomHandle? = null
    @Volatile private var conferenceActive: Boolean = false
    /**
     * This is read once at construction, and works only because effectsStore is declared, and so
     * initialized, above it.
     */
    @Volatile private var localEffects: DesktopCallEffectsState = effectsStore.state()
    @Volatile private var virtualBackgroundEnabled: Boolean = false
    @Volatile private var backgroundSoundEnabled: Boolean = false

    /**
     * Matching ignores case but needs the trailing space, so "M=VIDEO 9 UDP" counts while a bare
     * "m=video" line does not.
     */
    companion object {
        // True if any SDP media line announces a video stream.
        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
    }








}
