package drabenor.windows.calls

import dev.onvoid.webrtc.RTCIceConnectionState
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.media.video.VideoTrack
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class DesktopCallManager : AutoCloseable {
    internal val resourceMutex = Mutex()

    private val audioBudgetMutex = Mutex()

    private var audioBudgetPeer: RTCPeerConnection? = null

    private var audioNetworkBudget = DrabeNorCallAudioNetworkBudget()

    @Volatile
    private var safetyRiskStrength = 0f

    @Volatile
    private var safetyWarningId: String? = null

    @Volatile
    private var warningPersistenceHealthy = false

    internal val callWarnings: DesktopCallWarnings

    @Volatile
    internal var callState: DesktopCallUiState? = null

    @Volatile
    private var error: String? = null

    @Volatile
    internal var microphoneEnabled: Boolean

    @Volatile
    internal var cameraEnabled: Boolean

    @Volatile
    private var speakerEnabled: Boolean

    @Volatile
    private var safetyState: DesktopCallSafetyState

    @Volatile
    private var safetyFailureCode: String? = null

    @Volatile
    private var safetyWarning: String? = null

    internal var peerConnection: RTCPeerConnection? = null

    private var availableCameraCount = 0

    @Volatile
    internal var localVideoTrack: VideoTrack? = null

    private var remoteVideoTrack: VideoTrack? = null

    private val conferenceParticipants = ConcurrentHashMap<String, DesktopConferenceParticipant>()

    private val conferenceVideoFrames = ConcurrentHashMap<String, DesktopConferenceVideoFrame>()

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
    private var localEffects: DesktopCallEffectsState

    @Volatile
    private var virtualBackgroundEnabled = false

    @Volatile
    private var backgroundSoundEnabled = false

    companion object {
        /**
         * True when any media line declares video. The trailing space stops other media types that
         * begin with "video" from matching.
         */
        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
    }

    /**
     * Returns false when there is no peer, a conference is active, the call is not CONNECTED, ICE
     * is not CONNECTED or COMPLETED, getStats throws, or stats take longer than 500 ms.
     */
    internal suspend fun directAudioNetworkPermits(): Boolean {
        // audioBudgetMutex is always taken before resourceMutex, so concurrent checks run one at a
        // time and share one budget.
        val peer = audioBudgetMutex.withLock {
            val stats = CompletableDeferred<List<DrabeNorCallAudioNetworkBudget.Stat>>()
            // resourceMutex is held only while choosing the peer and requesting stats. The wait
            // for the stats callback happens after it is released.
            val selected = resourceMutex.withLock {
                val connection = peerConnection ?: return@withLock null
                if (conferenceActive || callState?.phase != DesktopCallPhase.CONNECTED ||
                    connection.iceConnectionState !in setOf(
                        RTCIceConnectionState.CONNECTED,
                        RTCIceConnectionState.COMPLETED
                    )
                ) return@withLock null
                runCatching {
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
            // The call may have changed or become a conference during the wait, so stats from a
            // replaced peer are discarded.
            if (peerConnection !== selected || conferenceActive) return@withLock false
            if (callState?.phase != DesktopCallPhase.CONNECTED)
                return@withLock false
            // The budget keeps state per peer connection and is reset whenever a different peer is
            // measured.
            if (audioBudgetPeer !== selected) {
                audioBudgetPeer = selected
                audioNetworkBudget = DrabeNorCallAudioNetworkBudget()
            }
            // The budget is given a monotonic time in milliseconds, for example 2_500_000_000 ns
            // becomes 2500.
            audioNetworkBudget.permits(reported, System.nanoTime() / 1_000_000)
        }
        return peer
    }

    fun warningDisplayed(call: String, id: String) {
        // Warnings from a call that is no longer current are ignored.
        if (callState?.callId == call) callWarnings.displayed(id)
    }

    internal fun scheduleProtectionBinding(
        interval: DrabeNorCallMediaOwnership.Interval
    ) {
        // Direct audio is cleared first, so it is cleared even when the interval is then ignored.
        selectDirectAudio(null)
        val current = callState ?: return
        if (current.callId != interval.callId) return
        // Only conference intervals update the expected participants, and only participants with
        // their microphone on are counted.
        if (interval.roomId != null) {
            val remoteIds = conferenceParticipants.values.asSequence()
                .filter { participant -> participant.microphone }
                .map { participant -> participant.id }
                .toSet()
            getCallSafety().expectedRemoteParticipants(
                remoteIds
            )
        }
        getProtectionCoordinator().select(interval, current.conversationId)
    }

    fun snapshot(): DesktopCallSnapshot {
        val current = callState
        // Read once, so the state and the failure code below are based on the same value.
        val warningHealthy = warningPersistenceHealthy
        // Participants can invite when invites are enabled. Changing the invite setting requires a
        // direct call or manage rights.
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
            canInviteParticipant = inviteActive,
            canConfigureInviteParticipants = configurationActive,
            remoteEffect = when {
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
            selectedBackground = localEffects.background?.title,
            selectedBackgroundSound = localEffects.sound?.title,
            realBackgroundAvailable = true,
            videoStyle = localEffects.videoStyle,
            participants = conferenceParticipants.values
                .sortedWith(
                    compareByDescending<DesktopConferenceParticipant> {
                        it.speaking
                    }.thenBy(String.CASE_INSENSITIVE_ORDER) {
                        it.name
                    }
                )
        )
    }

    fun clearError() {
        error = null
        notifyChanged()
    }

}
