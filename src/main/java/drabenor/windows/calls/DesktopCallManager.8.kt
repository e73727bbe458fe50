/*
 * Keeps per-call state for desktop calls. Conference invites and settings changes go through the
 * injected suspend functions, and background work runs in the given coroutine scope. A companion
 * object supplies an SDP video check and a set of signal type names.
 */
package drabenor.windows.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import drabenor.windows.model.PalUser

class DesktopCallManager(
    private val inviteConference: suspend (conversationId: String, userId: String, requestId: String) ->
    DesktopCallConferenceInviteResult,
    private val updateConferenceSettings: suspend (sessionId: String, enabled: Boolean) ->
    DesktopCallConferenceSession,
    private val scope: CoroutineScope
) : AutoCloseable {

    companion object {
        /**
         * True once any line starts with "m=video " in any letter case. The trailing space keeps a
         * line such as "m=videox 9" from matching.
         */
        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { line -> line.startsWith("m=video ", ignoreCase = true) }

        val DIAGNOSTIC_SIGNAL_TYPES = setOf(
            "conference-topology",
            "migration-request",
            "migration-stage", "migration-host",
            "migration-ready", "migration-member-complete",
            "migration-abort", "migration-complete", "migration-committed",
            "conference-member-added", "conference-member-removed"
        )
    }

    /**
     * Stays null while no call is present.
     */
    @Volatile private var callState: DesktopCallUiState? = null
    private var hostedConferenceRevision: Long? = null
    @Volatile private var participantInvitesEnabled = false
    @Volatile private var canManageParticipantInvites = false
    /**
     * Set when the manager is closed through AutoCloseable.
     */
    @Volatile private var closed = false
    @Volatile private var conferenceMigrationJob: Job? = null






}
