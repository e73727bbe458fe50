/*
 * Holds the objects and flags for one WebRTC call on the desktop: a peer connection and its
 * factory, the audio and video sources and tracks, a video transceiver and sets of frame sinks.
 * Fields that other threads may read are marked volatile or use concurrent collections. The
 * companion helper checks whether an SDP text declares a video media section.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.audio.AudioTrackSource
import dev.onvoid.webrtc.media.audio.CustomAudioSource
import dev.onvoid.webrtc.media.video.CustomVideoSource
import dev.onvoid.webrtc.media.video.VideoDeviceSource
import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import javax.swing.SwingUtilities
import drabenor.windows.model.PalIceServer

/**
 * Implementing AutoCloseable lets callers release an instance with Kotlin's use block; onChanged
 * takes no arguments, so it carries no details of what changed.
 */
internal class DesktopCallManager(
    private val onChanged: () -> Unit,
) : AutoCloseable {
    /**
     * The empty lambda ignores every frame that is passed to it.
     */
    private val remoteVideoProbe: VideoTrackSink = VideoTrackSink { }
    private val backgroundAudioStreamer = DesktopBackgroundAudioStreamer()
    private val pendingIce = mutableListOf<RTCIceCandidate>()
    /**
     * The copy-on-write set hands iterators a snapshot, so sinks can be added or removed while
     * another thread is walking it, and the same sink is stored only once.
     */
    private val localVideoSinks = CopyOnWriteArraySet<VideoTrackSink>()
    private val remoteVideoSinks = CopyOnWriteArraySet<VideoTrackSink>()
    /**
     * Only one track is kept per key: putting a second track under an existing key replaces the
     * first, and null keys or values are rejected.
     */
    private val directPlayoutTracks = ConcurrentHashMap<String, AudioTrack>()

    /**
     * Volatile makes a new value written on one thread visible to reads on other threads without a
     * lock.
     */
    @Volatile internal var callState: DesktopCallUiState? = null
    @Volatile private var error: String? = null
    private var peerCallId: String? = null
    internal var peerConnection: RTCPeerConnection? = null

    private var peerFactory: PeerConnectionFactory? = null
    private var audioModule: AudioDeviceModule? = null
    private var audioSource: AudioTrackSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var backgroundAudioSource: CustomAudioSource? = null
    private var backgroundAudioTrack: AudioTrack? = null
    @Volatile private var directSafetyAudio: DesktopDirectSafetyAudio? = null
    private var videoSource: VideoDeviceSource? = null
    private var cameraVideoTrack: VideoTrack? = null
    private var processedVideoSource: CustomVideoSource? = null
    private var virtualBackgroundProcessor: DesktopVirtualBackgroundProcessor? = null
    private var currentVideoDeviceDescriptor: String? = null
    private var availableCameraCount: Int = 0
    @Volatile internal var localVideoTrack: VideoTrack? = null
    private var receiveOnlyVideoSource: CustomVideoSource? = null
    private var receiveOnlyVideoTrack: VideoTrack? = null
    private var videoTransceiver: RTCRtpTransceiver? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var remoteDescriptionSet: Boolean = false
    private var conferenceAudioDevice: DesktopConferenceAudio? = null
    private var conferenceVideoPublisher: VideoTrackSink? = null

    companion object {
        /**
         * A line matches only when it starts with "m=video " including the space, in any letter
         * case: "M=VIDEO 9 UDP/TLS/RTP/SAVPF 96" gives true, while "m=video" alone or a line with
         * leading spaces gives false, and an empty SDP gives false.
         */
        internal fun sdpContainsVideo(sdp: String): Boolean = sdp
            .lineSequence()
            .any { line -> line.startsWith("m=video ", ignoreCase = true) }
    }







}
