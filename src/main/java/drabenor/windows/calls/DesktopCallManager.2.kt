package drabenor.windows.calls

import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import drabenor.windows.data.DesktopAntiSpam
import drabenor.windows.live.PalNativeRoomHandle
import drabenor.windows.model.PalIceServer
import drabenor.windows.model.PalUser

internal class DesktopCallManager(
    private val antiSpam: DesktopAntiSpam,
    private val loadIceServers: suspend () -> List<PalIceServer>,
    private val ensureSignalConnection: () -> Unit,
    private val isSignalConnected: () -> Boolean,
    private val sendSignal: (JSONObject) -> Boolean,
    private val prepareSignal: suspend (JSONObject) -> JSONObject = { it },
    private val captureCallProtectionChannel: () -> DesktopCallProtectionChannel,
    internal val createConference: suspend (
        id: String,
        conversationId: String,
        subject: String,
        participantInvitesEnabled: Boolean,
        mediaKind: String,
    ) -> DesktopCallConferenceConnection,
    private val joinConference: suspend (
        id: String,
        mediaKind: String,
    ) -> JSONObject,
    private val inviteConference: suspend (
        id: String,
        callId: String,
        targetHash: String,
    ) -> DesktopCallConferenceInviteResult,
    private val updateConferenceSettings: suspend (
        id: String,
        participantInvitesEnabled: Boolean,
    ) -> DesktopCallConferenceSession,
    private val respondConference: suspend (
        callId: String,
        conversationId: String,
        decision: String,
    ) -> DesktopCallConferenceConnection,
    internal val endConference: suspend (
        id: String,
        generation: Long,
        reason: String,
    ) -> Unit,
    private val conferenceInviteCandidates: () -> List<PalUser>,
    private val onChanged: () -> Unit,
    private val launchRoom: (DesktopConferenceRoomRequest) -> PalNativeRoomHandle =
        { request -> PalNativeRoomRuntime.launch(request) },
    private val createConferenceAudio: ((ByteArray, Int, Int, Int, Int) -> Unit) -> DesktopConferenceAudio =
        { sink -> DesktopConferenceAudio.create(sink) },
) : AutoCloseable {
    // SupervisorJob keeps one failed child coroutine from cancelling the rest of the call work.
    // Dispatchers.IO lets these coroutines block on network and device calls.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val diagnostics = DesktopCallDiagnostics()

    // Считает входящие видеокадры для диагностики и сразу освобождает их.
    private val remoteVideoProbe = VideoTrackSink { frame ->
        try {
            diagnostics.remoteVideoFrame()
        } finally {
            frame.release()
        }
    }
    private val effectsStore = DesktopCallEffectsStore()
    private val backgroundAudioStreamer = DesktopBackgroundAudioStreamer()
    private val negotiationMutex = Mutex()
    internal val resourceMutex = Mutex()
    private val pendingAcks = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    private val audioBudgetMutex = Mutex()
    private var audioNetworkBudget = DrabeNorCallAudioNetworkBudget()
    private val directAudio = DrabeNorCallDirectAudio(
        scope,
        { request -> protectionCoordinator.openAudio(request) },
        ::onDirectAudioRecovery,
    )
    private val directAudioFrames = DesktopCallAudioFrames(directAudio::sendFrame)
    private val directAudioLock = Any()
    private val processedSignalIds = LinkedHashSet<String>()
    private val pendingIce: MutableList<RTCIceCandidate> = ArrayList()
    private val localVideoSinks = CopyOnWriteArraySet<VideoTrackSink>()
    private val remoteVideoSinks = CopyOnWriteArraySet<VideoTrackSink>()
    private val directPlayoutTracks = ConcurrentHashMap<String, AudioTrack>()
    private val recoveryInFlight = AtomicBoolean(false)
    internal val callWarnings = DesktopCallWarnings(
        { strength, text, id -> onChanged() },
        { playing -> onChanged() },
        { healthy -> onChanged() },
        onError = { value -> onChanged() },
    )
    // SYNCHRONIZED makes concurrent first accesses build a single DesktopCallSafety, so every
    // callback and the coordinator share one instance.
    private val callSafetyDelegate =
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            DesktopCallSafety(
                antiSpam,
                { value, detail ->
                    if (value != DesktopCallSafetyState.WARNING) {
                        callWarnings.clearActiveWarning()
                    }
                    // With no active call, the UI state is left null, but safetyState below still
                    // records the new value.
                    callState = callState?.copy(
                        safetyState = value,
                        safetyMessage = detail,
                    )
                    safetyState = value
                    onChanged()
                },
                ::onCallSafetyBlocked,
                { observation -> onCallSafetyObservation(observation) },
                { call, digest, generation, execution -> onChanged() },
                ::onCallSafetyMediaDecision,
                directAudioSelected = directAudio::isSelected,
                onProtectedAudio = { target, interval, samples, timestamp, range -> onChanged() },
            )
        }
    internal val callSafety: DesktopCallSafety
        get() = callSafetyDelegate.value

    // Building the coordinator reads callSafety, so the first access here also creates callSafety
    // if it does not exist yet.
    private val protectionCoordinatorDelegate =
        lazy {
            DesktopCallProtectionCoordinator(
                scope,
                captureCallProtectionChannel,
                callSafety::peerKeysOrNull,
                { callSafety.pinnedModel() ?: antiSpam.callProtectionModel() },
                callSafety::ownedMediaBind,
                callSafety::ownedMediaSchemaDigest,
                { interval, reason -> onChanged() },
                callSafety::onProtectionDecision,
                callWarnings::setMediaWarningVisible,
                antiSpam::verifyCallProtection,
                { call, reason, generation -> onChanged() },
                { binding -> onChanged() },
                callSafety::onProtectionResult,
                { binding -> onChanged() },
            )
        }
    private val protectionCoordinator: DesktopCallProtectionCoordinator
        get() = protectionCoordinatorDelegate.value

    private val transferRuntimeDelegate =
        lazy {
            DesktopCallTransferRuntime(
                scope = scope,
                callSafety = callSafety,
                protectionCoordinator = { protectionCoordinator },
                desktopConnected = {
                    callState?.let { call ->
                        call.phase == DesktopCallPhase.CONNECTED && !call.conferenceTransition
                    } == true
                },
                onMediaResult = ::handleRemoteTransferMediaResult,
            )
        }
    internal val transferRuntime: DesktopCallTransferRuntime
        get() = transferRuntimeDelegate.value

    @Volatile
    internal var callState: DesktopCallUiState? = null
    private val conferenceEndGate = PalCallConferenceEndGate()
    @Volatile
    internal var microphoneEnabled = true
    @Volatile
    internal var cameraEnabled = true
    @Volatile
    private var speakerEnabled = true
    @Volatile
    private var safetyState = DesktopCallSafetyState.PREPARING
    private val conferenceParticipants = ConcurrentHashMap<String, DesktopConferenceParticipant>()
    private val conferenceVideoFrames = ConcurrentHashMap<String, DesktopConferenceVideoFrame>()
    private val conferenceMediaSinks = CopyOnWriteArraySet<DesktopConferenceMediaSink>()
    internal val conferenceMediaLock = Any()
    @Volatile
    internal var participantInvitesEnabled = true
    @Volatile
    private var localEffects = effectsStore.state()
    // This depends on localEffects being declared earlier. Both flags start from the stored
    // effects state.
    @Volatile
    private var virtualBackgroundEnabled = localEffects.backgroundEnabled
    @Volatile
    private var backgroundSoundEnabled = localEffects.soundEnabled

    internal fun selectDirectAudio(target: DrabeNorCallDirectAudio.Target?) {
        // Selecting the target and clearing the frames happen under one lock, so another holder of
        // the lock never sees a cleared target while stale frames are still queued.
        synchronized(directAudioLock) {
            directAudio.select(target)
            // Без выбранной цели накопленные аудиокадры больше не нужны.
            if (target == null) {
                directAudioFrames.clear()
            }
        }
    }
}
