/*
 * Holds the state for one desktop call: a conference-join callback, a one-at-a-time coroutine
 * scope, volatile flags for closing, media and invites, and fields that track a conference
 * migration. The companion lists signal type names and checks whether SDP text offers video.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.RTCPeerConnection
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.Volatile
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import drabenor.windows.live.PalNativeRoomHandle

class DesktopCallManager(
    private val joinConference: suspend (String, String) -> JSONObject
) : AutoCloseable {
    private class ConferenceReplacement(
        val callId: String,
        val sessionId: String
    )

    /**
     * Coroutines on this dispatcher run one at a time on the IO pool, so work launched here is
     * serialised.
     */
    private val dispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * With SupervisorJob, a failed child coroutine does not cancel the scope or its sibling
     * coroutines.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())

    @Volatile private var closed = false
    @Volatile private var callState: DesktopCallUiState? = null

    private var peerConnection: RTCPeerConnection? = null

    @Volatile private var conferenceMigrationJob: Job? = null
    private var conferenceReplacement: ConferenceReplacement? = null
    private var conferenceActivateSignal: CompletableDeferred<Boolean>? = null
    @Volatile private var conferenceRoomHandle: PalNativeRoomHandle? = null
    private var conferenceRoomConnection: CompletableDeferred<Boolean>? = null
    private val conferenceMediaLock = Any()
    @Volatile private var microphoneEnabled = false
    @Volatile private var cameraEnabled = false
    @Volatile private var participantInvitesEnabled = false
    @Volatile private var canManageParticipantInvites = false

    companion object {
        /**
         * Signal type names for offer, answer, config and the conference migration steps.
         */
        val DIAGNOSTIC_SIGNAL_TYPES: Set<String> = setOf(
            "call.offer",
            "call.answer",
            "call.config",
            "call.conference-migrate",
            "call.conference-ready",
            "call.conference-activate",
            "call.conference-cancel"
        )

        internal fun sdpContainsVideo(sdp: String): Boolean {
            // Matches a line that begins with "m=video " in any letter case, so "m=video 9
            // UDP/TLS/RTP/SAVPF 96" gives true and an empty string gives false.
            return sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
        }
    }

}
