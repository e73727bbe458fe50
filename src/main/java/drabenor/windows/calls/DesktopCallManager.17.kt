/*
 * Holds the state of one desktop WebRTC call and of a conference. This includes a coroutine mutex,
 * a pending ICE candidate list, a concurrent map of playout audio tracks and nullable handles for
 * the peer connection, its factory, the audio device module, the audio sources and the local and
 * remote tracks. Each of these handles starts null, and each flag starts false. As an
 * AutoCloseable, the class can be released through close, for example in a Kotlin use block.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.audio.AudioTrackSource
import dev.onvoid.webrtc.media.audio.CustomAudioSource
import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import drabenor.windows.live.PalNativeRoomHandle

/**
 * Owns desktop WebRTC call resources.
 */
class DesktopCallManager : AutoCloseable {
    /**
     * A coroutine Mutex suspends waiting callers instead of blocking threads, unlike the plain
     * object monitor in conferenceMediaLock.
     */
    private val resourceMutex = Mutex()
    /**
     * This is a plain ArrayList, which is not thread-safe, so concurrent access needs outside
     * locking.
     */
    private val pendingIce = mutableListOf<RTCIceCandidate>()
    /**
     * ConcurrentHashMap rejects null keys and null values.
     */
    private val directPlayoutTracks = ConcurrentHashMap<String, AudioTrack>()
    private val backgroundAudioStreamer = DesktopBackgroundAudioStreamer()
    private val diagnostics = DesktopCallDiagnostics()

    @Volatile
    var callState: DesktopCallUiState? = null
        private set

    @Volatile
    private var microphoneEnabled = false

    @Volatile
    private var cameraEnabled = false

    @Volatile
    private var speakerEnabled = false
    private var peerCallId: String? = null
    private var peerConnection: RTCPeerConnection? = null
    private var peerFactory: PeerConnectionFactory? = null
    private var audioModule: AudioDeviceModule? = null
    private var audioSource: AudioTrackSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var backgroundAudioSource: CustomAudioSource? = null
    private var backgroundAudioTrack: AudioTrack? = null

    @Volatile
    private var directSafetyAudio: DesktopDirectSafetyAudio? = null

    @Volatile
    private var localVideoTrack: VideoTrack? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var remoteDescriptionSet = false

    /** Current room for an active conference. */
    @Volatile
    private var conferenceRoomHandle: PalNativeRoomHandle? = null

    /** Conference audio device; mirrors the microphone and speaker state. */
    private var conferenceAudioDevice: DesktopConferenceAudio? = null

    /** Sink that publishes local camera frames to the conference room. */
    private var conferenceVideoPublisher: VideoTrackSink? = null

    /** Guards media track replacement while a conference is committed. */
    private val conferenceMediaLock = Any()

    @Volatile
    private var conferenceActive = false




}
