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
         * Case-insensitive match on the media line prefix. "m=video 9 UDP/TLS/RTP/SAVPF 96"
         * counts, but an "m=audio" line alone does not.
         */
        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { it.startsWith("m=video ", true) }
    }

    private val diagnostics = DesktopCallDiagnostics()
    private val callWarnings = DesktopCallWarnings(scope, callSafety, diagnostics)

    @Volatile
    private var callState: DesktopCallUiState? = null

    @Volatile
    private var error: String? = null

    @Volatile
    private var microphoneEnabled: Boolean = false

    @Volatile
    private var cameraEnabled: Boolean = false

    @Volatile
    private var speakerEnabled: Boolean = true

    @Volatile
    private var safetyWarning: String? = null

    @Volatile
    private var closed: Boolean = false

    private val conferenceEndGate = PalCallConferenceEndGate()

    @Volatile
    private var conferenceRoomHandle: PalNativeRoomHandle? = null

    private val conferenceMediaLock = Any()

    @Volatile
    private var conferenceActive = false

    @Volatile
    private var participantInvitesEnabled = false

    @Volatile
    private var canManageParticipantInvites = false

    fun handlePendingConferenceInvitation(event: JSONObject) {
        if (closed) {
            return
        }
        handleConferenceInvitation(event, null)
    }

    private fun handleConferenceInvitation(
        event: JSONObject,
        conversation: PalConversation?,
        fromLink: Boolean = false
    ) {
        val sessionId = event.optString(
            "sessionId"
        ).trim()
        // Sessions the end gate already rejects are dropped before anything else is read from the
        // event.
        if (!conferenceEndGate.permits(
                sessionId
            )
        ) {
            return
        }
        val callId = event.optString("callId", sessionId).trim()
        // The session id must parse as a UUID. The call id falls back to it when the event has
        // none.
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
        // A repeated invitation for the session already shown is ignored. Any other call in
        // progress also blocks it, so only one call exists at a time.
        if (current?.conferenceSessionId == sessionId) {
            return
        }
        if (callState != null) {
            return
        }
        // Per-call flags are reset before the new state is published, so listeners never see
        // values left from the previous call.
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
            title = title,
            remoteUser = remote,
            incoming = true,
            video = true,
            phase = DesktopCallPhase.INCOMING,
            conferenceSessionId = sessionId,
            pairClient = fromLink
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
        // Link-started invitations stay silent. The beep runs on the Swing event thread.
        if (!fromLink) {
            SwingUtilities.invokeLater {
                Toolkit.getDefaultToolkit().beep()
            }
        }
    }

    private fun handleConferenceResponse(event: JSONObject) {
        val current = callState ?: return
        // Responses for any other session are ignored. Only "decline" changes anything, and the
        // name falls back when missing or blank.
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
        // The checks and the new state are set under one lock, so a concurrent connect or
        // leaveSquadPal cannot interleave with them.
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
            // Any other active call, or a closed manager, fails here with an exception instead of
            // replacing the call.
            check(
                !closed && callState == null
            ) {
                "Сначала завершите текущий звонок"
            }
            // The grant must belong to the same session it is used to join.
            check(
                grant.optString(
                    "sessionId"
                ) == sessionId
            ) {
                "Палс изменился"
            }
            // Without permissions both flags become false.
            val permissions = grant.optJSONObject("permissions") ?: JSONObject(
            )
            callState = DesktopCallUiState(
                callId = sessionId, conversationId = "squad-pal", title = session.optString(
                    "title"
                ), remoteUser = me, incoming = true, video = false, phase = DesktopCallPhase.CONNECTING, conferenceSessionId = sessionId, conferenceClient = true, squadPalMaterialId = materialId, sharedListening = permissions.optBoolean(
                    "publishAudio"
                ), listeningPlaying = permissions.optBoolean(
                    "publishVideo"
                )
            )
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
        // Any failure below, including the checks, clears the local call before rethrowing. No
        // half-connected pal is left behind.
        try {
            val connection = DesktopCallConferenceConnection(
                session = DesktopCallConferenceSession(
                    sessionId = sessionId, title = session.optString(
                        "title"
                    ), revision = session.optLong(
                        "revision"
                    ), canManage = false, canInviteParticipants = false
                ), initialGrant = grant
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
            // The room handle is read once under the lock. The same handle goes to prepare,
            // activate and commit, so all three act on one room.
            val sourceRoom = synchronized(
                conferenceMediaLock
            ) {
                conferenceRoomHandle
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
            // Commit runs only after activation succeeded. A failed activation throws before
            // capture is committed.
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
            // Hangs up only when the current call is this material's pal. Otherwise nothing
            // happens.
            if (callState?.squadPalMaterialId == materialId) {
                hangUp()
            }
        }
    }

}
