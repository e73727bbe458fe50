/*
 * Holds the video state of a desktop call: the camera and custom video sources and tracks, the
 * sinks that show local video, effects settings and a video transceiver. It also checks whether an
 * SDP description carries video, and can be closed as an AutoCloseable.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCRtpTransceiverDirection
import dev.onvoid.webrtc.RTCRtpTransceiverInit
import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.video.CustomVideoSource
import dev.onvoid.webrtc.media.video.VideoCaptureCapability
import dev.onvoid.webrtc.media.video.VideoDeviceSource
import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.util.concurrent.CopyOnWriteArraySet

class DesktopCallManager : AutoCloseable {

companion object {
    /**
     * True when any SDP line starts with "m=video " in any letter case, for example "m=video 9
     * UDP/TLS/RTP/SAVPF 96". An SDP with only "m=audio" lines, or an empty string, gives false.
     */
    internal fun sdpContainsVideo(sdp: String): Boolean =
        sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
}

    /**
     * Volatile, so a write from one thread is seen by readers on other threads without locking.
     */
    @Volatile internal var localVideoTrack: VideoTrack? = null
    @Volatile internal var cameraEnabled = false
    @Volatile internal var error: String? = null
    /**
     * Adding the same sink twice keeps one entry, and iterating while sinks are added or removed
     * throws no ConcurrentModificationException.
     */
    internal val localVideoSinks = CopyOnWriteArraySet<VideoTrackSink>()
    internal val effectsStore: DesktopCallEffectsStore
    private var videoSource: VideoDeviceSource? = null
    private var cameraVideoTrack: VideoTrack? = null
    private var processedVideoSource: CustomVideoSource? = null
    private var virtualBackgroundProcessor: DesktopVirtualBackgroundProcessor? = null
    private var currentVideoDeviceDescriptor: String? = null
    private var availableCameraCount = 0
    private var receiveOnlyVideoSource: CustomVideoSource? = null
    private var receiveOnlyVideoTrack: VideoTrack? = null
    private var videoTransceiver: RTCRtpTransceiver? = null
    @Volatile private var localEffects: DesktopCallEffectsState
    @Volatile private var virtualBackgroundEnabled = false




}
