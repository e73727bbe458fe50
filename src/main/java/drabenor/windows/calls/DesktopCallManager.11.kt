/*
 * Keeps the local state of a one-to-one call or a conference: the current UI state, the last
 * error, the microphone, camera and speaker switches, a safety warning and a closed flag. The
 * fields are volatile, so a write on one thread is seen by later reads on others.
 */
package drabenor.windows.calls

import java.awt.Toolkit
import java.util.UUID

import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import drabenor.windows.data.parseUser
import drabenor.windows.live.PalNativeRoomHandle
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalUser

/** Полный локальный контроллер состояния 1:1 звонка, запросов и конференций. */
class DesktopCallManager(
    scope: CoroutineScope,
    private val isSignalConnected: () -> Boolean
) : AutoCloseable {

    companion object {
        /**
         * Returns true at the first line starting with "m=video ", ignoring case, so "m=video 9
         * UDP/TLS/RTP/SAVPF 96" matches while "m=audio" does not.
         */
        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { it.startsWith("m=video ", true) }
    }

    private val diagnostics = DesktopCallDiagnostics()
    /**
     * Initializers run in declaration order, so diagnostics must come first or this would receive
     * null.
     */
    private val callWarnings = DesktopCallWarnings(scope, callSafety, diagnostics)

    @Volatile
    private var callState: DesktopCallUiState? = null

    @Volatile
    private var error: String? = null

    @Volatile
    private var microphoneEnabled: Boolean = false

    @Volatile
    private var cameraEnabled: Boolean = false

    /**
     * The speaker starts on, while the microphone and camera start off.
     */
    @Volatile
    private var speakerEnabled: Boolean = true

    @Volatile
    private var safetyWarning: String? = null

    @Volatile
    private var closed: Boolean = false

    private val conferenceEndGate = PalCallConferenceEndGate()

    @Volatile
    private var conferenceRoomHandle: PalNativeRoomHandle? = null

    /**
     * A private object, so synchronized blocks on it never contend with locks taken on the manager
     * itself.
     */
    private val conferenceMediaLock = Any()

    @Volatile
    private var conferenceActive = false

    @Volatile
    private var participantInvitesEnabled = false

    @Volatile
    private var canManageParticipantInvites = false






}
