package drabenor.windows.calls

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCIceCandidate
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
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import drabenor.windows.data.DesktopAntiSpam
import drabenor.windows.live.PalNativeRoomHandle
import drabenor.windows.model.PalIceServer
import drabenor.windows.model.PalUser
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * All signalling, conference and room work arrives as injected functions, so this class holds no
 * transport of its own. It is AutoCloseable, so callers release it through close().
 */
class DesktopCallManager(
    private val antiSpam: DesktopAntiSpam,
    private val loadIceServers: suspend () -> List<PalIceServer>,
    private val ensureSignalConnection: () -> Unit,
    private val isSignalConnected: () -> Boolean,
    private val sendSignal: (JSONObject) -> Boolean,
    private val prepareSignal: suspend (JSONObject) -> JSONObject,
    private val captureCallProtectionChannel: () -> DesktopCallProtectionChannel,
    internal val createConference: suspend (String, String, String, Boolean, String) -> DesktopCallConferenceConnection,
    private val joinConference: suspend (String, String) -> JSONObject,
    private val inviteConference: suspend (String, String, String) -> DesktopCallConferenceInviteResult,
    private val updateConferenceSettings: suspend (String, Boolean) -> DesktopCallConferenceSession,
    private val respondConference: suspend (String, String, String) -> DesktopCallConferenceConnection,
    internal val endConference: suspend (String, Long, String) -> Unit,
    private val conferenceInviteCandidates: () -> List<PalUser>,
    private val onChanged: () -> Unit,
    private val launchRoom: (DesktopConferenceRoomRequest) -> PalNativeRoomHandle,
    private val createConferenceAudio: ((ByteArray, Int, Int, Int, Int) -> Unit) -> DesktopConferenceAudio,
    internal val scope: CoroutineScope
) : AutoCloseable {

    companion object {
        const val MEDIA_STREAM_ID = "drabenor"
        const val LOCAL_AUDIO_TRACK_ID = "drabenor-audio"
        const val BACKGROUND_AUDIO_TRACK_ID = "drabenor-background-audio"
        const val CAMERA_VIDEO_TRACK_ID = "drabenor-camera-raw"
        const val LOCAL_VIDEO_TRACK_ID = "drabenor-video"
        const val RECEIVE_ONLY_VIDEO_TRACK_ID = "drabenor-video-recv"
        const val MAX_PENDING_ICE = 256
        const val MAX_PROCESSED_SIGNALS = 512
        const val SIGNAL_ACK_TIMEOUT_MILLIS = 2_500L
        /**
         * At the 120 ms poll interval, a 6,000 ms wait amounts to at most 50 checks.
         */
        const val SIGNAL_CONNECTION_WAIT_MILLIS = 6_000L
        const val SIGNAL_CONNECTION_POLL_MILLIS = 120L
        const val SIGNAL_RETRY_DELAY_MILLIS = 350L
        const val INVITE_RECIPIENT_RETRY_DELAY_MILLIS = 1_000L
        /**
         * The windows grow in order: recovery at 10,000 ms, then timeout at 32,000 ms, then
         * disconnect grace at 45,000 ms.
         */
        const val CONNECTION_RECOVERY_MILLIS = 10_000L
        const val CONNECTION_TIMEOUT_MILLIS = 32_000L
        const val DISCONNECT_GRACE_MILLIS = 45_000L
        /**
         * With the delay between attempts, three attempts add at most 2 × 550 = 1,100 ms of
         * waiting.
         */
        const val CONFERENCE_ACCEPT_ATTEMPTS = 3
        const val CONFERENCE_ACCEPT_RETRY_DELAY_MILLIS = 550L
        const val CONFERENCE_MIGRATION_TIMEOUT_MILLIS = 24_000L
        const val CONFERENCE_ROOM_CONNECT_TIMEOUT_MILLIS = 32_000L
        const val CONFERENCE_MEDIA_TIMEOUT_MILLIS = 18_000L

        /**
         * Signal types are matched by exact string, so the case must match too.
         */
        val DIAGNOSTIC_SIGNAL_TYPES: Set<String> = setOf(
            "call.accept",
            "call.reject",
            "call.busy",
            "call.unavailable",
            "call.claimed",
            "call.offer",
            "call.answer",
            "call.ice",
            "call.video",
            "call.connected",
            "call.effects",
            "call.conference-migrate",
            "call.conference-ready",
            "call.conference-activate",
            "call.conference-cancel",
            "call.end",
            "call.error"
        )

        // True when the SDP has a video media section.
        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
    }

    /**
     * Pairs the call id with the conference session id that is taking its place.
     */
    private class ConferenceReplacement(
        val callId: String,
        val sessionId: String
    )

    internal val diagnostics = DesktopCallDiagnostics(scope)
    /**
     * Does nothing with the frames it receives.
     */
    private val remoteVideoProbe: VideoTrackSink = VideoTrackSink { }
    private val effectsStore = DesktopCallEffectsStore()
    private val backgroundAudioStreamer = DesktopBackgroundAudioStreamer()
    /**
     * kotlinx Mutex is not reentrant, so a coroutine already holding this lock must not lock it
     * again or it suspends forever. The same applies to resourceMutex.
     */
    private val negotiationMutex = Mutex()
    internal val resourceMutex = Mutex()
    /**
     * Each pending acknowledgement is keyed by string and completed with true or false.
     */
    private val pendingAcks = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    private val audioBudgetMutex = Mutex()
    private var audioBudgetPeer: RTCPeerConnection? = null
    private var audioNetworkBudget = DrabeNorCallAudioNetworkBudget()
    private val directAudio = DrabeNorCallDirectAudio(
        onPartnerMedia = {
            diagnostics.observe(
                DesktopCallDiagnosticEvent.Kind.MediaRestored,
                "real-direct-audio"
            )
        }
    )
    private val directAudioFrames = DesktopCallAudioFrames()
    /**
     * Plain monitor object used for synchronized blocks around the direct audio state.
     */
    private val directAudioLock = Any()
    /**
     * LinkedHashSet keeps insertion order, so iteration starts at the oldest signal id.
     */
    private val processedSignalIds = LinkedHashSet<String>()
    private val pendingIce = mutableListOf<RTCIceCandidate>()
    /**
     * CopyOnWriteArraySet iterates over a snapshot, so sinks can be added or removed while frames
     * are being delivered. Each write copies the whole array, which suits sets that change rarely.
     */
    private val localVideoSinks = CopyOnWriteArraySet<VideoTrackSink>()
    private val remoteVideoSinks = CopyOnWriteArraySet<VideoTrackSink>()
    private val directPlayoutTracks = ConcurrentHashMap<String, AudioTrack>()
    /**
     * Lets one caller claim recovery with compareAndSet while others see it already taken.
     */
    private val recoveryInFlight = AtomicBoolean(false)

    @Volatile
    private var safetyRiskStrength = 0f

    @Volatile
    private var safetyWarningId: String? = null

    @Volatile
    private var warningPersistenceHealthy = false
    internal val callWarnings = DesktopCallWarnings()
    /**
     * Built on first access only. Default lazy is synchronized, so concurrent first callers share
     * a single instance.
     */
    private val callSafetyDelegate: Lazy<DesktopCallSafety> = lazy {
        DesktopCallSafety(scope = scope)
    }
    private val protectionCoordinatorDelegate: Lazy<DesktopCallProtectionCoordinator> = lazy {
        DesktopCallProtectionCoordinator(captureCallProtectionChannel)
    }
    private val transferRuntimeDelegate: Lazy<DesktopCallTransferRuntime> = lazy {
        DesktopCallTransferRuntime()
    }

    @Volatile
    internal var callState: DesktopCallUiState? = null
    private val conferenceEndGate = PalCallConferenceEndGate()

    @Volatile
    private var error: String? = null

    /**
     * The microphone starts on and the camera starts off.
     */
    @Volatile
    internal var microphoneEnabled = true

    @Volatile
    internal var cameraEnabled = false

    @Volatile
    private var speakerEnabled = true

    @Volatile
    private var safetyState: DesktopCallSafetyState = DesktopCallSafetyState.Idle

    @Volatile
    private var safetyFailureCode: String? = null

    @Volatile
    private var safetyWarning: String? = null

    /**
     * Volatile, so a close on one thread is seen by every other thread.
     */
    @Volatile
    internal var closed = false
    private var peerCallId: String? = null

    internal var peerConnection: RTCPeerConnection? = null
    private var peerFactory: PeerConnectionFactory? = null
    private var audioModule: AudioDeviceModule? = null
    private var audioSource: AudioTrackSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var backgroundAudioSource: CustomAudioSource? = null
    private var backgroundAudioTrack: AudioTrack? = null

    @Volatile
    private var directSafetyAudio: DesktopDirectSafetyAudio? = null
    private var videoSource: VideoDeviceSource? = null
    private var cameraVideoTrack: VideoTrack? = null
    private var processedVideoSource: CustomVideoSource? = null
    private var virtualBackgroundProcessor: DesktopVirtualBackgroundProcessor? = null
    private var currentVideoDeviceDescriptor: String? = null
    private var availableCameraCount = 0

    @Volatile
    internal var localVideoTrack: VideoTrack? = null
    private var receiveOnlyVideoSource: CustomVideoSource? = null
    private var receiveOnlyVideoTrack: VideoTrack? = null
    private var videoTransceiver: RTCRtpTransceiver? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var remoteDescriptionSet = false
    private var connectionTimeout: Job? = null
    private var disconnectTimeout: Job? = null
    private var connectionRecovery: Job? = null

    @Volatile
    internal var conferenceMigrationJob: Job? = null
    private var conferenceReplacement: ConferenceReplacement? = null
    internal var conferenceReadySignal: CompletableDeferred<Boolean>? = null
    private var conferenceActivateSignal: CompletableDeferred<Boolean>? = null

    @Volatile
    internal var conferenceRoomHandle: PalNativeRoomHandle? = null
    private var conferenceAudioDevice: DesktopConferenceAudio? = null
    /**
     * Concurrent maps keyed by string, so room callbacks can update entries while other threads
     * read them.
     */
    private val conferenceParticipants = ConcurrentHashMap<String, DesktopConferenceParticipant>()
    private val conferenceVideoFrames = ConcurrentHashMap<String, DesktopConferenceVideoFrame>()
    private val conferenceMediaSinks = CopyOnWriteArraySet<DesktopConferenceMediaSink>()
    private var conferenceVideoPublisher: VideoTrackSink? = null

    @Volatile
    private var conferenceRoomSessionId: String? = null
    internal var conferenceRoomConnection: CompletableDeferred<Boolean>? = null

    @Volatile
    private var conferenceRoomFailed = false
    internal val conferenceMediaLock = Any()
    private var conferenceMediaReady: CompletableDeferred<Boolean>? = null
    private var conferenceExpectedMedia: Pair<Boolean, Boolean>? = null
    internal var hostedConferenceRevision: Long? = null
    private var conferenceAcceptRequestId: String? = null
    private var connectedSignalCallId: String? = null

    @Volatile
    private var conferenceActive = false

    @Volatile
    internal var participantInvitesEnabled = false

    @Volatile
    internal var canManageParticipantInvites = false

    @Volatile
    private var remoteBackgroundEffectEnabled = false

    @Volatile
    private var remoteSoundEffectEnabled = false

    @Volatile
    private var localEffects: DesktopCallEffectsState = DesktopCallEffectsState()

    @Volatile
    private var virtualBackgroundEnabled = false

    @Volatile
    private var backgroundSoundEnabled = false
}
