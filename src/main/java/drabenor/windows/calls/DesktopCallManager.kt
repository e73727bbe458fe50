/*
 * Runs at most one call at a time for the desktop client: a one-to-one WebRTC call that can be
 * promoted into a native group room, plus group rooms entered by invitation, by link or through
 * connectSquadPal. Incoming signals enter through handleSignal, are deduplicated by signal id and
 * dispatched on the IO scope. Outgoing signals that matter go through signalWithRetry, which waits
 * for a server ack matched by signal id. Native media objects are created and released under
 * resourceMutex, SDP exchange is serialized by negotiationMutex, and conferenceMediaLock guards
 * the call state and room fields that room callbacks and migration jobs race on. callState is the
 * reference every asynchronous step re-checks by callId before acting; finishLocal clears it and
 * then releases peer resources in the background, and the UI reads everything through snapshot
 * after onChanged fires on the Swing thread.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.PortAllocatorConfig
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCBundlePolicy
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceConnectionState
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCIceTransportPolicy
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCRtcpMuxPolicy
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCRtpTransceiverDirection
import dev.onvoid.webrtc.RTCRtpTransceiverInit
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.RTCSignalingState
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.MediaStreamTrack
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioOptions
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.audio.AudioTrackSource
import dev.onvoid.webrtc.media.audio.CustomAudioSource
import dev.onvoid.webrtc.media.video.CustomVideoSource
import dev.onvoid.webrtc.media.video.VideoCaptureCapability
import dev.onvoid.webrtc.media.video.VideoDeviceSource
import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import drabenor.windows.data.DesktopAntiSpam
import drabenor.windows.data.DrabeNorApiException
import drabenor.windows.data.parseUser
import drabenor.windows.live.PalNativeRoomAudioFrame
import drabenor.windows.live.PalNativeRoomHandle
import drabenor.windows.live.PalNativeRoomParticipant
import drabenor.windows.live.PalNativeRoomState
import drabenor.windows.live.PalNativeRoomVideoFrame
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalIceServer
import drabenor.windows.model.PalUser
import drabenor.windows.model.PalVideoStyle
import java.awt.Toolkit
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.jvm.Volatile
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Every server and transport dependency is injected as a function: signalling
 * (ensureSignalConnection, isSignalConnected, sendSignal and prepareSignal), conference server
 * operations, ICE server loading, and factories for the native room and the conference audio
 * device. prepareSignal defaults to returning the JSON unchanged, launchRoom defaults to
 * request.launch(), and createConferenceAudio defaults to a DesktopConferenceAudioDevice that
 * feeds captured PCM to the given sink. onChanged is only ever invoked through notifyChanged, so
 * it always runs on the Swing event thread.
 */
internal class DesktopCallManager(
    private val antiSpam: DesktopAntiSpam,
    private val loadIceServers: suspend () -> List<PalIceServer>,
    private val ensureSignalConnection: () -> Unit,
    private val isSignalConnected: () -> Boolean,
    private val sendSignal: (JSONObject) -> Boolean,
    private val prepareSignal: suspend (JSONObject) -> JSONObject = { it },
    private val captureCallProtectionChannel: () -> DesktopCallProtectionChannel,
    internal val createConference: suspend (
        conversationId: String,
        requestId: String,
        title: String,
        participantInvitesEnabled: Boolean,
        sourceCallId: String,
    ) -> DesktopCallConferenceConnection,
    private val joinConference: suspend (
        sessionId: String,
        requestId: String,
    ) -> JSONObject,
    private val inviteConference: suspend (
        sessionId: String,
        userId: String,
        requestId: String,
    ) -> DesktopCallConferenceInviteResult,
    private val updateConferenceSettings: suspend (
        sessionId: String,
        participantInvitesEnabled: Boolean,
    ) -> DesktopCallConferenceSession,
    private val respondConference: suspend (
        sessionId: String,
        decision: String,
        requestId: String,
    ) -> DesktopCallConferenceConnection,
    internal val endConference: suspend (
        sessionId: String,
        revision: Long,
        requestId: String,
    ) -> Unit,
    private val conferenceInviteCandidates: () -> List<PalUser>,
    private val onChanged: () -> Unit,
    private val launchRoom: (DesktopConferenceRoomRequest) -> PalNativeRoomHandle =
        { request -> request.launch() },
    private val createConferenceAudio: ((ByteArray, Int, Int, Int, Int) -> Unit) -> DesktopConferenceAudio =
        { sink -> DesktopConferenceAudioDevice(sink) },
) : AutoCloseable {
    // SupervisorJob keeps one failed child from cancelling its siblings, so a failing signal send
    // does not stop timers or migrations. Everything launched here runs on Dispatchers.IO, and
    // close() cancels the whole scope only after native resources have been released.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Collects call events for the whole call lifetime; close() writes its final terminated record
    // and closes it last, after the peer resources are gone.
    internal val diagnostics = DesktopCallDiagnostics()

    // Считает входящие видеокадры для диагностики и сразу освобождает их.
    private val remoteVideoProbe = VideoTrackSink { frame ->
        try {
            diagnostics.remoteVideoFrame()
        } finally {
            frame.release()
        }
    }

    // Persisted choice of background image, background sound and video style. localEffects caches
    // its state(), so every mutation of the store here is followed by re-reading state() to keep
    // the cache in step.
    private val effectsStore = DesktopCallEffectsStore()

    // Produces the selected background sound: bound to the direct call's CustomAudioSource in
    // preparePeer, or observed by the conference path in commitConferenceCapture, which pushes its
    // PCM into the room.
    private val backgroundAudioStreamer = DesktopBackgroundAudioStreamer()

    // Serializes requestOffer, setRemoteOffer and setRemoteAnswer so that offer creation, rollback
    // and answer handling never interleave on the same connection's signaling state.
    private val negotiationMutex = Mutex()

    // Guards creation and release of native media objects: peer connection, factory, audio module,
    // tracks and conference capture. conferenceMediaLock is entered inside this mutex, never the
    // reverse, because a suspending withLock cannot be called inside a synchronized block.
    internal val resourceMutex = Mutex()

    // Maps the signalId of each awaited signal to the deferred that handleSignal completes when a
    // call.server-ack arrives; the boolean is the server's delivered flag. Entries are removed by
    // the waiter itself, and finishLocal and close cancel whatever is left.
    private val pendingAcks = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

    // Serializes directAudioNetworkPermits so only one stats request is in flight and the budget
    // object is never swapped while another caller is using it.
    private val audioBudgetMutex = Mutex()

    // Replaced by a fresh budget whenever the measured peer connection changes, tracked by
    // audioBudgetPeer.
    private var audioNetworkBudget = DrabeNorCallAudioNetworkBudget()

    // Opens direct audio through the protection coordinator and asks directAudioNetworkPermits
    // before sending. The coordinator is read inside the lambda at call time, so building this
    // field does not force the lazy coordinator into existence.
    private val directAudio = DrabeNorCallDirectAudio(
        scope,
        { request -> protectionCoordinator.openAudio(request) },
        ::directAudioNetworkPermits,
    )

    // Queues frames captured for the current direct-audio target and hands them to
    // directAudio.offer; selectDirectAudio clears it whenever the target is deselected.
    private val directAudioFrames = DesktopCallAudioFrames(directAudio::offer)

    // Held both while the direct-audio target changes and while frames are forwarded, so a frame
    // cannot be queued for a target that was replaced a moment earlier.
    private val directAudioLock = Any()

    // Recently seen incoming signal ids in insertion order, capped at MAX_PROCESSED_SIGNALS, used
    // by rememberIncomingSignal to drop duplicate deliveries; cleared when a call ends. Access is
    // synchronized on the set itself.
    private val processedSignalIds = LinkedHashSet<String>()

    // Remote ICE candidates that arrived before any remote description was set; always accessed
    // while synchronized on the list itself.
    private val pendingIce: MutableList<RTCIceCandidate> = ArrayList()

    // UI sinks for local video. They are remembered independently of any track, so
    // createLocalVideo can attach them to a track created later and releasePeerResourcesLocked can
    // detach them from the old one.
    private val localVideoSinks = CopyOnWriteArraySet<VideoTrackSink>()

    // UI sinks for remote video; attachRemoteTrack moves them from the old remote track to each
    // new one.
    private val remoteVideoSinks = CopyOnWriteArraySet<VideoTrackSink>()

    // Remote audio tracks of the direct call by track id. There is no separate playout mute, so
    // changing the speaker enables or disables all of these tracks.
    private val directPlayoutTracks = ConcurrentHashMap<String, AudioTrack>()

    // True while an ICE-restart offer is pending, so repeated disconnect events do not start
    // overlapping restarts. It is cleared by markConnected, by an undelivered restart offer, by a
    // new connection in preparePeer and by finishLocal.
    private val recoveryInFlight = AtomicBoolean(false)

    // Receives warning text, playback state, persistence health and output diagnostics through the
    // callbacks below; its health report drives the FAILED override in snapshot.
    internal val callWarnings = DesktopCallWarnings(
        ::onSafetyWarning,
        ::onWarningPlayback,
        ::onWarningPersistenceHealth,
        onOutput = ::onWarningAudio,
    )

    // Created on first use with synchronized initialization, since its callbacks may arrive from
    // several threads. Teardown code checks isInitialized() first, so stopping, closing or
    // removing a participant never creates it just to dispose of it.
    private val callSafetyDelegate =
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            DesktopCallSafety(
                antiSpam,
                ::onSafetyStateChanged,
                ::handleSafetyFindings,
                ::onRiskObservation,
                ::onSafetyActivated,
                ::scheduleProtectionBinding,
                serverAudioCapture = directAudio::capture,
                onServerAudio = ::onDirectAudioFrame,
            )
        }

    internal val callSafety: DesktopCallSafety
        get() = callSafetyDelegate.value

    // Wired both ways with callSafety: the coordinator reads the current interval, the pinned
    // model (falling back to antiSpam's call protection model) and memory checkpoints, and feeds
    // bindings, server batches and unavailability back. The default lazy mode is synchronized as
    // well.
    private val protectionCoordinatorDelegate =
        lazy {
            DesktopCallProtectionCoordinator(
                scope,
                captureCallProtectionChannel,
                callSafety::interval,
                { callSafety.pinnedModel() ?: antiSpam.callProtectionModel() },
                callSafety::memoryCheckpoint,
                { interval, binding -> callSafety.bind(interval, binding) },
                ::onProtectionBindingUnavailable,
                callSafety::receiveServerBatch,
                callWarnings::observe,
                antiSpam::verifyCallEnvelope,
                ::bindCallWarning,
                ::holdProtectionBinding,
                { interval, binding, holdId -> callSafety.bind(interval, binding, holdId) },
                ::onProtectionBinding,
            )
        }

    private val protectionCoordinator: DesktopCallProtectionCoordinator
        get() = protectionCoordinatorDelegate.value

    // eligible is true only for a CONNECTED call that is not in a conference transition. network
    // resolves the coordinator at each call, and prepareServerAudio selects or clears the
    // direct-audio target.
    private val transferRuntimeDelegate =
        lazy {
            DesktopCallTransferRuntime(
                parent = scope,
                safety = callSafety,
                network = { protectionCoordinator },
                eligible = {
                    callState?.let { call ->
                        call.phase == DesktopCallPhase.CONNECTED && !call.conferenceTransition
                    } == true
                },
                prepareServerAudio = ::selectDirectAudio,
            )
        }

    internal val transferRuntime: DesktopCallTransferRuntime
        get() = transferRuntimeDelegate.value

    // Null when there is no call. It is always replaced with copy() rather than mutated, so a
    // reference captured earlier stays a consistent value; asynchronous steps compare its callId
    // with the call they started for before changing anything.
    @Volatile
    internal var callState: DesktopCallUiState? = null

    // Every incoming event is recorded here before any filtering, and handleConferenceInvitation
    // drops invitations for sessions it does not permit.
    private val conferenceEndGate = PalCallConferenceEndGate()

    @Volatile
    internal var microphoneEnabled = true

    @Volatile
    internal var cameraEnabled = true

    @Volatile
    private var speakerEnabled = true

    @Volatile
    private var safetyState = DesktopCallSafetyState.PREPARING

    // Room participants by id, filled from room callbacks and cleared when the room closes;
    // snapshot sorts a copy for display.
    private val conferenceParticipants = ConcurrentHashMap<String, DesktopConferenceParticipant>()

    // Latest frame per participant. Newly attached sinks are primed from it, and snapshot counts a
    // non-empty map as remote video in a conference.
    private val conferenceVideoFrames = ConcurrentHashMap<String, DesktopConferenceVideoFrame>()

    private val conferenceMediaSinks = CopyOnWriteArraySet<DesktopConferenceMediaSink>()

    // Monitor for callState changes tied to conferences, the room handle, the room connection and
    // media-ready deferreds, and the migration job. Room callbacks run their handlers under it
    // through deliverToConferenceRoom, so they never see a half-replaced room.
    internal val conferenceMediaLock = Any()

    @Volatile
    internal var participantInvitesEnabled = true

    // Cached effectsStore.state(). virtualBackgroundEnabled and backgroundSoundEnabled start from
    // it, but they can become false separately when loading the stored asset fails, and the store
    // is then corrected.
    @Volatile
    private var localEffects = effectsStore.state()

    @Volatile
    private var virtualBackgroundEnabled = localEffects.backgroundEnabled

    @Volatile
    private var backgroundSoundEnabled = localEffects.soundEnabled


    // The connection that audioNetworkBudget currently measures; compared by identity to decide
    // when to start a new budget.
    private var audioBudgetPeer: RTCPeerConnection? = null

    @Volatile
    private var safetyRiskStrength = 0f

    @Volatile
    private var safetyWarningId: String? = null

    // Starts false, so snapshot reports the safety state as FAILED with the journal code until
    // callWarnings reports healthy persistence.
    @Volatile
    private var warningPersistenceHealthy = false

    @Volatile
    private var error: String? = null

    @Volatile
    private var safetyFailureCode: String? = null

    @Volatile
    private var safetyWarning: String? = null

    @Volatile
    internal var closed = false

    // Call id that owns the native media objects below. They can outlive callState briefly until
    // releasePeerResources runs, and preparePeer releases them first when they belong to another
    // call.
    private var peerCallId: String? = null

    // Set only for a direct WebRTC leg; commitConferenceCapture detaches it when a room takes
    // over. Several checks use it to tell a call with a direct leg, which still needs call.end
    // signals, from a room-only call.
    internal var peerConnection: RTCPeerConnection? = null

    private var peerFactory: PeerConnectionFactory? = null

    private var audioModule: AudioDeviceModule? = null

    private var audioSource: AudioTrackSource? = null

    private var localAudioTrack: AudioTrack? = null

    private var backgroundAudioSource: CustomAudioSource? = null

    private var backgroundAudioTrack: AudioTrack? = null

    @Volatile
    private var directSafetyAudio: DesktopDirectSafetyAudio? = null

    // Camera capture source of the direct or conference video; switchCamera retargets this same
    // source to another device.
    private var videoSource: VideoDeviceSource? = null

    private var cameraVideoTrack: VideoTrack? = null

    private var processedVideoSource: CustomVideoSource? = null

    // Reads the raw camera track and writes processed frames into processedVideoSource, which the
    // published local track is built from.
    private var virtualBackgroundProcessor: DesktopVirtualBackgroundProcessor? = null

    // Descriptor of the camera in use; createLocalVideo prefers it and switchCamera rotates onward
    // from it.
    private var currentVideoDeviceDescriptor: String? = null

    // Refreshed whenever capture devices are enumerated; snapshot offers camera switching only
    // when it is above one and a local track exists.
    private var availableCameraCount = 0

    // The processed track that is sent to the peer or published to the room, not the raw camera
    // track.
    @Volatile
    internal var localVideoTrack: VideoTrack? = null

    // Disabled placeholder source and track used when the camera fails, so the connection still
    // negotiates a video section it can receive on.
    private var receiveOnlyVideoSource: CustomVideoSource? = null

    private var receiveOnlyVideoTrack: VideoTrack? = null

    // Set only by ensureReceiveOnlyVideo. When present, createLocalVideo puts the real track into
    // this transceiver's sender instead of adding a second video sender.
    private var videoTransceiver: RTCRtpTransceiver? = null

    private var remoteVideoTrack: VideoTrack? = null

    // Gates ICE handling: once true, remote candidates are applied at once; before that they are
    // queued in pendingIce.
    private var remoteDescriptionSet = false

    // The connection timer is armed by armConnectionTimeout, the disconnect grace timer by
    // armDisconnectTimeout, and the recovery timer by armConnectionTimeout; markConnected and
    // finishLocal cancel all three.
    private var connectionTimeout: Job? = null

    private var disconnectTimeout: Job? = null

    private var connectionRecovery: Job? = null

    // The single job allowed to drive a conference transition. installConferenceMigration replaces
    // it and cancels the previous one, and migration code checks identity against it before
    // touching shared state.
    @Volatile
    internal var conferenceMigrationJob: Job? = null

    // Session proposed by the peer that won the lower-id tie break over a local migration still in
    // progress; cancelConferenceMigration clears it when the peer withdraws that proposal.
    internal var conferenceReplacement: ConferenceReplacement? = null

    // Completed when the peer sends call.conference-ready for the current session.
    internal var conferenceReadySignal: CompletableDeferred<Boolean>? = null

    // Awaited by a receiving-side migration before it commits; call.conference-activate from the
    // peer completes it with true, and cancelConferenceMigration completes it with false.
    private var conferenceActivateSignal: CompletableDeferred<Boolean>? = null

    // Handle of the live room. Capture, publish and push paths compare it by identity with the
    // handle they started with, to notice that the room has been replaced.
    @Volatile
    internal var conferenceRoomHandle: PalNativeRoomHandle? = null

    private var conferenceAudioDevice: DesktopConferenceAudio? = null

    private var conferenceVideoPublisher: VideoTrackSink? = null

    // Session the current room was launched for; room handlers ignore events whose session
    // differs.
    @Volatile
    private var conferenceRoomSessionId: String? = null

    // Per-launch deferred completed with true on a connected state and with false on failure or
    // disconnect; its identity also marks which launch is current.
    internal var conferenceRoomConnection: CompletableDeferred<Boolean>? = null

    // Set when the room reports a disconnect, an error before commit, or closes; activation and
    // launch results treat a failed room as not usable.
    @Volatile
    private var conferenceRoomFailed = false

    // Pending media confirmation: handleConferenceRoomState completes it with true when a
    // connected state reports exactly the microphone and camera pair stored in
    // conferenceExpectedMedia.
    private var conferenceMediaReady: CompletableDeferred<Boolean>? = null

    private var conferenceExpectedMedia: Pair<Boolean, Boolean>? = null

    // When non-null, hangUp and close ask the server to end the session at this revision;
    // changeParticipantInvitesEnabled refreshes it from the server's answer.
    internal var hostedConferenceRevision: Long? = null

    // Request id of this device's accept. A call.conference-claimed carrying a different request
    // id means another request took the invitation, so the local ringing call ends.
    private var conferenceAcceptRequestId: String? = null

    // Call id for which call.connected has already been sent, so reconnects do not send it again.
    private var connectedSignalCallId: String? = null

    // True once commitConferenceCapture has moved media into the room; microphone, camera, speaker
    // and effect handlers branch on it between the room path and the direct path.
    @Volatile
    private var conferenceActive = false

    // Whether this participant may change the conference's invite setting; set from the server's
    // session data.
    @Volatile
    internal var canManageParticipantInvites = false

    // Remote effect flags reported by the peer through call.effects; snapshot turns them into a
    // notice, and finishLocal resets them.
    @Volatile
    private var remoteBackgroundEffectEnabled = false

    @Volatile
    private var remoteSoundEffectEnabled = false


    companion object {
        /**
         * Stream id shared by every local track added to the direct connection.
         */
        const val MEDIA_STREAM_ID = "drabenor"
        const val LOCAL_AUDIO_TRACK_ID = "drabenor-audio"
        const val BACKGROUND_AUDIO_TRACK_ID = "drabenor-background-audio"
        const val CAMERA_VIDEO_TRACK_ID = "drabenor-camera-raw"
        const val LOCAL_VIDEO_TRACK_ID = "drabenor-video"
        const val RECEIVE_ONLY_VIDEO_TRACK_ID = "drabenor-video-recv"
        /**
         * Candidates beyond this many are dropped while no remote description exists.
         */
        const val MAX_PENDING_ICE = 256
        const val MAX_PROCESSED_SIGNALS = 512
        /**
         * A signal waits 2.5 s for its ack; when the signalling link is down, it waits up to 6 s
         * polling every 120 ms, and ordinary retries back off by 350 ms times the attempt number.
         */
        const val SIGNAL_ACK_TIMEOUT_MILLIS = 2_500L
        const val SIGNAL_CONNECTION_WAIT_MILLIS = 6_000L
        const val SIGNAL_CONNECTION_POLL_MILLIS = 120L
        const val SIGNAL_RETRY_DELAY_MILLIS = 350L
        /**
         * Invites retry at a fixed 1 s pause instead of the growing back-off.
         */
        const val INVITE_RECIPIENT_RETRY_DELAY_MILLIS = 1_000L
        /**
         * A call still CONNECTING after 10 s gets an ICE restart, and after 32 s it fails.
         */
        const val CONNECTION_RECOVERY_MILLIS = 10_000L
        const val CONNECTION_TIMEOUT_MILLIS = 32_000L
        /**
         * A disconnected or failed connection gets 45 s to recover before the call fails.
         */
        const val DISCONNECT_GRACE_MILLIS = 45_000L
        /**
         * Three accept attempts, with pauses of 550 ms and 1100 ms after the first two failures.
         */
        const val CONFERENCE_ACCEPT_ATTEMPTS = 3
        const val CONFERENCE_ACCEPT_RETRY_DELAY_MILLIS = 550L
        /**
         * Time a receiving-side migration waits for the initiator's activate signal.
         */
        const val CONFERENCE_MIGRATION_TIMEOUT_MILLIS = 24_000L
        /**
         * Time a room launch waits for a connected state.
         */
        const val CONFERENCE_ROOM_CONNECT_TIMEOUT_MILLIS = 32_000L
        /**
         * Time activateConferenceMedia waits for the room to confirm the requested devices.
         */
        const val CONFERENCE_MEDIA_TIMEOUT_MILLIS = 18_000L

        /**
         * Only these types produce a signal_received diagnostic, recorded with the call. prefix
         * stripped, for example offer for call.offer.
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

    internal class ConferenceReplacement(
        val callId: String,
        val sessionId: String
    )


    // The binding succeeds only while the interval it was requested for is still the current
    // safety interval; the identity check is passed to callWarnings to run when it binds.
    private suspend fun bindCallWarning(
        interval: DrabeNorCallMediaOwnership.Interval,
        binding: DrabeNorCallProtectionBinding,
        delivery: DesktopCallWarningDelivery?
    ): Boolean {
        return callWarnings.bind(binding, delivery) {
            callSafety.interval() === interval
        }
    }

    private suspend fun holdProtectionBinding(
        binding: DrabeNorCallProtectionBinding
    ): String? = transferRuntime.holdFor(binding)

    // Passing null deselects the target; this happens whenever a protection interval changes, a
    // binding becomes unavailable or a call ends.
    internal fun selectDirectAudio(target: DrabeNorCallDirectAudio.Target?) {
        synchronized(directAudioLock) {
            directAudio.select(target)
            // Без выбранной цели накопленные аудиокадры больше не нужны.
            if (target == null) {
                directAudioFrames.clear()
            }
        }
    }


    // Reports whether the direct call's network can carry direct audio now. Under resourceMutex it
    // requests stats from the current connection; it then waits up to 500 ms for the report
    // outside that lock, re-checks that the same connection is still current, not in a conference
    // and CONNECTED, and feeds the stats to the budget with a millisecond clock. A missing
    // connection, a failed stats call or a timeout yields false.
    internal suspend fun directAudioNetworkPermits(): Boolean {
        val peer = audioBudgetMutex.withLock {
            val stats = CompletableDeferred<List<DrabeNorCallAudioNetworkBudget.Stat>>()
            val selected = resourceMutex.withLock {
                val connection = peerConnection ?: return@withLock null
                // Only a direct call whose ICE state is CONNECTED or COMPLETED is measured;
                // anything else gives no connection and therefore false.
                if (conferenceActive || callState?.phase != DesktopCallPhase.CONNECTED ||
                    connection.iceConnectionState !in setOf(
                        RTCIceConnectionState.CONNECTED,
                        RTCIceConnectionState.COMPLETED
                    )
                ) return@withLock null
                runCatching {
                    // Stat type names are converted from enum form to lower-case hyphenated form,
                    // for example INBOUND_RTP becomes inbound-rtp, before being handed to the
                    // budget.
                    connection.getStats { report ->
                        stats.complete(report.stats.values.map { value ->
                            DrabeNorCallAudioNetworkBudget.Stat(
                                value.type.name.lowercase(Locale.ROOT)
                                    .replace('_', '-'),
                                value.attributes
                            )
                        })
                    }
                }.onFailure { return@withLock null }
                connection
            } ?: return@withLock false
            val reported = withTimeoutOrNull(500) { stats.await() }
                ?: return@withLock false
            // The connection or call may have changed during the wait, so the stats are discarded
            // in that case.
            if (peerConnection !== selected || conferenceActive) return@withLock false
            if (callState?.phase != DesktopCallPhase.CONNECTED)
                return@withLock false
            // A new connection starts a fresh budget, so history measured on an older connection
            // is not applied to this one.
            if (audioBudgetPeer !== selected) {
                audioBudgetPeer = selected
                audioNetworkBudget = DrabeNorCallAudioNetworkBudget()
            }
            // Time is passed in milliseconds taken from the monotonic nanoTime clock rather than
            // wall time.
            audioNetworkBudget.permits(reported, System.nanoTime() / 1_000_000)
        }
        return peer
    }


    // Ignored when the id belongs to a call that is no longer current.
    fun warningDisplayed(call: String, id: String) {
        if (callState?.callId == call) callWarnings.displayed(id)
    }


    // Called by callSafety when a media interval opens. Direct audio is deselected first because
    // any previous target belongs to an older interval; for a room interval the safety layer is
    // given the ids of participants with their microphone on, and then the coordinator selects the
    // interval for this call's conversation. Intervals for another call are ignored.
    internal fun scheduleProtectionBinding(
        interval: DrabeNorCallMediaOwnership.Interval
    ) {
        selectDirectAudio(null)
        val current = callState ?: return
        if (current.callId != interval.callId) return
        if (interval.roomId != null) {
            val remoteIds = conferenceParticipants.values.asSequence()
                .filter { participant -> participant.microphone }
                .map { participant -> participant.id }
                .toSet()
            callSafety.expectedRemoteParticipants(
                remoteIds
            )
        }
        protectionCoordinator.select(interval, current.conversationId)
    }


    // Builds the immutable view the UI renders. Each volatile field is read separately, so values
    // can come from slightly different moments; current and the warning health are read once so
    // the fields derived from them agree with each other.
    fun snapshot(): DesktopCallSnapshot {
        val current = callState
        val warningHealthy = warningPersistenceHealthy
        // Inviting needs a connected video call outside a transition; in a conference the user
        // must also manage invites or invites must be open to everyone. configurationActive drops
        // the last option, so only a manager, or either side of a direct call, may change the
        // setting.
        val inviteActive = current != null && current.video &&
                current.phase == DesktopCallPhase.CONNECTED &&
                !current.conferenceTransition &&
                (
                    current.conferenceSessionId == null ||
                    canManageParticipantInvites ||
                    participantInvitesEnabled
                )
        val configurationActive = current != null && current.video &&
                current.phase == DesktopCallPhase.CONNECTED &&
                !current.conferenceTransition &&
                (
                    current.conferenceSessionId == null ||
                    canManageParticipantInvites
                )
        return DesktopCallSnapshot(
            state = current,
            error = error,
            microphoneEnabled = microphoneEnabled,
            cameraEnabled = cameraEnabled,
            speakerEnabled = speakerEnabled,
            hasLocalVideo = localVideoTrack != null,
            hasRemoteVideo = remoteVideoTrack != null ||
                conferenceVideoFrames.isNotEmpty(),
            safetyState = if (warningHealthy) {
                safetyState
            } else {
                DesktopCallSafetyState.FAILED
            },
            safetyFailureCode = if (warningHealthy) {
                safetyFailureCode
            } else {
                "warning_journal_unavailable"
            },
            safetyWarning = safetyWarning,
            safetyWarningId = safetyWarningId,
            safetyRiskStrength = safetyRiskStrength,
            conferenceActive = conferenceActive,
            participantInvitesEnabled = participantInvitesEnabled,
            canInviteParticipants = inviteActive,
            canConfigureParticipantInvites = configurationActive,
            remoteEffectNotice = when {
                // The combined notice takes precedence when both remote effects are on; with
                // neither, there is no notice.
                remoteBackgroundEffectEnabled && remoteSoundEffectEnabled ->
                    "Собеседник использует изменённый фон и звук"
                remoteBackgroundEffectEnabled ->
                    "Собеседник использует изменённый фон"
                remoteSoundEffectEnabled ->
                    "Собеседник использует фоновый звук"
                else -> null
            },
            canSwitchCamera = availableCameraCount > 1 &&
                localVideoTrack != null,
            virtualBackgroundEnabled = virtualBackgroundEnabled,
            backgroundSoundEnabled = backgroundSoundEnabled,
            virtualBackgroundTitle = localEffects.background?.title,
            backgroundSoundTitle = localEffects.sound?.title,
            callEffectsAvailable = true,
            videoStyle = localEffects.videoStyle,
            conferenceParticipants = conferenceParticipants.values
                .sortedWith(
                    compareByDescending<DesktopConferenceParticipant> {
                        it.speaking
                    }.thenBy(String.CASE_INSENSITIVE_ORDER) {
                        it.displayName
                    }
                )
        )
    }


    fun clearError() {
        error = null
        notifyChanged()
    }


    /** Starts an outgoing call only when no other call exists on this device. */
    fun startOutgoing(conversation: PalConversation, video: Boolean) {
        if (closed) return
        if (callState != null) {
            setError("Сначала завершите текущий звонок")
            return
        }
        // Only conversations of kind direct can be called from here; other kinds get an error.
        if (conversation.kind != "direct") {
            setError("Сейчас доступны звонки один на один")
            return
        }
        val remote = conversation.otherUser ?: run {
            setError("Собеседник не найден"); return
        }
        // A fresh UUID identifies the call in every signal and is the key every later asynchronous
        // step checks against callState.
        val callId = UUID.randomUUID().toString()
        error = null
        safetyWarning = null
        microphoneEnabled = true
        // The camera starts in the requested call mode; microphone and speaker always start on.
        cameraEnabled = video
        speakerEnabled = true
        callState = DesktopCallUiState(
            callId = callId,
            conversationId = conversation.id,
            conversationTitle = conversation.title,
            remoteUser = remote,
            video = video,
            incoming = false,
            phase = DesktopCallPhase.RINGING,
        )
        diagnostics.begin(
            outgoing = true,
            video = video,
            signalConnected = isSignalConnected(),
        )
        diagnostics.event("phase", "value" to "ringing")
        callWarnings.start(callId)
        // The safety layer uses the remote user id, with remote as the fallback if it is missing.
        callSafety.startCall(callId, callState?.remoteUser?.id ?: "remote")
        notifyChanged()
        // The invite is sent off the caller's thread; the call stays RINGING until call.accept,
        // call.reject or a failure. CALL_ENDED needs no action because the call is already gone.
        scope.launch {
            val delivery = signalWithRetry("call.invite", callId) { put("video", video) }
            traceSignalDelivery("call.invite", delivery)
            when (delivery) {
                DesktopSignalDelivery.DELIVERED,
                DesktopSignalDelivery.CALL_ENDED -> Unit
                DesktopSignalDelivery.RECIPIENT_UNAVAILABLE ->
                    fail(callId, "Собеседник сейчас не в сети")
                DesktopSignalDelivery.CONNECTION_UNAVAILABLE ->
                    fail(callId, "Нет связи с сервером ПалКонт. Проверьте подключение")
                DesktopSignalDelivery.ACK_TIMEOUT ->
                    fail(callId, "Сервер ПалКонт не подтвердил доставку вызова")
            }
        }
    }


    /** Publishes visible accepted state only after WebRTC is prepared. */
    fun acceptIncoming(expectedCallId: String? = null) {
        // Only an incoming call still in INCOMING can be accepted, and a stale expectedCallId from
        // an old notification is ignored.
        val current = callState?.takeIf { it.incoming && it.phase == DesktopCallPhase.INCOMING } ?: return
        if (expectedCallId != null && expectedCallId != current.callId) return
        callState = current.copy(phase = DesktopCallPhase.PREPARING)
        diagnostics.event("phase", "value" to "preparing")
        notifyChanged()
        // Group invitations take the conference accept path and never build a direct peer
        // connection here.
        if (current.conferenceSessionId != null) {
            acceptConferenceInvitation(current)
            return
        }
        // The peer connection and local tracks must exist before call.accept is sent, because the
        // caller answers accept with an offer, and setRemoteOffer drops an offer for which there
        // is no current peer.
        scope.launch {
            try {
                preparePeer(current.video, current.callId)
                if (callState?.callId == current.callId) {
                    callState = callState?.copy(phase = DesktopCallPhase.CONNECTING)
                    diagnostics.event("phase", "value" to "connecting")
                    notifyChanged()
                    // The connection timers start before accept goes out, so a peer that never
                    // sends an offer still ends in a timeout.
                    armConnectionTimeout(current.callId)
                    val delivery = signalWithRetry("call.accept", current.callId)
                    traceSignalDelivery("call.accept", delivery)
                    when (delivery) {
                        DesktopSignalDelivery.DELIVERED,
                        DesktopSignalDelivery.CALL_ENDED -> Unit
                        DesktopSignalDelivery.RECIPIENT_UNAVAILABLE ->
                            fail(current.callId, "Собеседник уже завершил звонок")
                        DesktopSignalDelivery.CONNECTION_UNAVAILABLE ->
                            fail(current.callId, "Нет связи с сервером ПалКонт. Проверьте подключение")
                        DesktopSignalDelivery.ACK_TIMEOUT ->
                            fail(current.callId, "Сервер ПалКонт не подтвердил принятие звонка")
                    }
                }
            } catch (e: Throwable) {
                // Reject only while this call is still the active one.
                if (callState?.callId == current.callId) signal("call.reject")
                fail(current.callId, mediaPreparationMessage(current.video, e))
            }
        }
    }


    fun rejectIncoming(expectedCallId: String? = null) {
        val current =
            callState?.takeIf { it.incoming && it.phase == DesktopCallPhase.INCOMING } ?: return
        if (expectedCallId != null && expectedCallId != current.callId) return
        diagnostics.event("terminal_requested", "reason" to "local_reject")
        // A group invitation is declined through the server with a fresh request id and any
        // failure is ignored; a direct call is rejected by signal. Either way the local call ends
        // at once without waiting for the result.
        val sessionId = current.conferenceSessionId
        if (sessionId != null) {
            scope.launch {
                runCatching {
                    respondConference(
                        sessionId,
                        "decline",
                        "call-response:${UUID.randomUUID()}",
                    )
                }
            }
        } else {
            signal("call.reject")
        }
        finishLocal(current.callId)
    }


    fun hangUp() {
        val current = callState ?: return
        diagnostics.event("terminal_requested", "reason" to "local_hangup")
        // call.end goes out only when there is a direct leg: a plain direct call, or a conference
        // that still has its peer connection.
        if (current.conferenceSessionId == null || peerConnection != null) {
            signal("call.end")
        }
        // Does nothing unless this side holds a hosted revision for the session.
        endHostedConferenceAsync(current.conferenceSessionId)
        finishLocal(current.callId)
    }


    fun changeMicrophone(enabled: Boolean) {
        // Turning the microphone on is refused when the call forbids publishing audio; turning it
        // off is always allowed.
        if (enabled && callState?.canPublishAudio == false) return
        microphoneEnabled = enabled
        // In a room the local device switches at once, then the room is asked to match. If the
        // room does not confirm within the media timeout, both revert and an error is shown, but
        // only while the same call and room are still active.
        if (conferenceActive) {
            val current = callState ?: return
            val room = conferenceRoomHandle ?: return
            conferenceAudioDevice?.setMicrophoneEnabled(enabled)
            scope.launch {
                val sessionId = current.conferenceSessionId ?: return@launch
                val applied =
                    activateConferenceMedia(
                        sessionId = sessionId,
                        microphone = enabled,
                        camera = cameraEnabled,
                        room = room,
                    )
                // Откатываем состояние, если активация не удалась для того же звонка и комнаты.
                if (callState?.callId == current.callId &&
                    conferenceRoomHandle === room
                ) {
                    if (!applied) {
                        microphoneEnabled = !enabled
                        conferenceAudioDevice?.setMicrophoneEnabled(!enabled)
                        setError("Не удалось изменить состояние микрофона")
                    }
                }
            }
        } else {
            // In a direct call the microphone track, the background-sound track and the device
            // mute change together; background sound is sent only while the microphone is on.
            runCatching { localAudioTrack?.setEnabled(enabled) }
            runCatching { backgroundAudioTrack?.setEnabled(enabled && backgroundSoundEnabled) }
            runCatching { audioModule?.setMicrophoneMute(!enabled) }
            // The peer is told again because the reported soundEnabled flag depends on the
            // microphone.
            signalEffectState()
            notifyChanged()
        }
    }


    fun changeCamera(enabled: Boolean) {
        // Turning the camera on is refused when the call forbids publishing video.
        if (enabled && callState?.canPublishVideo == false) return
        val activeState = callState ?: return
        // In a room, applyCameraChange does the work; cameraEnabled is changed first and restored
        // if it fails, and the call's video flag follows only on success.
        if (conferenceActive) {
            val handle = conferenceRoomHandle ?: return
            val previous = cameraEnabled
            cameraEnabled = enabled
            scope.launch {
                runCatching {
                    applyCameraChange(enabled, this@DesktopCallManager, activeState, handle, previous)
                    signalEffectState()
                }.onSuccess {
                    if (callState?.callId == activeState.callId) callState = callState?.copy(video = enabled)
                    notifyChanged()
                }.onFailure { throwable ->
                    cameraEnabled = previous
                    setError("Не удалось переключить видео: ${throwable.message}")
                    notifyChanged()
                }
            }
            return
        }
        // With an existing track, toggling only enables or disables it, so no renegotiation is
        // needed.
        val existingTrack = localVideoTrack
        if (existingTrack != null) {
            cameraEnabled = enabled
            runCatching { existingTrack.setEnabled(enabled) }
            signalEffectState()
            notifyChanged()
            return
        }
        // Without a track, turning off only records the choice.
        if (!enabled) {
            cameraEnabled = false
            notifyChanged()
            return
        }
        cameraEnabled = true
        callState = activeState.copy(video = true)
        notifyChanged()
        // No local video track yet: create one and renegotiate if it was added to the connection.
        scope.launch {
            runCatching {
                // The track is created under resourceMutex only if the same call is current and no
                // track appeared meanwhile; added stays false when there is no factory or
                // connection yet.
                val added = resourceMutex.withLock {
                    val current = callState
                    if (current?.callId != activeState.callId || localVideoTrack != null) return@withLock false
                    val activePeerFactory = peerFactory ?: return@withLock false
                    val currentPeerConnection = peerConnection ?: return@withLock false
                    createLocalVideo(activePeerFactory, currentPeerConnection)
                    true
                }
                if (callState?.callId != activeState.callId) return@runCatching
                // call.video tells the peer that video is coming. A new offer follows only when a
                // track was actually added, and a failed offer shows an error instead of ending
                // the call.
                signalWithRetry("call.video", activeState.callId) {
                    put("video", true)
                }
                if (added) requestOffer(activeState.callId, false)
                signalEffectState()
                notifyChanged()
            }.onFailure { throwable ->
                if (callState?.callId != activeState.callId) return@onFailure
                cameraEnabled = false
                // The call returns to audio only if it started without video and still has no
                // local track.
                if (!activeState.video && localVideoTrack == null) callState = callState?.copy(video = false)
                setError("Не удалось включить камеру: ${throwable.message ?: "камера Windows недоступна"}")
            }
        }
    }


    fun changeSpeaker(enabled: Boolean) {
        speakerEnabled = enabled
        if (conferenceActive) {
            conferenceAudioDevice?.setSpeakerEnabled(enabled)
            notifyChanged()
            return
        }
        // In a direct call, speaker mute is carried out by disabling the remote audio tracks.
        applyDirectPlayout()
        notifyChanged()
    }


    // Applies the speaker setting to the direct-call playout tracks.
    private fun applyDirectPlayout() {
        val enabled = speakerEnabled
        directPlayoutTracks.values.forEach { track ->
            runCatching { track.setEnabled(enabled) }
        }
    }


    // The file is handed to the store first, then loaded into the running processor, or only
    // validated when there is no video yet; loading runs under resourceMutex because the processor
    // can be replaced concurrently. Success enables the background and tells the peer; any failure
    // disables it and shows an error.
    fun selectVirtualBackground(file: File) {
        scope.launch {
            runCatching {
                val asset = effectsStore.replaceBackground(file)
                val loaded = resourceMutex.withLock {
                    virtualBackgroundProcessor?.load(asset.file, true)
                        ?: validateDesktopCallBackground(asset.file)
                }
                check(loaded) { "Формат изображения не поддерживается" }
                effectsStore.setBackgroundEnabled(true)
                localEffects = effectsStore.state()
                virtualBackgroundEnabled = true
                signalEffectState()
                notifyChanged()
            }.onFailure { throwable ->
                effectsStore.setBackgroundEnabled(false)
                localEffects = effectsStore.state()
                virtualBackgroundEnabled = false
                notifyChanged()
                setError("Не удалось выбрать видеофон: ${throwable.message ?: "файл повреждён"}")
            }
        }
    }


    fun changeVideoStyle(value: PalVideoStyle) {
        // Applied live to the running processor if there is one; the style is not part of the
        // signalled effect state.
        effectsStore.setVideoStyle(value)
        localEffects = effectsStore.state()
        virtualBackgroundProcessor?.setVideoStyle(localEffects.videoStyle)
        notifyChanged()
    }


    fun changeVirtualBackground(enabled: Boolean) {
        val asset = localEffects.background
        if (enabled && asset == null) {
            setError("Сначала выберите изображение для фона")
            return
        }
        val next = enabled && asset != null
        // With a processor, its result decides the stored state, so a failed enable is stored as
        // off; without video the request is stored as is and applied when createLocalVideo builds
        // the processor.
        val applied = virtualBackgroundProcessor?.setEnabled(next) ?: next
        virtualBackgroundEnabled = applied
        effectsStore.setBackgroundEnabled(applied)
        localEffects = effectsStore.state()
        signalEffectState()
        notifyChanged()
    }


    fun clearVirtualBackground() {
        // The processor, if any, unloads its image before the store forgets it.
        virtualBackgroundProcessor?.load(null, enabled = false)
        virtualBackgroundEnabled = false
        effectsStore.clearBackground()
        localEffects = effectsStore.state()
        signalEffectState()
        notifyChanged()
    }


    fun selectBackgroundSound(file: File) {
        scope.launch {
            runCatching {
                val asset = effectsStore.replaceSound(file)
                // load returns false for an unsupported format, which check turns into the error
                // shown in the failure branch.
                check(backgroundAudioStreamer.load(asset.file, enableAfterLoad = true)) { "Формат звука не поддерживается" }
                effectsStore.setSoundEnabled(true)
                localEffects = effectsStore.state()
                backgroundSoundEnabled = true
                // The effect track follows the microphone; in a room, the background audio flag
                // passed to setMedia is the microphone flag.
                runCatching { backgroundAudioTrack?.setEnabled(microphoneEnabled) }
                if (conferenceActive) {
                    conferenceRoomHandle?.setMedia(microphoneEnabled, cameraEnabled, microphoneEnabled)
                }
                signalEffectState()
                notifyChanged()
            }.onFailure { error ->
                effectsStore.setSoundEnabled(false)
                // The streamer is switched off as well, so nothing keeps playing after a failed
                // load.
                backgroundAudioStreamer.setEnabled(false)
                backgroundSoundEnabled = false
                localEffects = effectsStore.state()
                runCatching { backgroundAudioTrack?.setEnabled(false) }
                notifyChanged()
                setError("Не удалось выбрать фоновый звук: ${error.message ?: "файл повреждён"}")
            }
        }
    }


    fun changeBackgroundSound(enabled: Boolean) {
        val asset = localEffects.sound
        if (enabled && asset == null) {
            setError("Сначала выберите звуковой файл")
            return
        }
        // setEnabled returns the state actually reached, and that value, not the request, is
        // stored.
        val next = backgroundAudioStreamer.setEnabled(enabled && asset != null)
        backgroundSoundEnabled = next
        effectsStore.setSoundEnabled(next)
        localEffects = effectsStore.state()
        runCatching { backgroundAudioTrack?.setEnabled(microphoneEnabled && next) }
        if (conferenceActive) {
            conferenceRoomHandle?.setMedia(microphoneEnabled, cameraEnabled, microphoneEnabled && next)
        }
        signalEffectState()
        notifyChanged()
    }


    fun clearBackgroundSound() {
        // Unloading with enableAfterLoad false leaves the streamer silent.
        backgroundAudioStreamer.load(null, enableAfterLoad = false)
        backgroundSoundEnabled = false
        effectsStore.clearSound()
        localEffects = effectsStore.state()
        runCatching { backgroundAudioTrack?.setEnabled(false) }
        if (conferenceActive) {
            conferenceRoomHandle?.setMedia(microphoneEnabled, cameraEnabled, false)
        }
        signalEffectState()
        notifyChanged()
    }


    // Rotates to the next camera in enumeration order, restarting the same source with a
    // capability chosen for that device. With three devices and the current one at index 2, the
    // next is index 0; an unknown current descriptor counts as index 0.
    fun switchCamera() {
        val current = callState ?: return
        scope.launch {
            runCatching {
                resourceMutex.withLock {
                    if (callState?.callId != current.callId) return@withLock
                    val source = videoSource ?: error("Камера ещё не включена")
                    val devices = MediaDevices.getVideoCaptureDevices()
                    availableCameraCount = devices.size
                    // One camera leaves nothing to switch to, and the error text becomes the
                    // displayed message.
                    if (devices.size < 2) error("На компьютере доступна только одна камера")
                    val currentIndex = devices.indexOfFirst { it.descriptor == currentVideoDeviceDescriptor }
                        .takeIf { it >= 0 } ?: 0
                    val nextDevice = devices[(currentIndex + 1) % devices.size]
                    val capabilities = MediaDevices.getVideoCaptureCapabilities(nextDevice)
                    val capability = selectVideoCapability(capabilities)
                    // The source is stopped before switching devices. If the new device fails, the
                    // previous device is restarted where possible before the error is rethrown, so
                    // the call is left on the old camera.
                    source.stop()
                    try {
                        source.setVideoCaptureDevice(nextDevice)
                        source.setVideoCaptureCapability(capability)
                        source.start()
                        currentVideoDeviceDescriptor = nextDevice.descriptor
                    } catch (error: Throwable) {
                        // Try to bring the previous camera back before reporting the failure.
                        val previousDevice = devices[currentIndex]
                        runCatching {
                            source.setVideoCaptureDevice(previousDevice)
                            source.setVideoCaptureCapability(selectVideoCapability(MediaDevices.getVideoCaptureCapabilities(previousDevice)))
                            source.start()
                        }
                        throw error
                    }
                }
                notifyChanged()
            }.onFailure { error ->
                setError(error.message ?: "Не удалось переключить камеру")
            }
        }
    }


    // Makes sure the call runs as a conference (promoting a direct call if needed) and returns its session id.
    suspend fun invitationConference(expectedCallId: String): String {
        val current = callState
            ?.takeIf { state -> state.callId == expectedCallId && !closed }
            ?: error("Звонок уже завершён")
        val snapshot = snapshot()
        // The invite permission is checked before any promotion starts.
        check(snapshot.canInviteParticipants) { "Сейчас нельзя пригласить участника" }
        // Promotion starts a migration job; joining the migration job then waits for that
        // migration, or any already running, before the state is read again.
        if (current.conferenceSessionId == null) promoteDirectCallAndInvite(current, null)
        conferenceMigrationJob?.join()
        val active = callState?.takeIf {
            it.callId == expectedCallId && !it.conferenceTransition && !closed
        } ?: error("Состояние звонка изменилось")
        // Checked again because the migration may have changed the conference role or the invite
        // setting.
        check(snapshot().canInviteParticipants) { "Состояние звонка изменилось" }
        return active.conferenceSessionId ?: error("Не удалось подготовить групповой звонок")
    }


    // Promotes the direct call to a conference in a migration job that owns the transition.
    private fun promoteDirectCallAndInvite(current: DesktopCallUiState, invitee: PalUser?) {
        synchronized(conferenceMediaLock) {
            if (closed || callState?.callId != current.callId) return
            // Started lazily so the job does not run before it is installed as the owner.
            val job = scope.launch(start = CoroutineStart.LAZY) {
                promoteDirectCallAndInviteMigration(current, invitee)
            }
            installConferenceMigration(current.callId, job, true)
        }
    }


    // Replaces the running migration; the new job starts only while its call is still current.
    private fun installConferenceMigration(callId: String, job: Job, start: Boolean) {
        synchronized(conferenceMediaLock) {
            val previous = conferenceMigrationJob
            conferenceMigrationJob = job
            // The previous job is cancelled unless it is the same object, so installing a job
            // twice does not cancel itself.
            if (previous !== job) previous?.cancel()
            if (!closed && callState?.callId == callId) {
                if (start) job.start()
            } else {
                // If the call is gone, the new job is cancelled instead of started; a lazy job
                // that never started then never runs.
                job.cancel()
            }
        }
    }


    // Returns a status text for the user. The call and session are checked again after the server
    // call, since the invite can complete after the call ended or moved to another session.
    suspend fun ringFromPicker(
        callId: String,
        user: PalUser,
        requestId: String
    ): String {
        val conference = invitationConference(callId)
        val result = inviteConference(conference, user.id, requestId)
        if (closed || callState?.callId != callId || callState?.conferenceSessionId != conference) {
            error("Звонок уже завершён")
        }
        return when {
            result.alreadyJoined -> "Этот участник уже принял приглашение в звонок"
            !result.delivered -> "Приглашение сохранено, но пока не доставлено. Пользователь может быть не в сети"
            else -> "Вызов отправлен"
        }
    }


    fun openInvitationLink(event: JSONObject) {
        // Throws if a call is already active; otherwise the link payload is handled like an
        // invitation but without the ringing beep.
        if (closed || callState != null) {
            error("Сначала завершите текущий звонок")
        }
        handleConferenceInvitation(
            event = event,
            conversation = null,
            fromLink = true
        )
    }


    fun inviteParticipant(user: PalUser) {
        val current = callState ?: return
        // Same permission rule as canInviteParticipants in snapshot.
        val canInvite = current.video && current.phase == DesktopCallPhase.CONNECTED &&
            !current.conferenceTransition &&
            (current.conferenceSessionId == null || canManageParticipantInvites || participantInvitesEnabled)
        if (!canInvite) {
            setError("Добавить участника можно после соединения видеозвонка")
            return
        }
        if (user.id == current.remoteUser.id) {
            setError("Этот собеседник уже участвует в звонке")
            return
        }
        // In a conference the invitation is sent directly; in a direct call the call is first
        // promoted, and the invitee is passed to the migration.
        val sessionId = current.conferenceSessionId
        if (sessionId != null) {
            scope.launch { sendConferenceInvitation(sessionId, user) }
        } else {
            promoteDirectCallAndInvite(current, user)
        }
    }


    fun changeParticipantInvitesEnabled(enabled: Boolean) {
        val current = callState ?: return
        val canConfigure = current.video && current.phase == DesktopCallPhase.CONNECTED &&
            !current.conferenceTransition &&
            (current.conferenceSessionId == null || canManageParticipantInvites)
        // Unchanged values and callers without permission do nothing.
        if (!canConfigure || participantInvitesEnabled == enabled) return
        val previous = participantInvitesEnabled
        // The new value is shown at once. The server's answer then overrides it, together with the
        // role and revision, or a failure restores the previous value; a direct call has no
        // session yet, so only the local flag changes.
        participantInvitesEnabled = enabled
        notifyChanged()
        val sessionId = current.conferenceSessionId ?: return
        scope.launch {
            runCatching { updateConferenceSettings(sessionId, enabled) }
                .onSuccess { updated ->
                    if (callState?.conferenceSessionId == sessionId) {
                        participantInvitesEnabled = updated.participantInvitesEnabled
                        canManageParticipantInvites = updated.canManageParticipantInvites
                        hostedConferenceRevision = updated.revision
                        notifyChanged()
                    }
                }
                .onFailure { _ ->
                    if (callState?.conferenceSessionId == sessionId) {
                        participantInvitesEnabled = previous
                        setError("Не удалось изменить право приглашать участников")
                    }
                }
        }
    }


    fun attachLocalVideo(sink: VideoTrackSink) {
        // Adding is idempotent. The sink is remembered even before any track exists, and
        // createLocalVideo attaches it to a later track; the native addSink runs on the IO scope.
        if (!localVideoSinks.add(sink)) return
        scope.launch {
            runCatching { localVideoTrack?.addSink(sink) }
        }
    }


    fun detachLocalVideo(sink: VideoTrackSink) {
        // Removed from the set first, so a track created later will not pick the sink up again.
        localVideoSinks -= sink
        scope.launch {
            runCatching { localVideoTrack?.removeSink(sink) }
        }
    }


    fun attachRemoteVideo(sink: VideoTrackSink) {
        // Remembered for later tracks as well; attachRemoteTrack moves it to each new remote
        // track.
        if (!remoteVideoSinks.add(sink)) return
        scope.launch {
            runCatching { remoteVideoTrack?.addSink(sink) }
        }
    }


    fun detachRemoteVideo(sink: VideoTrackSink) {
        remoteVideoSinks -= sink
        scope.launch {
            runCatching { remoteVideoTrack?.removeSink(sink) }
        }
    }


    fun attachConferenceMedia(sink: DesktopConferenceMediaSink) {
        if (!conferenceMediaSinks.add(sink)) return
        // A newly attached sink immediately receives the latest frame of every participant.
        conferenceVideoFrames.values.forEach(sink::onConferenceVideoFrame)
    }


    fun detachConferenceMedia(sink: DesktopConferenceMediaSink) {
        conferenceMediaSinks -= sink
    }


    // Entry point for all signalling events. Acks, conference invitations, responses, claims and
    // settings are handled synchronously here and bypass deduplication; every other type is
    // deduplicated by signalId and processed on the IO scope.
    fun handleSignal(
        event: JSONObject,
        conversation: PalConversation?,
    ) {
        if (closed) return
        // Recorded before any filtering, so the end gate sees every event.
        conferenceEndGate.record(event)
        val signalType = event.optString("type")
        if (signalType == "call.server-ack") {
            // An ack whose signalId has no waiter, including one that already timed out, finds
            // nothing to complete.
            pendingAcks.remove(event.optString("signalId"))
                ?.complete(event.optBoolean("delivered", false))
            return
        }
        if (signalType == "call.conference-invite") {
            handleConferenceInvitation(event, conversation)
            return
        }
        if (signalType == "call.conference-response") {
            handleConferenceResponse(event)
            return
        }
        if (signalType == "call.conference-claimed") {
            val current = callState
            // Another request claimed this incoming conference, so the local ringing call ends.
            if (
                current != null &&
                current.incoming &&
                current.conferenceSessionId == event.optString("sessionId") &&
                event.optString("requestId") != conferenceAcceptRequestId
            ) {
                finishLocal(expectedCallId = current.callId)
            }
            return
        }
        if (signalType == "call.conference-settings") {
            val current = callState
            // Only settings for the current session apply; a missing flag counts as enabled.
            if (current?.conferenceSessionId == event.optString("sessionId")) {
                participantInvitesEnabled = event.optBoolean(
                    "participantInvitesEnabled",
                    true,
                )
                notifyChanged()
            }
            return
        }
        if (!rememberIncomingSignal(event)) return
        scope.launch { handleSignalInternal(event, conversation) }
    }


    // Handles deduplicated call signals. call.invite can start a new incoming call; every other
    // type is ignored unless it carries the current callId.
    internal suspend fun handleSignalInternal(event: JSONObject, conversation: PalConversation?) {
        val type = event.optString("type")
        val callId = event.optString("callId")
        if (type == "call.invite") {
            val activeCall = callState
            // A repeated invite for the current call is ignored.
            if (activeCall?.callId == callId) {
                return
            }
            // Another active call answers busy with sendSignal directly, because signal() would
            // stamp the active call's id and conversation instead of the caller's.
            if (activeCall != null) {
                sendSignal(
                    JSONObject()
                        .put("type", "call.busy")
                        .put("callId", callId)
                        .put("conversationId", event.optString("conversationId")),
                )
                return
            }
            // An invite without a parsable sender is dropped silently.
            val from = event.optJSONObject("fromUser") ?: return
            val user = runCatching { parseUser(from) }.getOrNull() ?: return
            error = null
            safetyWarning = null
            microphoneEnabled = true
            cameraEnabled = event.optBoolean("video")
            speakerEnabled = true
            callState = DesktopCallUiState(
                callId = callId,
                conversationId = event.optString("conversationId"),
                conversationTitle = conversation?.title ?: user.displayName,
                remoteUser = user,
                video = event.optBoolean("video"),
                incoming = true,
                phase = DesktopCallPhase.INCOMING,
            )
            diagnostics.begin(
                false,
                event.optBoolean("video"),
                isSignalConnected(),
            )
            diagnostics.event("phase", "value" to "incoming")
            callWarnings.start(callId)
            callSafety.startCall(callId, callState?.remoteUser?.id ?: "remote")
            notifyChanged()
            // The ringing beep runs on the Swing thread.
            SwingUtilities.invokeLater { Toolkit.getDefaultToolkit().beep() }
            return
        }

        val currentState = callState ?: return
        if (currentState.callId != callId) {
            return
        }
        if (type in DIAGNOSTIC_SIGNAL_TYPES) {
            diagnostics.event("signal_received", "type" to type.removePrefix("call."))
        }
        when (type) {
            "call.accept" -> if (!currentState.incoming && (currentState.phase == DesktopCallPhase.RINGING || currentState.phase == DesktopCallPhase.PREPARING)) {
                callState = currentState.copy(phase = DesktopCallPhase.PREPARING)
                diagnostics.event("phase", "value" to "preparing")
                notifyChanged()
                runCatching {
                    preparePeer(currentState.video, currentState.callId)
                    if (callState?.callId == currentState.callId) {
                        callState = callState?.copy(phase = DesktopCallPhase.CONNECTING)
                        diagnostics.event("phase", "value" to "connecting")
                        notifyChanged()
                        armConnectionTimeout(currentState.callId)
                        // Инициатор всегда является offerer-ом.
                        requestOffer(currentState.callId)
                    }
                }.onFailure { throwable ->
                    fail(currentState.callId, mediaPreparationMessage(currentState.video, throwable))
                }
            }
            "call.busy" -> if (currentState.phase != DesktopCallPhase.CONNECTING && currentState.phase != DesktopCallPhase.CONNECTED) {
                fail(currentState.callId, "Собеседник сейчас разговаривает")
            }
            "call.reject" -> if (currentState.phase == DesktopCallPhase.RINGING || currentState.phase == DesktopCallPhase.PREPARING) {
                fail(currentState.callId, "Собеседник отклонил звонок")
            }
            "call.end" -> {
                diagnostics.event("terminal_requested", "reason" to "remote_end")
                finishLocal(currentState.callId)
            }
            "call.claimed" -> if (currentState.incoming) {
                diagnostics.event("terminal_requested", "reason" to "claimed_other_device")
                finishLocal(currentState.callId)
            }
            "call.error" -> {
                // Status codes outside 400 to 599 become 0. The admission mapper may turn a known
                // status into a specific label and reason code; otherwise the reason is
                // CALL_REFUSED and the server's message, or a generic one, is shown.
                val status = event.optInt("status", 0).takeIf { it in 400..599 } ?: 0
                val admission = DesktopCallAdmissionFailure.from(
                    DrabeNorApiException(message = "", statusCode = status),
                )
                val reason = admission?.code ?: "CALL_REFUSED"
                diagnostics.event("call_refused", "status" to status, "reason" to reason)
                fail(
                    currentState.callId,
                    admission?.label ?: event.optString("message", "Ошибка звонка"),
                )
            }
            "call.unavailable" -> if (currentState.phase == DesktopCallPhase.RINGING || currentState.phase == DesktopCallPhase.PREPARING) {
                // An incoming call that the caller's side reports unavailable ends with the
                // server's message or a default.
                if (currentState.incoming) {
                    fail(
                        currentState.callId,
                        event.optString("message", "Собеседник сейчас не в сети"),
                    )
                } else {
                    // Исходящий вызов продолжает ждать ответа.
                    diagnostics.event("recipient_unavailable_notice")
                }
            }
            "call.offer" -> setRemoteOffer(currentState.callId, event.optString("sdp"))
            "call.answer" -> setRemoteAnswer(currentState.callId, event.optString("sdp"))
            "call.ice" -> addRemoteIce(currentState.callId, event)
            "call.conference-migrate" ->
                receiveConferenceMigration(currentState, event)
            "call.conference-cancel" ->
                cancelConferenceMigration(currentState, event)
            "call.conference-ready" ->
                if (event.optString("sessionId") == currentState.conferenceSessionId)
                    // Readiness and activation for a session other than the current one are
                    // ignored.
                    conferenceReadySignal?.complete(true)
            "call.conference-activate" ->
                if (event.optString("sessionId") == currentState.conferenceSessionId)
                    conferenceActivateSignal?.complete(true)
            "call.video" -> if (event.optBoolean("video")) {
                callState = currentState.copy(video = true)
                speakerEnabled = true
                applyDirectPlayout()
                notifyChanged()
            }
            "call.effects" -> {
                // Missing flags count as off.
                remoteBackgroundEffectEnabled = event.optBoolean("backgroundEnabled")
                remoteSoundEffectEnabled = event.optBoolean("soundEnabled")
                notifyChanged()
            }
        }
    }


    fun handlePendingConferenceInvitation(event: JSONObject) {
        if (closed) {
            return
        }
        handleConferenceInvitation(event, null)
    }


    // Turns a validated group invitation into an INCOMING call. The session id must pass the end
    // gate and parse as a UUID, the sender must parse, and no call may be active; callId defaults
    // to the session id. Device flags and invite permissions are reset to the defaults for a fresh
    // invitation.
    private fun handleConferenceInvitation(
        event: JSONObject,
        conversation: PalConversation?,
        fromLink: Boolean = false
    ) {
        val sessionId = event.optString(
            "sessionId"
        ).trim()
        if (!conferenceEndGate.permits(
                sessionId
            )
        ) {
            return
        }
        val callId = event.optString("callId", sessionId).trim()
        if (runCatching {
                UUID.fromString(sessionId)
            }.isFailure
        ) {
            return
        }
        val remoteJson = event.optJSONObject("fromUser") ?: return
        val remote = runCatching {
            parseUser(
                remoteJson
            )
        }.getOrNull() ?: return
        val current = callState
        // A repeated invitation for the session that is already ringing is ignored.
        if (current?.conferenceSessionId == sessionId) {
            return
        }
        if (callState != null) {
            return
        }
        error = null
        safetyWarning = null
        microphoneEnabled = true
        cameraEnabled = true
        speakerEnabled = true
        conferenceActive = false
        participantInvitesEnabled = true
        canManageParticipantInvites = false
        val conversationId = event.optString(
            "conversationId"
        )
        val title = event.optString("title").ifBlank {
            conversation?.title ?: "Групповой видеозвонок"
        }
        callState = DesktopCallUiState(
            callId = callId,
            conversationId = conversationId,
            conversationTitle = title,
            remoteUser = remote,
            incoming = true,
            video = true,
            phase = DesktopCallPhase.INCOMING,
            conferenceSessionId = sessionId,
            fromInvitationLink = fromLink
        )
        diagnostics.begin(false, true, isSignalConnected())
        diagnostics.event(
            "phase",
            "value" to "conference_incoming"
        )
        callWarnings.start(
            callId
        )
        callSafety.startCall(
            callId,
            callState?.remoteUser?.id ?: "remote"
        )
        notifyChanged()
        if (!fromLink) {
            SwingUtilities.invokeLater {
                Toolkit.getDefaultToolkit().beep()
            }
        }
    }


    // Only a decline for the current session is shown, as an error naming the sender, or a generic
    // word when the name is blank; other decisions change nothing.
    private fun handleConferenceResponse(event: JSONObject) {
        val current = callState ?: return
        if (event.optString(
                "sessionId"
            ) != current.conferenceSessionId
        ) {
            return
        }
        val decision = event.optString(
            "decision"
        )
        if (decision == "decline") {
            val name = event.optJSONObject(
                "fromUser"
            )?.optString("displayName").orEmpty().ifBlank {
                "Пользователь"
            }
            setError("$name отклонил приглашение в звонок")
        }
    }


    // Joins a group session with microphone and camera off. The call starts CONNECTING with this
    // user as remoteUser and with publish rights taken from the grant's permissions, where missing
    // values mean false. The room is launched, capture prepared and media activated with both
    // devices off, then committed; any failure ends the local call and is rethrown to the caller.
    internal suspend fun connectSquadPal(
        session: JSONObject,
        grant: JSONObject,
        me: PalUser,
        materialId: String,
        stillOpen: () -> Boolean
    ) {
        val sessionId = session.getString(
            "id"
        )
        synchronized(
            conferenceMediaLock
        ) {
            check(
                stillOpen()
            ) {
                "Палс закрыт"
            }
            // Этот палс уже подключён.
            if (callState?.conferenceSessionId == sessionId && callState?.squadPalMaterialId == materialId) {
                return
            }
            check(
                !closed && callState == null
            ) {
                "Сначала завершите текущий звонок"
            }
            // The grant must be for this same session.
            check(
                grant.optString(
                    "sessionId"
                ) == sessionId
            ) {
                "Палс изменился"
            }
            val permissions = grant.optJSONObject("permissions") ?: JSONObject(
            )
            callState = DesktopCallUiState(
                callId = sessionId, conversationId = "squad-pal", conversationTitle = session.optString(
                    "title"
                ), remoteUser = me, incoming = true, video = false, phase = DesktopCallPhase.CONNECTING, conferenceSessionId = sessionId, squadPalMaterialId = materialId, canPublishAudio = permissions.optBoolean(
                    "publishAudio"
                ), canPublishVideo = permissions.optBoolean(
                    "publishVideo"
                )
            )
            // Devices stay off on entry; enabling them later is still limited by canPublishAudio
            // and canPublishVideo.
            microphoneEnabled = false
            cameraEnabled = false
            speakerEnabled = true
            participantInvitesEnabled = false
            canManageParticipantInvites = false
            error = null
            safetyWarning = null
        }
        callSafety.startCall(
            sessionId,
            me.id
        )
        notifyChanged()
        try {
            val connection = DesktopCallConferenceConnection(
                session = DesktopCallConferenceSession(
                    id = sessionId, title = session.optString(
                        "title"
                    ), revision = session.optLong(
                        "revision"
                    ), canManageParticipantInvites = false, participantInvitesEnabled = false
                ), grant = grant
            )
            val launched = launchConferenceRoom(
                connection = connection,
                initialMicrophone = false,
                initialCamera = false,
                expectedCallId = sessionId
            )
            check(
                launched
            ) {
                "Не удалось подключиться к палсу"
            }
            // The handle is read under the lock; a null handle means the room closed in between,
            // which is reported as cancellation.
            val sourceRoom = synchronized(
                conferenceMediaLock
            ) {
                conferenceRoomHandle ?: throw CancellationException("Conference room closed")
            }
            prepareConferenceCapture(
                sessionId,
                false,
                false,
                sourceRoom
            )
            val activated = activateConferenceMedia(
                sessionId,
                false,
                false,
                sourceRoom
            )
            check(
                activated
            ) {
                "Не удалось открыть палс"
            }
            commitConferenceCapture(
                sessionId,
                sessionId,
                false,
                false,
                sourceRoom
            )
            notifyChanged()
        } catch (failure: Throwable) {
            finishLocal(
                sessionId
            )
            throw failure
        }
    }


    internal fun leaveSquadPal(materialId: String) {
        synchronized(
            conferenceMediaLock
        ) {
            // Hangs up only if the active call is the session joined for this material.
            if (callState?.squadPalMaterialId == materialId) {
                hangUp()
            }
        }
    }


    // Accepts a group-call invitation in the background: asks the server for room access up to three
    // times, joins the group room and then brings up the microphone and camera.
    private fun acceptConferenceInvitation(current: DesktopCallUiState) {
        val sessionId = current.conferenceSessionId ?: return
        scope.launch {
            try {
                // The desired devices are read once before any suspension and applied after the
                // room connects.
                val desiredMicrophone = microphoneEnabled
                val desiredCamera = cameraEnabled
                val requestId = "call-response:${UUID.randomUUID()}"
                synchronized(conferenceMediaLock) {
                    if (closed || callState?.callId != current.callId) return@launch
                    // Recording the request id lets a call.conference-claimed carrying this id be
                    // recognized as this device's own claim rather than another's.
                    conferenceAcceptRequestId = requestId
                }
                var accepted: DesktopCallConferenceConnection? = null
                var lastFailure: Throwable? = null
                repeat(CONFERENCE_ACCEPT_ATTEMPTS) { attempt ->
                    if (closed || callState?.callId != current.callId || conferenceAcceptRequestId != requestId) return@launch
                    if (accepted == null) {
                        try {
                            accepted = respondConference(sessionId, "accept", requestId)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Throwable) {
                            lastFailure = error
                        }
                        // Attempts 0 and 1 are followed by 550 ms and 1100 ms pauses; after the
                        // third failure the last error, or a generic one, is thrown.
                        if (accepted == null && attempt < 2) delay(CONFERENCE_ACCEPT_RETRY_DELAY_MILLIS * (attempt + 1))
                    }
                }
                val connection = accepted ?: throw (lastFailure ?: IllegalStateException("Сервер не выдал доступ к групповой комнате"))
                synchronized(conferenceMediaLock) {
                    if (closed || callState?.callId != current.callId || conferenceAcceptRequestId != requestId) return@launch
                    participantInvitesEnabled = connection.session.participantInvitesEnabled
                    canManageParticipantInvites = connection.session.canManageParticipantInvites
                    callState = callState?.copy(phase = DesktopCallPhase.CONNECTING)
                }
                notifyChanged()
                val callId = current.callId
                // The room connects with devices off; capture is prepared and media enabled
                // afterwards, so a failed camera can still fall back to audio.
                val connected = launchConferenceRoom(connection, initialMicrophone = false, initialCamera = false, expectedCallId = callId)
                check(connected) { "Не удалось подключить групповую комнату" }
                val room = synchronized(conferenceMediaLock) { if (callState?.callId != current.callId) return@launch; conferenceRoomHandle ?: throw CancellationException("Conference room closed") }
                val actualCamera = prepareConferenceCapture(callId, desiredMicrophone, desiredCamera, room)
                check(activateConferenceMedia(sessionId, desiredMicrophone, actualCamera, room)) {
                    "Не удалось включить устройства группового звонка"
                }
                commitConferenceCapture(callId, sessionId, desiredMicrophone, actualCamera, room)
                notifyChanged()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                fail(current.callId, "Не удалось войти в групповой видеозвонок")
            }
        }
    }


    // Moves a connected call into the conference session proposed by the peer.
    // When both sides propose a session at once, the lower session id wins.
    internal fun receiveConferenceMigration(
        expected: DesktopCallUiState,
        event: JSONObject
    ) {
        synchronized(conferenceMediaLock) {
            val state = callState
            if (closed || state == null || state.callId != expected.callId) {
                return
            }
            val sessionId = event.optString("sessionId").trim()
            // Malformed session ids are ignored.
            if (runCatching { UUID.fromString(sessionId) }.isFailure) {
                return
            }
            // Only a connected direct call can migrate.
            if (state.phase != DesktopCallPhase.CONNECTED || peerConnection == null) {
                return
            }
            val replacement = conferenceReplacement
            // While a replacement won by the peer is pending, the same proposal is ignored and a
            // proposal with a higher id is cancelled back to the peer.
            if (replacement != null && replacement.callId == state.callId) {
                if (replacement.sessionId == sessionId) {
                    return
                }
                if (replacement.sessionId < sessionId) {
                    signal("call.conference-cancel") { put("sessionId", sessionId) }
                    return
                }
            }
            // If this side is already migrating, the lower id wins by string comparison: local a1…
            // against incoming b2… keeps the local session and sends call.conference-cancel for
            // b2…; if the incoming id is lower, restoreAfterConferenceMigration takes over with
            // the previous job and room connection.
            val localSessionId = state.conferenceSessionId
            if (localSessionId != null) {
                // Once a session is settled, outside a transition, any new proposal is ignored.
                if (!state.conferenceTransition || localSessionId == sessionId) {
                    return
                }
                if (localSessionId < sessionId) {
                    signal("call.conference-cancel") { put("sessionId", sessionId) }
                    return
                }
                val previous = conferenceMigrationJob
                val previousConnection = conferenceRoomConnection
                val newReplacement = ConferenceReplacement(state.callId, sessionId)
                conferenceReplacement = newReplacement
                scope.launch {
                    restoreAfterConferenceMigration(
                        previous, this@DesktopCallManager, newReplacement, previousConnection, event, state, localSessionId,
                    )
                }
                return
            }
            // Otherwise the call enters transition to the proposed session and adopts the peer's
            // invite setting, without the right to manage invites.
            callState = state.copy(
                conferenceSessionId = sessionId,
                conferenceTransition = true
            )
            participantInvitesEnabled = event.optBoolean("participantInvitesEnabled", true)
            canManageParticipantInvites = false
            notifyChanged()
            // The lazy start lets installConferenceMigration register the job as owner before its
            // body runs.
            val job = scope.launch(start = CoroutineStart.LAZY) {
                // The job's own Job is its identity in conferenceMigrationJob checks.
                val owner = coroutineContext[Job]!!
                // Device states are captured once when the migration starts.
                val microphone = microphoneEnabled
                val camera = cameraEnabled
                val activateSignal = CompletableDeferred<Boolean>()
                var roomConnection: CompletableDeferred<Boolean>? = null
                // Runs block under the media lock only while this job still owns the call transition.
                fun <T> migrationState(
                    expectedRoom: CompletableDeferred<Boolean>?,
                    block: () -> T
                ): T {
                    synchronized(conferenceMediaLock) {
                        owner.ensureActive()
                        if (
                            !closed &&
                            conferenceMigrationJob === owner &&
                            callState?.callId == state.callId &&
                            (expectedRoom == null || conferenceRoomConnection === expectedRoom)
                        ) {
                            return block()
                        }
                        throw CancellationException("Call transition replaced")
                    }
                }
                try {
                    // Each suspension point is followed by a migrationState check, so a replaced
                    // or cancelled migration stops before touching shared state.
                    migrationState(null) {}
                    val grant = joinConference(
                        sessionId,
                        "call-join:${UUID.randomUUID()}"
                    )
                    migrationState(null) {}
                    // Built locally with revision 1 and no manage rights, with the title falling
                    // back to a generic one.
                    val session = DesktopCallConferenceSession(
                        id = sessionId,
                        title = state.conversationTitle.ifBlank { "Групповой видеозвонок" },
                        revision = 1,
                        participantInvitesEnabled = participantInvitesEnabled,
                        canManageParticipantInvites = false
                    )
                    val ready = launchConferenceRoom(
                        DesktopCallConferenceConnection(session, grant),
                        false,
                        false,
                        state.callId
                    )
                    if (!ready) {
                        throw IllegalStateException(
                            "Не удалось подготовить групповую комнату"
                        )
                    }
                    // Registers this migration's activate deferred so call.conference-activate
                    // from the peer can complete it; any earlier one is cancelled.
                    migrationState(null) {
                        roomConnection = conferenceRoomConnection
                        conferenceActivateSignal?.cancel()
                        conferenceActivateSignal = activateSignal
                    }
                    // From here the checks also require this launch's room connection, so a
                    // relaunch invalidates the migration.
                    val activation = migrationState(roomConnection) {
                        conferenceRoomHandle ?: throw CancellationException("Conference room closed")
                    }
                    val cameraReady = prepareConferenceCapture(
                        state.callId,
                        microphone,
                        camera,
                        activation
                    )
                    if (!activateConferenceMedia(
                            sessionId,
                            microphone,
                            cameraReady,
                            activation
                        )
                    ) {
                        throw IllegalStateException(
                            "Не удалось включить устройства группового звонка"
                        )
                    }
                    // The receiving side reports readiness, then waits up to 24 s for the
                    // initiator's activate before committing; an undelivered ready signal or a
                    // missing activate aborts the migration.
                    val readySignal = signalWithRetry(
                        "call.conference-ready",
                        state.callId
                    ) {
                        put("sessionId", sessionId)
                    }
                    if (readySignal != DesktopSignalDelivery.DELIVERED) {
                        throw IllegalStateException(
                            signalFailureMessage(
                                readySignal,
                                "готовность группового звонка"
                            )
                        )
                    }
                    val activated = withTimeoutOrNull(CONFERENCE_MIGRATION_TIMEOUT_MILLIS) {
                        activateSignal.await()
                    } == true
                    if (!activated) {
                        throw IllegalStateException(
                            "Инициатор не подтвердил запуск группового звонка"
                        )
                    }
                    migrationState(roomConnection) {}
                    commitConferenceCapture(
                        state.callId,
                        sessionId,
                        microphone,
                        cameraReady,
                        activation
                    )
                    notifyChanged()
                } catch (throwable: CancellationException) {
                    roomConnection?.let { closeConferenceConnection(it) }
                    throw throwable
                } catch (throwable: Throwable) {
                    // Only the owning migration reverts. With a direct leg the peer is told to
                    // cancel, the room is closed and the call returns to direct with the error;
                    // without one, the call fails.
                    synchronized(conferenceMediaLock) {
                        val currentState = callState
                        if (
                            currentState != null &&
                            currentState.callId == state.callId &&
                            conferenceMigrationJob === owner
                        ) {
                            if (peerConnection != null) {
                                signal("call.conference-cancel") {
                                    put("sessionId", sessionId)
                                }
                                roomConnection?.let { closeConferenceConnection(it) }
                                callState = currentState.copy(
                                    conferenceSessionId = null,
                                    conferenceTransition = false
                                )
                                setError(
                                    throwable.message
                                        ?: "Не удалось подготовить групповой звонок"
                                )
                            } else {
                                fail(
                                    callId = state.callId,
                                    message = "Не удалось перейти в групповой видеозвонок"
                                )
                            }
                        }
                    }
                } finally {
                    // Shared references are cleared only if they still point at this migration.
                    activateSignal.cancel()
                    synchronized(conferenceMediaLock) {
                        if (conferenceActivateSignal === activateSignal) {
                            conferenceActivateSignal = null
                        }
                        if (conferenceMigrationJob === owner) {
                            conferenceMigrationJob = null
                        }
                    }
                }
            }
            installConferenceMigration(state.callId, job, true)
        }
    }


    // Handles the peer's call.conference-cancel. A cancel naming the pending replacement clears
    // it. If the cancel names that replacement or the current session, and the call is in
    // transition with a direct leg, the migration is stopped, the room closed and the call
    // returned to direct.
    private fun cancelConferenceMigration(
        expected: DesktopCallUiState,
        event: JSONObject,
    ) {
        synchronized(conferenceMediaLock) {
            val current = callState?.takeIf { !closed && it.callId == expected.callId } ?: return
            val sessionId = event.optString("sessionId").trim()
            val replacement = conferenceReplacement
            val cancelsReplacement = replacement != null &&
                replacement.callId == current.callId &&
                replacement.sessionId == sessionId
            if (cancelsReplacement) conferenceReplacement = null
            if (!cancelsReplacement && sessionId != current.conferenceSessionId ||
                !current.conferenceTransition ||
                peerConnection == null
            ) return
            // Completing with false lets a migration waiting for activation stop, and the job is
            // then cancelled as well.
            conferenceActivateSignal?.complete(false)
            conferenceMigrationJob?.cancel()
            conferenceMigrationJob = null
            closeConferenceRoom()
            hostedConferenceRevision = null
            callState = current.copy(conferenceSessionId = null, conferenceTransition = false)
            notifyChanged()
        }
    }


    // Sends an invite for the given session. A failure is shown only while the same call and
    // session are still active, and cancellation propagates.
    internal suspend fun sendConferenceInvitation(sessionId:String,user:PalUser){
        val expected=callState?.takeIf{it.conferenceSessionId==sessionId}?:return
        val expectedCallId=expected.callId?:return
        try{
            inviteConference(sessionId,user.id,"call-invite:${UUID.randomUUID()}")
        }catch(cancelled:CancellationException){
            throw cancelled
        }catch(e:Throwable){
            synchronized(conferenceMediaLock){
                if(closed||callState?.callId!=expectedCallId||callState?.conferenceSessionId!=sessionId)return
                setError("Не удалось пригласить ${user.displayName} в видеозвонок")
            }
        }
    }


    // Launches the native room for a session and waits up to 32 s for it to connect. Any previous
    // room is closed first, and a fresh connected deferred identifies this launch; every room
    // callback passes through deliverToConferenceRoom with it, so events from an older launch are
    // dropped. Returns true only if the room connected, this launch is still current and the room
    // has not failed.
    internal suspend fun launchConferenceRoom(
        connection:DesktopCallConferenceConnection,
        initialMicrophone:Boolean,
        initialCamera:Boolean,
        expectedCallId:String,
    ):Boolean{
        currentCoroutineContext().ensureActive()
        val sessionId=connection.session.id
        val callId=expectedCallId
        val connected=CompletableDeferred<Boolean>()
        try{
            synchronized(conferenceMediaLock){
                if(closed||callState?.callId!=callId||callState?.conferenceSessionId!=sessionId)return false
                closeConferenceRoom()
                conferenceRoomSessionId=sessionId
                conferenceRoomConnection=connected
                conferenceRoomFailed=false
                // The launch happens under the lock, so callbacks arriving on other threads wait
                // until the handle has been stored.
                val launched=launchRoom(
                    DesktopConferenceRoomRequest(
                        grant=connection.grant,
                        initialMicrophone=initialMicrophone,
                        initialCamera=initialCamera,
                        initialBackgroundAudio=initialMicrophone&&backgroundSoundEnabled,
                        onReady={},
                        onState={
                            onConferenceRoomState(sessionId,callId,connected,it)
                        },
                        onParticipant={
                            onConferenceRoomParticipant(sessionId,callId,connected,it)
                        },
                        onParticipantRemoved={
                            onConferenceRoomParticipantRemoved(sessionId,callId,connected,it)
                        },
                        onAudio={
                            onConferenceRoomAudio(sessionId,callId,connected,it)
                        },
                        onVideo={
                            onConferenceRoomVideo(sessionId,callId,connected,it)
                        },
                        onFailure={
                            onConferenceRoomError(
                                sessionId,callId,connected,it
                            )
                        },
                        onClosed={
                            onConferenceRoomClosed(sessionId,callId,connected)
                        },
                    )
                )
                // If the call or session changed during launch, the new room is closed instead of
                // installed.
                if(launchConferenceRoomCurrent(callId,sessionId,connected))conferenceRoomHandle=launched else launched.close()
            }
            val ready=withTimeoutOrNull(CONFERENCE_ROOM_CONNECT_TIMEOUT_MILLIS){
                connected.await()
            }==true
            // On timeout this launch's room is closed; closeConferenceConnection does nothing if
            // another launch already replaced it.
            if(!ready)closeConferenceConnection(connected)
            return ready&&synchronized(conferenceMediaLock){
                launchConferenceRoomCurrent(callId,sessionId,connected)&&!conferenceRoomFailed
            }
        }catch(failure:Throwable){
            // Any exception, cancellation included, closes this launch's room before being
            // rethrown.
            closeConferenceConnection(connected)
            throw failure
        }
    }


    // Applies a room state event. A disconnected state marks the room failed and completes pending
    // connection and media waits with false; a connected state completes the connection wait. A
    // media wait completes with true only when a connected state reports exactly the expected
    // pair, so expected microphone on and camera off is not met by a state with the camera on.
    // Once media is active, the room's device flags become the local ones and a disconnect fails
    // the call.
    private fun handleConferenceRoomState(
        sessionId:String,
        event:PalNativeRoomState,
    ){
        if(conferenceRoomSessionId!=sessionId)return
        if(callState?.conferenceSessionId!=sessionId)return
        diagnostics.event(
            "conference_state",
            "value" to event.connection,
            "microphone" to event.microphone,
            "camera" to event.camera,
        )
        if(event.connection=="disconnected"){
            conferenceRoomFailed=true
            conferenceRoomConnection?.complete(false)
            conferenceMediaReady?.complete(false)
        }
        if(event.connection=="connected")conferenceRoomConnection?.complete(true)
        val(expectedMedia,mediaReady)=synchronized(conferenceMediaLock){
            conferenceExpectedMedia to conferenceMediaReady
        }
        if(
            expectedMedia!=null&&
            event.connection=="connected"&&
            event.microphone==expectedMedia.first&&
            event.camera==expectedMedia.second&&
            mediaReady!=null
        ){
            mediaReady.complete(true)
        }
        if(!conferenceActive)return
        microphoneEnabled=event.microphone
        cameraEnabled=event.camera
        if(event.connection=="disconnected"){
            fail(callState?.callId?:return,"Связь с групповой комнатой потеряна")
        }else notifyChanged()
    }


    // Inserts or updates a participant and refreshes, for the safety layer, the set of
    // participants with their microphone on. A participant seen for the first time while media is
    // active also triggers rebinding under the room's current interval.
    private fun handleConferenceParticipant(sessionId: String, value: PalNativeRoomParticipant) {
        if (conferenceRoomSessionId != sessionId) return
        val state = callState
        if (state?.conferenceSessionId != sessionId) return
        val added = !conferenceParticipants.containsKey(value.id)
        conferenceParticipants[value.id] = DesktopConferenceParticipant(
            id = value.id,
            displayName = value.displayName,
            microphone = value.microphone,
            camera = value.camera,
            speaking = value.speaking
        )
        callSafety.expectedRemoteParticipants(
            conferenceParticipants.values
                .filter { participant -> participant.microphone }
                .map { participant -> participant.id }
                .toSet()
        )
        // A participant arriving while media is active is bound under the
        // open interval of this room.
        if (added && conferenceActive) {
            callSafety.interval()?.let { interval ->
                if (interval.roomId == sessionId) scheduleProtectionBinding(interval)
            }
        }
        notifyChanged()
    }


    private fun removeConferenceParticipant(sessionId: String, participantId: String) {
        if (conferenceRoomSessionId != sessionId) return
        conferenceParticipants.remove(participantId)
        // callSafety is told only if it already exists, so removing a participant never creates
        // it.
        if (callSafetyDelegate.isInitialized()) callSafety.removeRemoteParticipant(participantId)
        conferenceVideoFrames.remove(participantId)
        conferenceAudioDevice?.removeParticipant(participantId)
        conferenceMediaSinks.forEach { sink -> sink.onConferenceParticipantRemoved(participantId) }
        notifyChanged()
    }


    private fun handleConferenceAudio(sessionId: String, frame: PalNativeRoomAudioFrame) {
        // Room audio is ignored until commit. Each frame goes to the safety layer tagged with its
        // participant, track and room media id, and then to the playout device.
        if (conferenceRoomSessionId != sessionId || !conferenceActive) return
        callSafety.accept(
            direction = DesktopCallAudioDirection.REMOTE,
            data = frame.pcm16,
            bitsPerSample = 16,
            sampleRate = frame.sampleRate,
            channels = frame.channels,
            frames = frame.frames,
            speaker = frame.participantId,
            mediaId = "room:$sessionId",
            trackId = frame.trackId,
            expectedCallId = callState?.callId
        )
        conferenceAudioDevice?.accept(frame)
    }


    // Stores the newest frame and hands it to sinks on the Swing thread. The queued delivery
    // checks that this frame is still the latest for its participant, so frames superseded before
    // the Swing thread gets to them are skipped.
    private fun handleConferenceVideo(sessionId: String, frame: PalNativeRoomVideoFrame) {
        if (conferenceRoomSessionId != sessionId) return
        val value = DesktopConferenceVideoFrame(
            participantId = frame.participantId,
            participantName = frame.participantName,
            image = frame.image,
            rotation = frame.rotation
        )
        val added = conferenceVideoFrames.put(frame.participantId, value) == null
        val notifyVideo = Runnable {
            if (conferenceRoomSessionId == sessionId &&
                conferenceVideoFrames[frame.participantId] === value
            ) {
                conferenceMediaSinks.forEach { sink -> sink.onConferenceVideoFrame(value) }
            }
        }
        if (SwingUtilities.isEventDispatchThread()) notifyVideo.run()
        else SwingUtilities.invokeLater(notifyVideo)
        // Only a participant's first frame changes the room state.
        if (added) notifyChanged()
    }


    // Asks the room to set microphone and camera and waits up to 18 s for a state confirming
    // exactly those values. The expected pair is registered before setMedia, so a quick
    // confirmation cannot be missed. Returns false at once if the room is not current for the
    // session, has failed, or setMedia returns false.
    suspend fun activateConferenceMedia(
        sessionId: String,
        microphone: Boolean,
        camera: Boolean,
        room: PalNativeRoomHandle? = conferenceRoomHandle
    ): Boolean {
        room ?: return false
        val ready = CompletableDeferred<Boolean>()
        synchronized(conferenceMediaLock) {
            if (conferenceRoomSessionId != sessionId ||
                conferenceRoomHandle !== room || conferenceRoomFailed
            ) return false
            conferenceExpectedMedia = microphone to camera
            // Only one activation waits at a time; an earlier waiter is cancelled.
            conferenceMediaReady?.cancel()
            conferenceMediaReady = ready
        }
        return try {
            room.setMedia(
                microphone = microphone,
                camera = camera,
                backgroundAudio = microphone && backgroundSoundEnabled
            ) && withTimeoutOrNull(CONFERENCE_MEDIA_TIMEOUT_MILLIS) {
                ready.await()
            } == true
        } finally {
            // The expectation is cleared afterwards only if no newer activation replaced it.
            synchronized(conferenceMediaLock) {
                if (conferenceMediaReady === ready) {
                    conferenceMediaReady = null
                    conferenceExpectedMedia = null
                }
            }
        }
    }


    // Closes the room only while the given deferred still marks the current launch.
    internal fun closeConferenceConnection(expected: CompletableDeferred<Boolean>) {
        synchronized(conferenceMediaLock) {
            if (conferenceRoomConnection === expected) closeConferenceRoom()
        }
    }


    // Tears down the current room and its waiters and clears the participant and frame maps; a
    // session id limits the close to that session. The room handle closes inline, while the
    // conference audio device and video publisher are released on a virtual thread so the caller,
    // often holding the lock, does not block on them.
    private fun closeConferenceRoom(expectedSessionId: String? = null) {
        synchronized(conferenceMediaLock) {
            if (expectedSessionId != null && conferenceRoomSessionId != expectedSessionId) return
            conferenceRoomSessionId = null
            conferenceActive = false
            conferenceRoomConnection?.cancel()
            conferenceRoomConnection = null
            conferenceRoomFailed = false
            synchronized(conferenceMediaLock) {
                conferenceMediaReady?.cancel()
                conferenceMediaReady = null
                conferenceExpectedMedia = null
            }
            val retiring = conferenceRoomHandle
            conferenceRoomHandle = null
            retiring?.close()
            val retiringAudio = conferenceAudioDevice
            conferenceAudioDevice = null
            val retiringPublisher = conferenceVideoPublisher
            conferenceVideoPublisher = null
            // Retiring the audio device and video publisher runs on a virtual
            // thread so the caller is not blocked.
            val retiringVideo = localVideoTrack
            if (retiringAudio != null || retiringPublisher != null) {
                Thread.ofVirtual().name("DrabeNor-group-retire").start {
                    runBlocking {
                        retireConferenceResources(this@DesktopCallManager, retiringVideo, retiringPublisher, retiringAudio)
                    }
                }
            }
            conferenceParticipants.clear()
            conferenceVideoFrames.clear()
            val clearVideo = Runnable {
                if (conferenceVideoFrames.isEmpty()) {
                    conferenceMediaSinks.forEach { sink -> sink.onConferenceCleared() }
                }
            }
            // Sinks are told to clear on the Swing thread, but only if no new frame has arrived in
            // the meantime.
            if (SwingUtilities.isEventDispatchThread()) clearVideo.run()
            else SwingUtilities.invokeLater(clearVideo)
        }
    }


    // Ends the hosted conference in the background; failures are ignored.
    private fun endHostedConferenceAsync(sessionId: String?) {
        val revision = hostedConferenceRevision ?: return
        val hostedSessionId = sessionId ?: return
        // Cleared before launching, so a second hangUp or close cannot end the session twice.
        hostedConferenceRevision = null
        scope.launch { runCatching { endConference(hostedSessionId, revision, "call-end:${UUID.randomUUID()}") } }
    }


    // Builds the error for an undelivered signal, inserting the action words into the text;
    // DELIVERED maps to an empty string, and the shown caller uses it only for other results.
    internal fun signalFailureMessage(delivery: DesktopSignalDelivery, action: String) = when (delivery) { DesktopSignalDelivery.RECIPIENT_UNAVAILABLE -> "Собеседник недоступен для $action"; DesktopSignalDelivery.CONNECTION_UNAVAILABLE -> "Нет связи с сервером для $action"; DesktopSignalDelivery.ACK_TIMEOUT -> "Сервер не подтвердил $action"; DesktopSignalDelivery.CALL_ENDED -> "Звонок уже завершён"; DesktopSignalDelivery.DELIVERED -> "" }


    // A Not Found failure, in any letter case, is shown as group calls being temporarily
    // unavailable; otherwise the failure's own message or a generic one.
    internal fun groupCallTransitionErrorMessage(failure: Throwable) = if (failure.message.equals("Not Found", ignoreCase = true)) "Групповые звонки временно недоступны. Повторите позже" else failure.message ?: "Не удалось перейти в групповой звонок"


    // Creates the conference audio device, and local video if requested, before media is
    // activated, checking at each step that the room is still the one passed in. The audio device
    // starts with microphone and speaker off and is installed only after a final check, being
    // closed on any failure. Returns whether the camera is really available: a camera failure is
    // downgraded to audio only with an error, while cancellation still propagates.
    internal suspend fun prepareConferenceCapture(callId: String, microphone: Boolean, requestedCamera: Boolean, expectedRoom: PalNativeRoomHandle): Boolean {
        val execution = currentCoroutineContext()

        // Aborts when the coroutine is cancelled or the conference room has changed meanwhile.
        fun ensureCurrent() {
            execution.ensureActive()
            if (conferenceRoomHandle !== expectedRoom) {
                throw CancellationException("Conference capture for $callId is no longer current")
            }
        }

        return resourceMutex.withLock {
            ensureCurrent()
            val room = requireNotNull(conferenceRoomHandle)
            val sessionId = requireNotNull(conferenceRoomSessionId)
            // peerCallId ties the capture resources to this call, so releasePeerResources for it
            // also releases them.
            peerCallId = callId
            // Microphone PCM from the device goes through pushConferenceMicrophone, which drops it
            // unless this call and room are current and media is active.
            val audio = createConferenceAudio { data, bitsPerSample, sampleRate, channels, frames -> pushConferenceMicrophone(callId, room, sessionId, data, bitsPerSample, sampleRate, channels, frames) }.also {
                try {
                    ensureCurrent()
                    it.start(microphone = false, speaker = false)
                    synchronized(conferenceMediaLock) {
                        ensureCurrent()
                        conferenceAudioDevice = it
                    }
                } catch (error: Throwable) {
                    it.close()
                    throw error
                }
            }
            diagnostics.event("conference_devices_ready", "microphone" to microphone)
            // Without a direct leg nothing has loaded the background sound yet, so it is loaded
            // here from the stored choice.
            if (peerConnection == null) {
                backgroundSoundEnabled = localEffects.soundEnabled && localEffects.sound?.let { effect ->
                    runCatching { backgroundAudioStreamer.load(effect.file, enableAfterLoad = true) }.getOrDefault(false)
                } ?: false
            }
            ensureCurrent()
            val enabled = requestedCamera && run {
                // A factory is created on demand when there was no direct call, and
                // createLocalVideo gets no peer, so the track is only published to the room.
                runCatching { ensureCurrent(); if (localVideoTrack == null) createLocalVideo(peerFactory ?: PeerConnectionFactory().also { peerFactory = it }, null); ensureCurrent(); attachConferenceVideoPublisher(callId, room) }
                    .onFailure {
                        if (it is CancellationException) throw it
                        ensureCurrent()
                        this@DesktopCallManager.cameraEnabled = false
                        setError("Камера Windows недоступна; групповой звонок продолжен со звуком")
                    }.isSuccess
            }
            enabled
        }
    }


    // Final step of entering a room. Under the lock every direct-call media object is detached;
    // they are released outside the lock; then background sound, safety media and device flags
    // switch to the room and the call becomes CONNECTED, keeping an existing connected time. If
    // the call or room changed first, it throws before anything is detached.
    suspend fun commitConferenceCapture(
        callId: String,
        sessionId: String,
        microphone: Boolean,
        camera: Boolean,
        room: PalNativeRoomHandle
    ): Unit = resourceMutex.withLock {
        val execution = currentCoroutineContext()

        // Fails when the coroutine was cancelled or the conference is no longer the current one.
        fun ensureCurrent() {
            execution.ensureActive()
            check(callState?.callId == callId && conferenceRoomHandle === room) {
                "Conference $sessionId is no longer current"
            }
        }

        // The lock only swaps references; the returned closure performs the slow native release
        // after the lock is left.
        val abort: () -> Unit = synchronized(conferenceMediaLock) {
            ensureCurrent()
            val oldPeer = peerConnection.also { peerConnection = null }
            val oldAudio = localAudioTrack.also { localAudioTrack = null }
            val oldBackgroundAudio = backgroundAudioTrack.also { backgroundAudioTrack = null }
            val oldBackgroundSource = backgroundAudioSource.also { backgroundAudioSource = null }
            val oldDirectSafetyAudio = directSafetyAudio.also { directSafetyAudio = null }
            directPlayoutTracks.clear()
            val oldRemote = remoteVideoTrack.also { remoteVideoTrack = null }
            val oldModule = audioModule.also { audioModule = null }
            audioSource = null
            remoteDescriptionSet = false
            // Queued candidates for the detached connection no longer apply.
            synchronized(pendingIce) { pendingIce.clear() }
            return@synchronized {
                releaseDirectMediaForConference(
                    oldDirectSafetyAudio,
                    oldAudio,
                    oldBackgroundAudio,
                    oldRemote,
                    oldPeer,
                    oldBackgroundSource,
                    oldModule
                )
            }
        }
        // Release the direct-call resources outside the media lock.
        abort()

        // Checked again because the release ran without the lock.
        synchronized(conferenceMediaLock) {
            ensureCurrent()
            // Background sound PCM now goes to the room, guarded by the same call and room checks.
            backgroundAudioStreamer.observe { pcm, bits, rate, channels, frames ->
                if (callState?.callId == callId && conferenceRoomHandle === room) {
                    pushConferenceBackground(callId, room, pcm, bits, rate, channels, frames)
                }
            }
            callSafety.changeMedia(callId, "room:$sessionId")
            microphoneEnabled = microphone
            cameraEnabled = camera
            conferenceActive = true
            conferenceAudioDevice?.setMicrophoneEnabled(microphone)
            conferenceAudioDevice?.setSpeakerEnabled(speakerEnabled)
            callState = callState?.copy(
                phase = DesktopCallPhase.CONNECTED,
                connectedAtMillis = callState?.connectedAtMillis ?: System.currentTimeMillis()
            )
            diagnostics.event(
                "conference_committed",
                "camera" to camera,
                "microphone" to microphone
            )
        }
    }


    /**
     * Starts local video capture for the active conference [callId] and publishes it to the room.
     * Returns false when no conference is active for [callId].
     */
    suspend fun ensureConferenceVideoCapture(callId: String): Boolean =
        resourceMutex.withLock {
            if (callState?.callId != callId || !conferenceActive) return@withLock false
            val room = conferenceRoomHandle ?: return@withLock false
            // An existing local track already counts as success.
            if (localVideoTrack != null) return@withLock true
            val factory = peerFactory ?: PeerConnectionFactory().also {
                peerFactory = it
                peerCallId = callId
            }
            createLocalVideo(factory, null)
            attachConferenceVideoPublisher(callId, room)
            true
        }


    // Publishes each frame of the local track to the room while this call, room and track are all
    // still current; every frame is released whether pushed or not. Does nothing when there is no
    // local track.
    private fun attachConferenceVideoPublisher(callId: String, room: PalNativeRoomHandle) {
        val source = localVideoTrack ?: return
        val publisher = VideoTrackSink { frame ->
            try {
                if (callState?.callId == callId && conferenceRoomHandle === room && localVideoTrack === source) {
                    room.pushVideo(frame)
                }
            } finally {
                frame.release()
            }
        }
        conferenceVideoPublisher = publisher
        source.addSink(publisher)
    }


    // Builds the direct-call WebRTC stack for callId: ICE servers, audio device module, factory, a
    // relay-only peer connection, the safety audio tap, microphone and background-sound tracks,
    // and camera or receive-only video. Resources of another call are released first, and an
    // existing connection for this call ends the function early. callState is re-checked after
    // each suspension, and a failure disposes what was created and rethrows.
    private suspend fun preparePeer(video: Boolean, callId: String): Unit = resourceMutex.withLock {
        if (callState?.callId != callId) return
        if (peerCallId != null && peerCallId != callId) {
            releasePeerResourcesLocked()
        }
        if (callState?.callId != callId) return
        if (peerConnection != null) {
            // A connection still held for another call at this point is reported as an error.
            if (peerCallId != callId) error("\u0414\u0440\u0443\u0433\u043e\u0435 \u043c\u0435\u0434\u0438\u0430\u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0435\u0449\u0451 \u043d\u0435 \u043e\u0441\u0432\u043e\u0431\u043e\u0436\u0434\u0435\u043d\u043e")
            return
        }
        val shouldContinue = { callState?.callId == callId }
        // ICE server loading stops early if the call changes, and each retry is logged as a
        // diagnostic event.
        val iceServers = prepareDesktopCallIce(
            shouldContinue,
            loadIceServers,
            { attempt, _, status ->
                diagnostics.event("turn_retry", "attempt" to attempt, "status" to status)
            },
        )
        // An empty server list is fatal, because the relay-only policy set below cannot connect
        // without a relay server.
        check(iceServers.isNotEmpty()) { "TURN-\u043c\u0430\u0440\u0448\u0440\u0443\u0442 \u041f\u0430\u043b\u041a\u043e\u043d\u0442 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d" }
        diagnostics.event("ice_credentials_ready", "serverCount" to iceServers.size)
        if (callState?.callId != callId) return

        var createdModule: AudioDeviceModule? = null
        var createdFactory: PeerConnectionFactory? = null
        var createdConnection: RTCPeerConnection? = null
        try {
            val module = AudioDeviceModule().apply {
                // Each local capture buffer from the audio device goes to the safety layer when
                // devicePcm16SampleBits accepts its format; buffers it rejects with null are
                // skipped.
                setAudioSink { samples, frames, bytesPerSample, channels, sampleRate, _, _ ->
                    devicePcm16SampleBits(bytesPerSample, channels)?.let { sampleBits ->
                        callSafety.accept(
                            DesktopCallAudioDirection.LOCAL,
                            samples!!,
                            sampleBits,
                            sampleRate,
                            channels,
                            frames,
                            expectedCallId = callId,
                        )
                    }
                }
            }
            createdModule = module
            val factory = PeerConnectionFactory(module)
            createdFactory = factory
            val configuration = RTCConfiguration().apply {
                this.iceServers = iceServers.map { nativeIceServer(it) }.toMutableList()
                // Media goes through TURN relays only.
                iceTransportPolicy = RTCIceTransportPolicy.RELAY
                bundlePolicy = RTCBundlePolicy.MAX_BUNDLE
                rtcpMuxPolicy = RTCRtcpMuxPolicy.REQUIRE
                portAllocatorConfig = PortAllocatorConfig().setEnableAnyAddressPorts(true)
            }
            // The observer gets a supplier rather than the connection, because the connection does
            // not exist yet when the observer is built.
            val connection = factory.createPeerConnection(
                configuration,
                peerObserver(callId) { createdConnection },
            ) ?: error("WebRTC \u043d\u0435 \u0441\u043e\u0437\u0434\u0430\u043b \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435")
            createdConnection = connection
            if (callState?.callId != callId) error("\u0417\u0432\u043e\u043d\u043e\u043a \u0443\u0436\u0435 \u0437\u0430\u0432\u0435\u0440\u0448\u0451\u043d")
            callSafety.changeMedia(callId, "direct")

            // The objects are published to the fields only after creation has succeeded.
            audioModule = module
            peerFactory = factory
            peerConnection = connection
            peerCallId = callId
            // Captures the interval opened by changeMedia; the safety audio tap stays active only
            // while this connection, call and interval remain current.
            val safetyInterval = requireNotNull(callSafety.interval())
            val ownerConnection = connection
            directSafetyAudio?.close()
            directSafetyAudio = DesktopDirectSafetyAudio(
                scope,
                {
                    peerConnection === ownerConnection &&
                        callState?.callId == callId &&
                        callSafety.interval() === safetyInterval
                },
                { payload: ByteArray ->
                    acceptRemotePcm(callId, safetyInterval, payload)
                },
                {
                    callSafety.incomingAudioGap(safetyInterval)
                },
            )
            diagnostics.event("peer_created")
            // A new connection starts with no remote description, no queued candidates and no
            // restart in flight.
            remoteDescriptionSet = false
            recoveryInFlight.set(false)
            synchronized(pendingIce) { pendingIce.clear() }

            val audioOptions = AudioOptions().apply {
                echoCancellation = true
                autoGainControl = true
                noiseSuppression = true
                highpassFilter = true
            }
            val source = factory.createAudioSource(audioOptions)
            audioSource = source
            val track = factory.createAudioTrack(LOCAL_AUDIO_TRACK_ID, source)
            track.setEnabled(microphoneEnabled)
            connection.addTrack(track, listOf(MEDIA_STREAM_ID))
            localAudioTrack = track
            // A second audio track carries background sound fed by the streamer; it is enabled
            // only when both the microphone and the sound are on.
            val effectSource = CustomAudioSource()
            val effectTrack = factory.createAudioTrack(BACKGROUND_AUDIO_TRACK_ID, effectSource)
            backgroundAudioSource = effectSource
            backgroundAudioTrack = effectTrack
            backgroundAudioStreamer.bind(effectSource)
            backgroundSoundEnabled = localEffects.soundEnabled &&
                localEffects.sound?.let { selectedSound ->
                    runCatching {
                        backgroundAudioStreamer.load(selectedSound.file, true)
                    }.getOrDefault(false)
                } == true
            // A stored sound that fails to load is switched off in the store, so the UI does not
            // show it as enabled.
            if (!backgroundSoundEnabled && localEffects.soundEnabled) {
                effectsStore.setSoundEnabled(false)
                localEffects = effectsStore.state()
            }
            effectTrack.setEnabled(microphoneEnabled && backgroundSoundEnabled)
            connection.addTrack(effectTrack, listOf(MEDIA_STREAM_ID))
            diagnostics.event("local_audio_ready")
            runCatching { module.setMicrophoneMute(!microphoneEnabled) }
            applyDirectPlayout()
            // A failing camera does not fail the call: a receive-only video transceiver is added
            // so remote video still works.
            if (video) {
                runCatching { createLocalVideo(factory, connection) }
                    .onSuccess { diagnostics.event("local_video_ready", "mode" to "camera") }
                    .onFailure {
                        cameraEnabled = false
                        ensureReceiveOnlyVideo(factory, connection)
                        diagnostics.event("local_video_ready", "mode" to "receive_only")
                    }
            }
            notifyChanged()
        } catch (failure: Throwable) {
            // Each created object is released separately, so one failing disposal does not skip
            // the others.
            runCatching { createdConnection?.close() }
            runCatching { createdFactory?.dispose() }
            runCatching { createdModule?.dispose() }
            if (peerCallId == callId) {
                clearPeerReferences()
            }
            throw failure
        }
    }


    // Opens the preferred camera (the one in use before, else the first found), routes its raw
    // track through the virtual background processor into a custom source, and creates the
    // published track from that source. With a receive-only transceiver the new track replaces its
    // sender and the transceiver becomes send-receive; otherwise the track is added to the peer
    // when there is one. Fields are set only at the end, and any failure stops and disposes
    // everything created.
    private fun createLocalVideo(factory: PeerConnectionFactory, peer: RTCPeerConnection?) {
        val devices = MediaDevices.getVideoCaptureDevices()
        availableCameraCount = devices.size
        val device = devices.firstOrNull { it.descriptor == currentVideoDeviceDescriptor } ?: devices.firstOrNull()
            ?: error("Камера Windows не найдена")
        val capabilities = MediaDevices.getVideoCaptureCapabilities(device)
        val capability = selectVideoCapability(capabilities)
        val source = VideoDeviceSource()
        var rawTrack: VideoTrack? = null
        var processedSource: CustomVideoSource? = null
        var processor: DesktopVirtualBackgroundProcessor? = null
        var track: VideoTrack? = null
        try {
            source.setVideoCaptureDevice(device)
            source.setVideoCaptureCapability(capability)
            source.start()
            rawTrack = factory.createVideoTrack(CAMERA_VIDEO_TRACK_ID, source)
            val customSource = CustomVideoSource()
            processedSource = customSource
            val createdProcessor = DesktopVirtualBackgroundProcessor(customSource, ::onVirtualBackgroundFailed)
            processor = createdProcessor
            createdProcessor.setVideoStyle(localEffects.videoStyle)
            val selectedBackground = localEffects.background
            // The stored background counts as enabled only if it loads into the new processor;
            // otherwise the store is corrected.
            virtualBackgroundEnabled = localEffects.backgroundEnabled &&
                selectedBackground?.let { asset ->
                    runCatching { createdProcessor.load(asset.file, true) }.getOrDefault(false)
                } == true
            if (!virtualBackgroundEnabled && localEffects.backgroundEnabled) {
                effectsStore.setBackgroundEnabled(false)
                localEffects = effectsStore.state()
            }
            rawTrack.addSink(createdProcessor)
            track = factory.createVideoTrack(LOCAL_VIDEO_TRACK_ID, customSource)
            // The new track starts in the current camera state, so a camera turned off earlier
            // stays off.
            track.setEnabled(cameraEnabled)

            val transceiver = videoTransceiver
            if (transceiver != null) {
                transceiver.sender.replaceTrack(track)
                transceiver.direction = RTCRtpTransceiverDirection.SEND_RECV
                receiveOnlyVideoTrack?.dispose()
                receiveOnlyVideoSource?.dispose()
                receiveOnlyVideoTrack = null
                receiveOnlyVideoSource = null
            } else {
                peer?.addTrack(track, listOf(MEDIA_STREAM_ID))
            }

            videoSource = source
            cameraVideoTrack = rawTrack
            processedVideoSource = customSource
            virtualBackgroundProcessor = createdProcessor
            currentVideoDeviceDescriptor = device.descriptor
            localVideoTrack = track
            // Sinks registered earlier are attached to the new track.
            localVideoSinks.forEach { sink -> runCatching { track.addSink(sink) } }
        } catch (error: Throwable) {
            runCatching { source.stop() }
            processor?.let { activeProcessor ->
                runCatching { rawTrack?.removeSink(activeProcessor) }
            }
            runCatching { processor?.close() }
            runCatching { rawTrack?.dispose() }
            runCatching { track?.dispose() }
            runCatching { processedSource?.dispose() }
            runCatching { source.dispose() }
            throw error
        }
    }


    // Adds a disabled placeholder track so the connection can still receive remote video.
    private fun ensureReceiveOnlyVideo(factory: PeerConnectionFactory, peer: RTCPeerConnection) {
        // Does nothing when a camera track or placeholder already exists.
        if (localVideoTrack != null || receiveOnlyVideoTrack != null) return
        val placeholderSource = CustomVideoSource()
        var placeholderTrack: VideoTrack? = null
        try {
            placeholderTrack = factory.createVideoTrack(RECEIVE_ONLY_VIDEO_TRACK_ID, placeholderSource)
            placeholderTrack.setEnabled(false)
            val transceiver = peer.addTransceiver(placeholderTrack, RTCRtpTransceiverInit().apply {
                direction = RTCRtpTransceiverDirection.RECV_ONLY
                streamIds = listOf(MEDIA_STREAM_ID)
            })
            videoTransceiver = transceiver
            receiveOnlyVideoSource = placeholderSource
            receiveOnlyVideoTrack = placeholderTrack
        } catch (error: Throwable) {
            runCatching { placeholderTrack?.dispose() }
            runCatching { placeholderSource.dispose() }
            throw error
        }
    }


    // Prefers about 960x540 at 24 fps and penalises anything larger than 1280x720.
    private fun selectVideoCapability(values: List<VideoCaptureCapability>): VideoCaptureCapability {
        // No capabilities at all gives 640x480 at 24 fps.
        if (values.isEmpty()) return VideoCaptureCapability(640, 480, 24)
        // Score is pixel distance plus 80,000 per fps away from 24 plus 5,000,000 above 1280x720.
        // For example 1280x720 at 30 fps scores 403,200 + 480,000 = 883,200, while 640x480 at 30
        // fps scores 211,200 + 480,000 = 691,200, so the smaller mode wins; if no entry has
        // positive sizes and rate, the first entry is used.
        return values.filter { capability -> capability.width > 0 && capability.height > 0 && capability.frameRate > 0 }
            .minByOrNull { capability ->
                val pixelDistance = kotlin.math.abs(capability.width.toLong() * capability.height - 960L * 540L)
                val frameRatePenalty = kotlin.math.abs(capability.frameRate - 24) * 80_000L
                val largePenalty = if (capability.width <= 1280 && capability.height <= 720) 0L else 5_000_000L
                pixelDistance + frameRatePenalty + largePenalty
            } ?: values.first()
    }


    // Creates, sets and sends a local offer under negotiationMutex, returning true only when the
    // offer was delivered. It proceeds only from STABLE signaling, after an ICE restart has rolled
    // back any pending local offer. Delivery failure ends the call when fatalOnFailure is set, and
    // otherwise only shows an error.
    private suspend fun requestOffer(
        callId: String,
        fatalOnFailure: Boolean = true,
        iceRestart: Boolean = false,
    ): Boolean = negotiationMutex.withLock {
        val connection = currentPeer(callId) ?: return false
        // A pending local offer has to be rolled back before an ICE restart can be offered.
        if (iceRestart && connection.signalingState == RTCSignalingState.HAVE_LOCAL_OFFER) {
            setDescription { observer ->
                connection.setLocalDescription(RTCSessionDescription(RTCSdpType.ROLLBACK, ""), observer)
            }
        }
        if (connection.signalingState != RTCSignalingState.STABLE) {
            return false
        }
        if (iceRestart) {
            // A failing restartIce is ignored; the offer still carries the iceRestart option.
            runCatching { connection.restartIce() }
        }
        val options = RTCOfferOptions().apply {
            this.iceRestart = iceRestart
        }
        val offer = createDescription { observer -> connection.createOffer(options, observer) }
        diagnostics.event("local_sdp_created", "type" to "offer", "iceRestart" to iceRestart)
        // The call may have changed while the offer was being created.
        if (callState?.callId != callId) {
            return false
        }
        setDescription { observer -> connection.setLocalDescription(offer, observer) }
        diagnostics.event("local_sdp_set", "type" to "offer", "iceRestart" to iceRestart)
        val delivery = signalWithRetry("call.offer", callId) {
            put("sdp", offer.sdp)
        }
        traceSignalDelivery("call.offer", delivery)
        when (delivery) {
            DesktopSignalDelivery.CALL_ENDED -> false
            DesktopSignalDelivery.DELIVERED -> true
            else -> {
                if (fatalOnFailure) {
                    fail(callId, "Не удалось передать параметры защищённого звонка")
                } else {
                    setError(
                        if (iceRestart) {
                            "Не удалось повторить настройку медиаканала; продолжаю восстановление звонка"
                        } else {
                            "Не удалось включить видео: сервер не подтвердил изменение звонка"
                        }
                    )
                }
                false
            }
        }
    }


    // Applies a peer offer and answers it; blank SDP or no current peer is ignored. On an offer
    // collision the caller keeps its own offer and drops the incoming one while the callee rolls
    // back, so both sides settle on the caller's offer. Queued candidates are flushed once the
    // remote description is set, before the answer is created.
    private suspend fun setRemoteOffer(
        callId: String,
        sdp: String,
    ) {
        negotiationMutex.withLock {
            sdp.takeIf(String::isNotBlank) ?: return
            val connection = currentPeer(callId) ?: return
            // On an offer collision only the incoming side rolls back its own offer.
            if (connection.signalingState == RTCSignalingState.HAVE_LOCAL_OFFER) {
                if (callState?.incoming != true) return
                setDescription { observer ->
                    connection.setLocalDescription(RTCSessionDescription(RTCSdpType.ROLLBACK, ""), observer)
                }
            }
            setDescription { observer ->
                connection.setRemoteDescription(
                    RTCSessionDescription(RTCSdpType.OFFER, sdp),
                    observer,
                )
            }
            diagnostics.event("remote_sdp_set", "type" to "offer", "video" to sdpContainsVideo(sdp))
            remoteDescriptionSet = true
            flushPendingIce(callId)
            // A video section in the offer makes video available in the call state.
            if (sdpContainsVideo(sdp)) {
                callState = callState?.copy(video = true)
                notifyChanged()
            }
            val answer =
                createDescription { observer -> connection.createAnswer(RTCAnswerOptions(), observer) }
            diagnostics.event("local_sdp_created", "type" to "answer")
            // If the call changed while the answer was being created, the answer is not applied.
            if (callState?.callId != callId) return
            setDescription { observer -> connection.setLocalDescription(answer, observer) }
            diagnostics.event("local_sdp_set", "type" to "answer")
            val delivery =
                signalWithRetry(
                    type = "call.answer",
                    expectedCallId = callId,
                ) {
                    put("sdp", answer.sdp)
                }
            traceSignalDelivery("call.answer", delivery)
            when (delivery) {
                DesktopSignalDelivery.CALL_ENDED,
                DesktopSignalDelivery.DELIVERED,
                -> Unit
                else -> fail(callId, "Не удалось передать ответ защищённого звонка")
            }
        }
    }


    // An answer applies only while a local offer is pending; late or repeated answers are ignored.
    private suspend fun setRemoteAnswer(
        callId: String,
        sdp: String,
    ) {
        negotiationMutex.withLock {
            sdp.takeIf(String::isNotBlank) ?: return
            val connection = currentPeer(callId) ?: return
            if (connection.signalingState != RTCSignalingState.HAVE_LOCAL_OFFER) return
            setDescription { observer ->
                connection.setRemoteDescription(
                    RTCSessionDescription(RTCSdpType.ANSWER, sdp),
                    observer,
                )
            }
            diagnostics.event("remote_sdp_set", "type" to "answer", "video" to sdpContainsVideo(sdp))
            remoteDescriptionSet = true
            flushPendingIce(callId)
        }
    }


    // A candidate with no current peer or blank text is ignored; a missing sdpMLineIndex becomes 0
    // and a negative one is raised to 0.
    private fun addRemoteIce(callId: String, event: JSONObject) {
        val current = currentPeer(callId) ?: return
        val candidateText = event.optString("candidate")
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
                if (pendingIce.size < MAX_PENDING_ICE) {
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


    // All queued candidates are taken under the lock and applied outside it; individual failures
    // are only counted for diagnostics.
    private fun flushPendingIce(callId: String) {
        val current = currentPeer(callId) ?: return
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


    // PeerObserver reports connection events for callId back to this manager; owner supplies the
    // connection once it exists.
    private fun peerObserver(callId: String, owner: () -> RTCPeerConnection?) =
        PeerObserver(owner, this, callId)


    // Audio tracks are registered for speaker control and offered to the safety audio tap, which
    // may refuse them. A new video track replaces the previous one, with the sinks and the
    // diagnostics probe moving to it, and marks the call as video; the same video track id again
    // is ignored.
    internal fun attachRemoteTrack(callId: String, track: MediaStreamTrack?) {
        if (currentPeer(callId) == null) {
            return
        }
        when (track) {
            is AudioTrack -> {
                directPlayoutTracks[track.id] = track
                runCatching { track.setEnabled(speakerEnabled) }
                val direct = directSafetyAudio ?: return
                if (!direct.attach(track)) {
                    return
                }
                diagnostics.event("remote_track", "kind" to "audio")
            }
            is VideoTrack -> {
                if (remoteVideoTrack?.id == track.id) return
                remoteVideoSinks.forEach { sink -> runCatching { remoteVideoTrack?.removeSink(sink) } }
                runCatching { remoteVideoTrack?.removeSink(remoteVideoProbe) }
                remoteVideoTrack = track
                runCatching { track.addSink(remoteVideoProbe) }
                remoteVideoSinks.forEach { sink -> runCatching { track.addSink(sink) } }
                diagnostics.event("remote_track", "kind" to "video")
                callState = callState?.copy(video = true)
                notifyChanged()
            }
            else -> {}
        }
    }


    // Called when the connection reports connected. All timers and the restart flag are cleared,
    // the phase becomes CONNECTED while keeping the first connected time across reconnects, and
    // the effect state is sent again.
    internal fun markConnected(callId: String) {
        val current = callState ?: return
        if (current.callId != callId) {
            return
        }
        connectionTimeout?.cancel()
        disconnectTimeout?.cancel()
        connectionRecovery?.cancel()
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


    // Effect state is sent only over a connected direct call; rooms do not carry it.
    private fun signalEffectState() {
        val current = callState ?: return
        if (current.phase != DesktopCallPhase.CONNECTED || conferenceActive || peerConnection == null) return
        signal("call.effects") { putEffectState() }
    }


    // Two timers start when CONNECTING begins: at 10 s an ICE restart is tried once, at 32 s the
    // call fails if still CONNECTING. Re-arming cancels the earlier timers first.
    internal fun armConnectionTimeout(callId: String) {
        connectionTimeout?.cancel()
        connectionRecovery?.cancel()
        connectionRecovery = scope.launch {
            delay(CONNECTION_RECOVERY_MILLIS)
            val current = callState
            if (current != null && current.callId == callId && current.phase == DesktopCallPhase.CONNECTING) {
                diagnostics.event("ice_recovery_requested", "reason" to "initial_timeout")
                requestIceRecovery(callId)
            }
        }
        connectionTimeout = scope.launch {
            delay(CONNECTION_TIMEOUT_MILLIS)
            val current = callState
            if (current != null && current.callId == callId && current.phase == DesktopCallPhase.CONNECTING) {
                diagnostics.event("connection_timeout")
                fail(callId, "Не удалось создать медиаканал. Проверьте сеть и повторите звонок")
            }
        }
    }


    // Every disconnect asks for an ICE restart. The 45 s grace timer starts only if none is
    // running, and on expiry it fails the call only if the connection is still disconnected or
    // failed.
    internal fun armDisconnectTimeout(callId: String) {
        diagnostics.event("ice_recovery_requested", "reason" to "disconnect")
        requestIceRecovery(callId)
        if (disconnectTimeout?.isActive == true) return
        disconnectTimeout?.cancel()
        disconnectTimeout = scope.launch {
            delay(DISCONNECT_GRACE_MILLIS)
            val peer = currentPeer(callId) ?: return@launch
            if (peer.connectionState in setOf(
                    RTCPeerConnectionState.DISCONNECTED,
                    RTCPeerConnectionState.FAILED
                )
            ) {
                fail(callId, "Связь со звонком потеряна")
            }
        }
    }


    // compareAndSet lets only one restart run at a time. An undelivered offer clears the flag so a
    // later event can retry; after a delivered offer it stays set until markConnected clears it.
    internal fun requestIceRecovery(callId: String) {
        if (currentPeer(callId) == null) return
        if (!recoveryInFlight.compareAndSet(false, true)) return
        scope.launch {
            val delivered = runCatching { requestOffer(callId, fatalOnFailure = false, iceRestart = true) }
                .getOrDefault(false)
            diagnostics.event("ice_recovery_result", "offerDelivered" to delivered)
            if (!delivered && callState?.callId == callId) recoveryInFlight.set(false)
        }
    }


    // Returns false for an id seen before. Signals without an id are always processed, and once
    // the set exceeds 512 entries the oldest ids are removed first.
    private fun rememberIncomingSignal(event: JSONObject): Boolean {
        val signalId = event.optString("signalId").trim()
        if (signalId.isBlank()) return true
        synchronized(processedSignalIds) {
            if (!processedSignalIds.add(signalId)) return false
            while (processedSignalIds.size > MAX_PROCESSED_SIGNALS) {
                processedSignalIds.remove(processedSignalIds.first())
            }
        }
        return true
    }


    // Fire-and-forget send stamped with the current call; returns false without a call or when
    // sendSignal fails, and no ack is awaited.
    internal fun signal(type: String, extras: JSONObject.() -> Unit = {}): Boolean {
        val payload = buildSignal(type, extras) ?: return false
        return sendSignal(payload)
    }


    // Доставку подтверждает только ack из pendingAcks; успешный `sendSignal` лишь значит, что signal дошёл до сервера.
    internal suspend fun signalWithRetry(
        type: String,
        expectedCallId: String,
        extras: JSONObject.() -> Unit = {},
    ): DesktopSignalDelivery {
        // CALL_ENDED is returned whenever the call is gone at any check.
        if (expectedCallId.isBlank() || callState?.callId != expectedCallId) return DesktopSignalDelivery.CALL_ENDED
        val signalId = UUID.randomUUID().toString()
        // The same signalId is used for every attempt, so a receiver using rememberIncomingSignal
        // drops repeated copies.
        val signal = buildSignal(type, extras)?.put("signalId", signalId)
            ?: return DesktopSignalDelivery.CALL_ENDED
        var reachedServer = false
        // The number of attempts depends on the signal type through the retry policy.
        repeat(DesktopSignalRetryPolicy.attempts(type)) { attempt ->
            if (callState?.callId != expectedCallId) return DesktopSignalDelivery.CALL_ENDED
            // When disconnected, a reconnect is requested and the link is polled for up to 6 s; a
            // failed wait costs a back-off and the attempt.
            if (!isSignalConnected()) {
                ensureSignalConnection()
                if (withTimeoutOrNull(SIGNAL_CONNECTION_WAIT_MILLIS) {
                    while (isActive && callState?.callId == expectedCallId && !isSignalConnected()) delay(SIGNAL_CONNECTION_POLL_MILLIS)
                    callState?.callId == expectedCallId && isSignalConnected()
                } != true) {
                    delay(SIGNAL_RETRY_DELAY_MILLIS * (attempt + 1)); return@repeat
                }
            }
            val ack = CompletableDeferred<Boolean>()
            // The ack waiter is registered before sending, so a fast ack cannot be missed.
            pendingAcks[signalId] = ack
            val prepared = try {
                // prepareSignal may transform the payload; its failure ends the call with an
                // admission message, while cancellation is rethrown.
                prepareSignal(signal)
            } catch (e: Exception) {
                pendingAcks.remove(signalId, ack)
                ack.cancel()
                if (e is CancellationException) throw e
                val admissionError = DesktopCallAdmissionFailure.from(e)
                fail(expectedCallId, admissionError?.label ?: "Не удалось подтвердить Windows-выпуск для звонка")
                return DesktopSignalDelivery.CALL_ENDED
            }
            if (closed || callState?.callId != expectedCallId) {
                pendingAcks.remove(signalId, ack)
                ack.cancel()
                return DesktopSignalDelivery.CALL_ENDED
            }
            // A true ack means delivered. False means the recipient was unavailable, which the
            // policy may retry for some types; no ack within 2.5 s moves on to the next attempt.
            if (sendSignal(prepared)) {
                reachedServer = true
                val delivered = withTimeoutOrNull(SIGNAL_ACK_TIMEOUT_MILLIS) { ack.await() }
                pendingAcks.remove(signalId, ack)
                when (delivered) {
                    true -> return DesktopSignalDelivery.DELIVERED
                    false -> {
                        if (!DesktopSignalRetryPolicy.shouldRetryRecipientUnavailable(type, attempt)) return DesktopSignalDelivery.RECIPIENT_UNAVAILABLE
                        diagnostics.event("recipient_delivery_retry", "type" to "invite", "attempt" to attempt + 1)
                    }
                    null -> Unit
                }
            } else {
                pendingAcks.remove(signalId, ack)
                ack.cancel()
            }
            // Invites retry every 1 s; other types back off 350, 700, 1050 ms and so on.
            delay(if (type == "call.invite") INVITE_RECIPIENT_RETRY_DELAY_MILLIS else SIGNAL_RETRY_DELAY_MILLIS * (attempt + 1))
        }
        pendingAcks.remove(signalId)?.cancel()
        // ACK_TIMEOUT if any attempt reached the server, otherwise CONNECTION_UNAVAILABLE.
        return if (reachedServer) DesktopSignalDelivery.ACK_TIMEOUT else DesktopSignalDelivery.CONNECTION_UNAVAILABLE
    }


    // Every signal carries the current call and conversation ids; without a call there is nothing
    // to build.
    private fun buildSignal(type: String, extras: JSONObject.() -> Unit): JSONObject? {
        val current = callState ?: return null
        return JSONObject().put("type", type).put("callId", current.callId)
            .put("conversationId", current.conversationId).apply(extras)
    }


    internal fun traceSignalDelivery(type: String, delivery: DesktopSignalDelivery) {
        diagnostics.event("signal_delivery", "type" to type.removePrefix("call."), "result" to delivery.name.lowercase())
    }


    // Classifies a candidate line by its typ field, with relay over TCP reported separately; a
    // line containing tcp and typ relay gives relay_tcp, one with typ srflx gives srflx.
    internal fun candidateKind(value: String): String = when {
        value.contains(" typ relay", ignoreCase = true) && value.contains(" tcp ", ignoreCase = true) -> "relay_tcp"
        value.contains(" typ relay", ignoreCase = true) -> "relay"
        value.contains(" typ srflx", ignoreCase = true) -> "srflx"
        value.contains(" typ host", ignoreCase = true) -> "host"
        else -> "unknown"
    }


    internal fun handleSafetyFindings(findings: List<DesktopCallSafetyFinding>) {
        // Findings are forwarded only when they belong to the current call, judged by the first
        // finding's call id.
        val callId = findings.firstOrNull()?.callId
        if (callId == callState?.callId) protectionCoordinator.findings(findings)
    }


    // Ends the call with a visible error; call.end is sent only when a direct leg exists. A call
    // that is no longer current is left alone.
    internal fun fail(callId: String, message: String) {
        if (callState?.callId != callId) return
        diagnostics.event("call_failed", "reason" to diagnosticFailureCode(message))
        if (callState?.conferenceSessionId == null || peerConnection != null) signal("call.end")
        error = message
        finishLocal(callId)
    }


    // Maps a user-facing failure message to a diagnostic reason code.
    private fun diagnosticFailureCode(message: String): String = when {
        // Matching is by substrings of the message, first match wins; a message mentioning the
        // media channel maps to connection_timeout.
        message.contains("медиаканал", ignoreCase = true) -> "connection_timeout"
        message.contains("связь со звонком", ignoreCase = true) -> "connection_lost"
        message.contains("защищённ", ignoreCase = true) && message.contains("маршрут", ignoreCase = true) -> "turn_route_unavailable"
        message.contains("микрофон", ignoreCase = true) -> "microphone_unavailable"
        message.contains("камер", ignoreCase = true) -> "camera_unavailable"
        message.contains("параметр", ignoreCase = true) -> "sdp_delivery_failed"
        message.contains("ответ", ignoreCase = true) -> "answer_delivery_failed"
        message.contains("не в сети", ignoreCase = true) -> "recipient_unavailable"
        message.contains("отклонил", ignoreCase = true) -> "remote_rejected"
        message.contains("разговаривает", ignoreCase = true) -> "remote_busy"
        else -> "call_failure"
    }


    // Resets all local call state; peer resources are released asynchronously afterwards.
    internal fun finishLocal(expectedCallId: String? = null) {
        // Runs under the media lock, so room callbacks and migrations cannot observe a half-reset
        // state; a mismatched expectedCallId makes it a no-op.
        synchronized(conferenceMediaLock) {
        val state = callState
        if (expectedCallId != null && state?.callId != expectedCallId) return
        if (state != null) diagnostics.event("phase", "value" to "ended")
        callState = null
        conferenceReplacement = null
        conferenceMigrationJob?.cancel()
        conferenceMigrationJob = null
        conferenceReadySignal?.cancel()
        conferenceReadySignal = null
        conferenceActivateSignal?.cancel()
        conferenceActivateSignal = null
        closeConferenceRoom()
        hostedConferenceRevision = null
        conferenceAcceptRequestId = null
        connectedSignalCallId = null
        participantInvitesEnabled = true
        canManageParticipantInvites = false
        remoteBackgroundEffectEnabled = false
        remoteSoundEffectEnabled = false
        connectionTimeout?.cancel()
        disconnectTimeout?.cancel()
        connectionRecovery?.cancel()
        connectionTimeout = null
        disconnectTimeout = null
        connectionRecovery = null
        recoveryInFlight.set(false)
        // Senders still waiting on acks are cancelled.
        pendingAcks.values.forEach { it.cancel() }
        pendingAcks.clear()
        synchronized(processedSignalIds) { processedSignalIds.clear() }
        callWarnings.stop()
        // Lazy collaborators are stopped only if they were already created.
        if (transferRuntimeDelegate.isInitialized()) transferRuntime.stop()
        selectDirectAudio(null)
        if (protectionCoordinatorDelegate.isInitialized()) protectionCoordinator.close()
        if (callSafetyDelegate.isInitialized()) callSafety.stopCall()
        notifyChanged()
        // Release is keyed by the ended call id, so resources already taken over by a newer call
        // are not touched.
        scope.launch { releasePeerResources(state?.callId) }
        }
    }


    internal suspend fun releasePeerResources(expectedCallId: String? = null) {
        resourceMutex.withLock {
            // A null id releases whatever is held; otherwise only resources belonging to that
            // call.
            if (expectedCallId == null || peerCallId == expectedCallId) releasePeerResourcesLocked()
        }
    }


    // Must run under resourceMutex. Every field is cleared first, so nothing can reach the old
    // objects, then sinks are detached, the connection closed and tracks, sources, factory and
    // audio module disposed, each step tolerating failure.
    private fun releasePeerResourcesLocked(peer: RTCPeerConnection? = peerConnection) {
        val oldConferenceAudio = conferenceAudioDevice
        conferenceAudioDevice = null
        peerConnection = null
        peerCallId = null
        val oldLocalVideo = localVideoTrack
        localVideoTrack = null
        val oldPublisher = conferenceVideoPublisher
        conferenceVideoPublisher = null
        val oldCameraVideo = cameraVideoTrack
        cameraVideoTrack = null
        val oldProcessedVideoSource = processedVideoSource
        processedVideoSource = null
        val oldVideoProcessor = virtualBackgroundProcessor
        virtualBackgroundProcessor = null
        val oldReceiveOnlyVideo = receiveOnlyVideoTrack
        receiveOnlyVideoTrack = null
        val oldReceiveOnlySource = receiveOnlyVideoSource
        receiveOnlyVideoSource = null
        videoTransceiver = null
        val oldRemoteVideo = remoteVideoTrack
        remoteVideoTrack = null
        val oldLocalAudio = localAudioTrack
        localAudioTrack = null
        val oldBackgroundAudio = backgroundAudioTrack
        backgroundAudioTrack = null
        val oldBackgroundAudioSource = backgroundAudioSource
        backgroundAudioSource = null
        val oldDirectSafetyAudio = directSafetyAudio
        directSafetyAudio = null
        directPlayoutTracks.clear()
        val oldVideoSource = videoSource
        videoSource = null
        currentVideoDeviceDescriptor = null
        availableCameraCount = 0
        val oldAudioSource = audioSource
        audioSource = null
        val oldFactory = peerFactory
        peerFactory = null
        val oldAudioModule = audioModule
        audioModule = null
        remoteDescriptionSet = false
        synchronized(pendingIce) {
            pendingIce.clear()
        }

        for (sink in localVideoSinks) {
            runCatching { oldLocalVideo?.removeSink(sink) }
        }
        oldPublisher?.let { publisher ->
            runCatching { oldLocalVideo?.removeSink(publisher) }
        }
        oldVideoProcessor?.let { processor ->
            runCatching { oldCameraVideo?.removeSink(processor) }
        }
        for (sink in remoteVideoSinks) {
            runCatching { oldRemoteVideo?.removeSink(sink) }
        }
        runCatching { oldRemoteVideo?.removeSink(remoteVideoProbe) }
        oldDirectSafetyAudio?.close()

        // Close the connection before disposing the tracks and sources it uses.
        runCatching { peer?.close() }
        runCatching { oldVideoSource?.stop() }
        runCatching { oldVideoProcessor?.close() }
        runCatching { oldCameraVideo?.dispose() }
        runCatching { oldLocalVideo?.dispose() }
        runCatching { oldProcessedVideoSource?.dispose() }
        runCatching { oldReceiveOnlyVideo?.dispose() }
        runCatching { oldReceiveOnlySource?.dispose() }
        runCatching { oldVideoSource?.dispose() }
        // The streamer is unbound before its source is disposed, so it stops writing into it.
        backgroundAudioStreamer.bind(null)
        backgroundAudioStreamer.observe(null)
        runCatching { oldBackgroundAudio?.dispose() }
        runCatching { oldBackgroundAudioSource?.dispose() }
        runCatching { oldLocalAudio?.dispose() }
        runCatching { oldFactory?.dispose() }
        runCatching { oldAudioModule?.dispose() }
        runCatching { oldConferenceAudio?.close() }
        notifyChanged()
    }


    // Drops references without disposing them; preparePeer uses it after its own catch has already
    // disposed what it created.
    private fun clearPeerReferences() {
        peerConnection = null
        peerFactory = null
        audioModule = null
        audioSource = null
        localAudioTrack = null
        directSafetyAudio?.close()
        directSafetyAudio = null
        directPlayoutTracks.clear()
        videoSource = null
        cameraVideoTrack = null
        processedVideoSource = null
        virtualBackgroundProcessor = null
        localVideoTrack = null
        backgroundAudioSource = null
        backgroundAudioTrack = null
        receiveOnlyVideoSource = null
        receiveOnlyVideoTrack = null
        videoTransceiver = null
        remoteVideoTrack = null
        peerCallId = null
        remoteDescriptionSet = false
    }


    // Returns the connection only when it belongs to callId and that call is still current;
    // handlers use it to ignore stale signals.
    fun currentPeer(callId: String): RTCPeerConnection? =
        peerConnection?.takeIf { peerCallId == callId && callState?.callId == callId }


    fun setError(message: String?) {
        error = message
        notifyChanged()
    }


    // onChanged always runs on the Swing event thread: directly when already there, otherwise
    // queued.
    fun notifyChanged() {
        if (SwingUtilities.isEventDispatchThread()) {
            onChanged()
        } else {
            SwingUtilities.invokeLater { onChanged() }
        }
    }


    private fun nativeIceServer(value: PalIceServer): RTCIceServer = RTCIceServer().apply {
        urls = value.urls.toMutableList()
        username = value.username
        // The server's credential becomes the ICE password.
        password = value.credential
    }


    // The observer receives the continuation, so the coroutine resumes when WebRTC calls back with
    // the description.
    private suspend fun createDescription(start: (CreateSessionDescriptionObserver) -> Unit): RTCSessionDescription =
        suspendCancellableCoroutine { continuation -> start(CreateDescriptionObserver(continuation)) }


    private suspend fun setDescription(start: (SetSessionDescriptionObserver) -> Unit) {
        suspendCancellableCoroutine<Unit> { continuation -> start(SessionDescriptionObserver(continuation)) }
    }


    // Chooses the message for a media setup failure: admission failures first, then network
    // timeouts or closed connections, then keywords in the message (TURN, camera, audio or
    // microphone), else a generic one for audio or video calls.
    private fun mediaPreparationMessage(video: Boolean, error: Throwable): String {
        diagnostics.event("media_preparation_failed", "reason" to desktopMediaPreparationFailureCode(error))
        DesktopCallAdmissionFailure.from(error)?.let { return it.label }
        val detail = error.message ?: ""
        return when {
            desktopMediaPreparationFailureCode(error) in setOf("network_timeout", "network_connection_closed") ->
                "Не удалось восстановить соединение с сервером звонков. Повторите вызов"
            detail.contains("TURN", ignoreCase = true) -> "Защищённый маршрут звонка пока недоступен"
            detail.contains("камера", ignoreCase = true) -> "Не удалось включить камеру Windows"
            detail.contains("audio", ignoreCase = true) || detail.contains("микроф", ignoreCase = true) ->
                "Не удалось включить микрофон Windows"
            else -> "Не удалось подготовить " + (if (video) "видеозвонок" else "аудиозвонок")
        }
    }


    private fun onSafetyWarning(strength: Float, text: String?, id: String?) {
        safetyRiskStrength = strength
        safetyWarning = text
        safetyWarningId = id
        notifyChanged()
    }


    private fun onWarningPlayback(playing: Boolean) {
        // While a warning plays locally, the safety layer is told to suppress local audio, if it
        // exists.
        if (callSafetyDelegate.isInitialized()) callSafety.suppressLocal(playing)
    }


    private fun onWarningPersistenceHealth(healthy: Boolean) {
        // Notifies only on an actual change.
        if (warningPersistenceHealthy != healthy) {
            warningPersistenceHealthy = healthy
            notifyChanged()
        }
    }


    private fun onWarningAudio(value: String) {
        diagnostics.event("warning_audio", "value" to value)
    }


    private fun onSafetyStateChanged(value: DesktopCallSafetyState, detail: String?) {
        safetyState = value
        safetyFailureCode = detail
        notifyChanged()
    }


    private fun onRiskObservation(observation: DrabeNorCallRiskController.Observation) {
        callWarnings.observe(observation)
    }


    private fun onSafetyActivated(call: String, digest: String, generation: Long, execution: Long) {
        callWarnings.activate(call, digest, generation, execution)
    }


    private fun onDirectAudioFrame(
        target: DrabeNorCallDirectAudio.Target,
        interval: DrabeNorCallMediaOwnership.Interval,
        pcm: ShortArray,
        at: Long,
        origin: DrabeNorCallAudioOrigin.Range
    ) {
        synchronized(directAudioLock) {
            // Only frames for the target currently holding the capture are forwarded.
            if (directAudio.capture(interval) === target) {
                directAudioFrames.offer(target, interval, pcm, at, origin)
            }
        }
    }


    // Acts only for the current interval: direct audio is deselected and the safety layer is given
    // the reason.
    private fun onProtectionBindingUnavailable(interval: DrabeNorCallMediaOwnership.Interval, reason: String) {
        if (callSafety.interval() === interval) {
            selectDirectAudio(null)
            callSafety.bindingUnavailable(interval, reason)
        }
    }


    // Applies a binding only if it matches the current interval's call and generation and the
    // installed binding's execution generation and executor; other bindings are ignored.
    private fun onProtectionBinding(binding: DrabeNorCallProtectionBinding) {
        val interval = callSafety.interval()
        val peer = callState?.remoteUser?.id
        val installed = callSafety.binding()
        if (interval != null && interval.callId == binding.callId &&
            interval.generation == binding.mediaGeneration &&
            installed != null && installed.executionGeneration == binding.executionGeneration &&
            installed.executor == binding.executor
        ) {
            // Direct audio goes only to the remote peer of a server-executed one-to-one binding.
            selectDirectAudio(
                if (interval.roomId == null &&
                    interval.callId == binding.callId &&
                    interval.generation == binding.mediaGeneration &&
                    binding.executor == "server" && binding.directAudioAllowed &&
                    peer != null && peer != binding.selfSpeakerReference &&
                    binding.speakerAliases.containsKey(peer)
                ) {
                    DrabeNorCallDirectAudio.Target(
                        binding.callId, binding.protectionId,
                        binding.mediaGeneration, binding.executionGeneration, peer
                    )
                } else {
                    null
                }
            )
            transferRuntime.changed()
        }
    }


    private fun putMigrationSessionId(target: JSONObject, sessionId: String) {
        target.put("sessionId", sessionId)
    }


    // Each room callback goes through deliverToConferenceRoom with its launch's connected
    // deferred, so events from a replaced launch are dropped.
    private fun onConferenceRoomState(
        sessionId: String,
        callId: String,
        connected: CompletableDeferred<Boolean>,
        state: PalNativeRoomState
    ) {
        deliverToConferenceRoom(callId, sessionId, connected) { handleConferenceRoomState(sessionId, state) }
    }


    private fun onConferenceRoomParticipant(
        sessionId: String,
        callId: String,
        connected: CompletableDeferred<Boolean>,
        participant: PalNativeRoomParticipant
    ) {
        deliverToConferenceRoom(callId, sessionId, connected) { handleConferenceParticipant(sessionId, participant) }
    }


    private fun onConferenceRoomParticipantRemoved(
        sessionId: String,
        callId: String,
        connected: CompletableDeferred<Boolean>,
        participantId: String
    ) {
        deliverToConferenceRoom(callId, sessionId, connected) { removeConferenceParticipant(sessionId, participantId) }
    }


    private fun onConferenceRoomAudio(
        sessionId: String,
        callId: String,
        connected: CompletableDeferred<Boolean>,
        frame: PalNativeRoomAudioFrame
    ) {
        deliverToConferenceRoom(callId, sessionId, connected) { handleConferenceAudio(sessionId, frame) }
    }


    private fun onConferenceRoomVideo(
        sessionId: String,
        callId: String,
        connected: CompletableDeferred<Boolean>,
        frame: PalNativeRoomVideoFrame
    ) {
        deliverToConferenceRoom(callId, sessionId, connected) { handleConferenceVideo(sessionId, frame) }
    }


    private fun onConferenceRoomError(
        sessionId: String,
        callId: String,
        connected: CompletableDeferred<Boolean>,
        message: String
    ) {
        deliverToConferenceRoom(callId, sessionId, connected) {
            // Before commit an error marks the room failed; after commit the room keeps running
            // and only the error is shown.
            if (!conferenceActive) conferenceRoomFailed = true
            connected.complete(false)
            conferenceMediaReady?.complete(false)
            setError(message)
        }
    }


    private fun onConferenceRoomClosed(
        sessionId: String,
        callId: String,
        connected: CompletableDeferred<Boolean>
    ) {
        deliverToConferenceRoom(callId, sessionId, connected) {
            // A closed room always fails pending waits, and once media is active it also hangs up
            // the call.
            conferenceRoomFailed = true
            connected.complete(false)
            conferenceMediaReady?.complete(false)
            if (conferenceActive) hangUp()
        }
    }


    // A launch is current while the manager is open, the call and session match, and the
    // connection deferred is the one this launch created.
    private fun launchConferenceRoomCurrent(
        callId: String,
        sessionId: String,
        deferred: CompletableDeferred<Boolean>
    ): Boolean = !closed && callState?.callId == callId && callState?.conferenceSessionId == sessionId && conferenceRoomConnection === deferred


    // Idempotent. It signals end and ends a hosted session like hangUp, clears call state and
    // cancels waiters and timers at once, then releases native resources on a virtual thread.
    override fun close() {
        if (closed) return
        closed = true
        callWarnings.close()
        val call = callState
        if (call?.conferenceSessionId == null || peerConnection != null) {
            signal("call.end")
        }
        endHostedConferenceAsync(call?.conferenceSessionId)
        callState = null
        conferenceMigrationJob?.cancel()
        conferenceReadySignal?.cancel()
        conferenceActivateSignal?.cancel()
        closeConferenceRoom()
        pendingAcks.values.forEach { it.cancel() }
        pendingAcks.clear()
        connectionTimeout?.cancel()
        disconnectTimeout?.cancel()
        connectionRecovery?.cancel()
        if (callSafetyDelegate.isInitialized()) callSafety.close()
        diagnostics.event("terminal_requested", "reason" to "manager_closed")
        // Release runs off the caller's thread; sinks are cleared, diagnostics closed and the
        // scope cancelled only after it finishes.
        Thread.ofVirtual().name("DrabeNor-call-close").start {
            try {
                runBlocking { releasePeerResources() }
                // The last diagnostics record; close() below lets the queued writes finish.
                backgroundAudioStreamer.setEnabled(false)
                diagnostics.event("terminated", "reason" to "manager_closed")
            } finally {
                backgroundAudioStreamer.close()
                localVideoSinks.clear()
                remoteVideoSinks.clear()
                conferenceMediaSinks.clear()
                diagnostics.close()
                scope.cancel()
            }
        }
    }


    // Runs the action under the media lock only while the room launch is still current.
    private fun deliverToConferenceRoom(
        callId: String,
        sessionId: String,
        connected: CompletableDeferred<Boolean>,
        action: () -> Unit
    ) {
        synchronized(conferenceMediaLock) {
            if (launchConferenceRoomCurrent(callId, sessionId, connected)) {
                action()
            }
        }
    }


    // Only after commit for this call and room is the buffer passed to the safety layer and then
    // wrapped as little-endian and pushed to the room.
    private fun pushConferenceMicrophone(
        callId: String,
        room: PalNativeRoomHandle,
        sessionId: String,
        data: ByteArray,
        bitsPerSample: Int,
        sampleRate: Int,
        channels: Int,
        frames: Int
    ) {
        if (callState?.callId == callId && conferenceRoomHandle === room && conferenceActive) {
            callSafety.accept(
                DesktopCallAudioDirection.LOCAL, data, bitsPerSample, sampleRate, channels, frames,
                mediaId = "room:$sessionId",
                expectedCallId = callId
            )
            val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            room.pushMicrophone(buffer, bitsPerSample, sampleRate, channels, frames)
        }
    }


    private fun ensureConferenceCaptureCurrent(
        execution: CoroutineContext,
        callId: String,
        expectedRoom: PalNativeRoomHandle?
    ) {
        execution.ensureActive()
        if (!closed && callState?.callId == callId && expectedRoom != null && conferenceRoomHandle === expectedRoom) {
            check(!conferenceRoomFailed) { "Групповая комната отключилась во время подготовки" }
            return
        }
        throw CancellationException("Conference capture no longer belongs to this call")
    }


    // Tears down the direct call media once the conference takes over; each step is best effort.
    private fun releaseDirectMediaForConference(
        safetyAudio: DesktopDirectSafetyAudio?,
        localAudio: AudioTrack?,
        effectAudio: AudioTrack?,
        remoteVideo: VideoTrack?,
        direct: RTCPeerConnection?,
        effectSource: CustomAudioSource?,
        module: AudioDeviceModule?
    ) {
        // Tracks are disabled first, so nothing more is sent while the connection closes.
        runCatching { localAudio?.setEnabled(false) }
        runCatching { effectAudio?.setEnabled(false) }
        safetyAudio?.close()
        remoteVideoSinks.forEach { sink ->
            runCatching { remoteVideo?.removeSink(sink) }
        }
        runCatching { remoteVideo?.removeSink(remoteVideoProbe) }
        runCatching { direct?.close() }
        runCatching { localAudio?.dispose() }
        backgroundAudioStreamer.bind(null)
        runCatching { effectAudio?.dispose() }
        runCatching { effectSource?.dispose() }
        // The audio module stops recording and playout before it is disposed.
        runCatching { module?.stopRecording() }
        runCatching { module?.stopPlayout() }
        runCatching { module?.dispose() }
    }


    private fun pushConferenceBackground(
        callId: String,
        room: PalNativeRoomHandle?,
        pcm: ByteArray,
        bits: Int,
        rate: Int,
        channels: Int,
        frames: Int
    ) {
        // Background PCM reaches the room only for the current call and room after commit.
        if (callState?.callId == callId && conferenceRoomHandle === room && conferenceActive && room != null) {
            room.pushBackground(pcm, bits, rate, channels, frames)
        }
    }


    private fun ensureConferenceCommitCurrent(
        execution: CoroutineContext,
        callId: String,
        room: PalNativeRoomHandle?,
        sessionId: String
    ) {
        execution.ensureActive()
        if (!closed &&
            callState?.callId == callId &&
            room != null &&
            conferenceRoomHandle === room &&
            conferenceRoomSessionId == sessionId &&
            conferenceAudioDevice != null
        ) {
            check(!conferenceRoomFailed) { "Групповая комната отключилась во время подготовки" }
            return
        }
        throw CancellationException("Conference commit no longer belongs to this call")
    }


    private fun onIceCredentialsFailed(attempt: Int, reason: String, status: Int) {
        diagnostics.event(
            "ice_credentials_failed",
            "attempt" to attempt,
            "reason" to reason,
            "status" to status
        )
    }


    // Remote PCM arrives as 16-bit mono at 48 kHz.
    private fun acceptRemotePcm(
        callId: String,
        safetyInterval: DrabeNorCallMediaOwnership.Interval?,
        pcm: ByteArray
    ) {
        // Frame count is bytes divided by two; a 960-byte payload is 480 samples, which is 10 ms
        // at 48 kHz.
        callSafety.accept(
            DesktopCallAudioDirection.REMOTE, pcm, 16, 48000, 1, pcm.size / 2,
            expectedCallId = callId,
            expectedInterval = safetyInterval
        )
    }


    private fun onVirtualBackgroundFailed(message: String) {
        // A processor failure turns the background off and resets the video style to its default.
        virtualBackgroundEnabled = false
        effectsStore.setBackgroundEnabled(false)
        effectsStore.setVideoStyle(PalVideoStyle())
        localEffects = effectsStore.state()
        setError(message)
        signalEffectState()
    }


    private fun JSONObject.putEffectState() {
        // Each flag is on only when the effect is really being sent: background needs a local
        // track and the camera on, sound needs the microphone and the effect track.
        put("backgroundEnabled", virtualBackgroundEnabled && localVideoTrack != null && cameraEnabled)
        put("soundEnabled", backgroundSoundEnabled && microphoneEnabled && backgroundAudioTrack != null)
    }
}
