/*
 * Holds the state of one desktop call: the WebRTC peer connection and its local and remote video
 * tracks, the microphone, camera and speaker toggles, the safety and warning status, and the
 * conference participants and their video frames. Most scalar fields are volatile, so threads see
 * each other's writes, but a read followed by a write is not atomic. Two coroutine mutexes lock
 * the call resources and the audio network budget separately. A companion helper checks whether a
 * session description offers video.
 */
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

    /**
     * Concurrent maps keyed by string let participants and video frames be added or removed from
     * several threads without taking either mutex.
     */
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
         * Checks each SDP line for a video media section, ignoring case. The trailing space in the
         * prefix keeps a line such as "m=videox" from matching. For example, "v=0\nm=audio 9
         * UDP\nm=video 9 UDP" returns true because its third line matches. An empty string yields
         * one empty line, so the result is false.
         */
        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
    }






}
