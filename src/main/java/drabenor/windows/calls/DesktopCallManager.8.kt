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

    @Volatile private var callState: DesktopCallUiState? = null
    private var hostedConferenceRevision: Long? = null
    @Volatile private var participantInvitesEnabled = false
    @Volatile private var canManageParticipantInvites = false
    @Volatile private var closed = false
    @Volatile private var conferenceMigrationJob: Job? = null

    // Makes sure the call runs as a conference (promoting a direct call if needed) and returns its session id.
    suspend fun invitationConference(expectedCallId: String): String {
        val current = callState
            ?.takeIf { state -> state.callId == expectedCallId && !closed }
            ?: error("Звонок уже завершён")
        val snapshot = snapshot()
        check(snapshot.canInviteParticipants) { "Сейчас нельзя пригласить участника" }
        if (current.conferenceSessionId == null) promoteDirectCallAndInvite(current, null)
        // Promotion runs the migration in a separate job, so waiting here keeps the session id
        // from being read mid-transition.
        conferenceMigrationJob?.join()
        // The state is read again after suspending because the call can end or change while the
        // migration is awaited.
        val active = callState?.takeIf {
            it.callId == expectedCallId && !it.conferenceTransition && !closed
        } ?: error("Состояние звонка изменилось")
        check(snapshot().canInviteParticipants) { "Состояние звонка изменилось" }
        return active.conferenceSessionId ?: error("Не удалось подготовить групповой звонок")
    }

    suspend fun ringFromPicker(
        callId: String,
        user: PalUser,
        requestId: String
    ): String {
        val conference = invitationConference(callId)
        val result = inviteConference(conference, user.id, requestId)
        // The invite request suspends, so the call may have ended or moved to another session
        // meanwhile; the result is reported only while the same conference is still current.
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
        // A link opens a new call, so it is refused while any call exists.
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
        // Inviting into an existing conference also needs manage rights or invites enabled; a
        // direct call needs neither.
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
        // Leaving when the value is unchanged avoids a redundant settings request.
        if (!canConfigure || participantInvitesEnabled == enabled) return
        val previous = participantInvitesEnabled
        participantInvitesEnabled = enabled
        notifyChanged()
        // A direct call has no session yet, so the new value stays local only.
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
                        // The flag was set before the request; a failed update restores it, but
                        // only while the same session is still active.
                        participantInvitesEnabled = previous
                        setError("Не удалось изменить право приглашать участников")
                    }
                }
        }
    }

}
