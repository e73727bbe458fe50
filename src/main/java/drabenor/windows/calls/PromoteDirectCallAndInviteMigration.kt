/*
 * Moves an active one-to-one call into a newly created group conference and then optionally
 * invites another user. The function creates the conference, joins its room with devices off,
 * signals the peer to migrate, waits up to 24 seconds for the peer's readiness, then prepares and
 * activates local devices, signals activation and commits capture. Around each suspending step it
 * re-checks under conferenceMediaLock that the manager is open, the call id is unchanged and
 * conferenceMigrationJob is still this coroutine's Job; if not, it throws CancellationException.
 * Cancellation closes the prepared room and ends the created conference in the background, while
 * other failures are logged by stage and either revert to the direct call or fail it.
 */
package drabenor.windows.calls

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import drabenor.windows.model.PalUser

internal suspend fun DesktopCallManager.promoteDirectCallAndInviteMigration(
    current: DesktopCallUiState,
    invitee: PalUser?
) {
    // The !! requires a caller coroutine with a Job; it is compared by identity with
    // conferenceMigrationJob, so a newer migration job makes this one stop at the next check.
    val owner = coroutineContext[Job]!!
    // Captured before any change, so devices end up as the user had them even though the room is
    // first joined with both off.
    val desiredMicrophone = microphoneEnabled
    val desiredCamera = cameraEnabled
    var createdConference: DesktopCallConferenceConnection? = null
    var preparedRoomConnection: CompletableDeferred<Boolean>? = null
    val peerReady = CompletableDeferred<Boolean>()
    // Only feeds the conference_failed diagnostics event, naming the step that threw.
    var stage = "create_room"
    try {
        // Starts true so the throw below fires unless the guarded block confirms this migration
        // still owns the call.
        var replaced = true
        synchronized(conferenceMediaLock) {
            owner.ensureActive()
            if (!closed && conferenceMigrationJob === owner && callState?.callId == current.callId) {
                callState = callState?.copy(conferenceTransition = true)
                replaced = false
            }
        }
        if (replaced) throw CancellationException("Call transition replaced")
        notifyChanged()
        val conference = createConference(
            current.conversationId,
            "call-conference:" + UUID.randomUUID(),
            current.conversationTitle.ifBlank { "Групповой видеозвонок" },
            participantInvitesEnabled,
            current.callId
        )
        createdConference = conference
        val sessionId = conference.session.id
        replaced = true
        synchronized(conferenceMediaLock) {
            owner.ensureActive()
            if (!closed && conferenceMigrationJob === owner && callState?.callId == current.callId) {
                hostedConferenceRevision = conference.session.revision
                participantInvitesEnabled = conference.session.participantInvitesEnabled
                canManageParticipantInvites = conference.session.canManageParticipantInvites
                callState = callState?.copy(conferenceSessionId = sessionId, conferenceTransition = true)
                replaced = false
            }
        }
        if (replaced) throw CancellationException("Call transition replaced")
        notifyChanged()

        stage = "connect_room"
        // A false result becomes IllegalStateException, which takes the failure path rather than
        // the cancellation path.
        check(launchConferenceRoom(conference, initialMicrophone = false, initialCamera = false, expectedCallId = current.callId)) {
            "Не удалось подготовить групповую комнату"
        }
        val connection = synchronized(conferenceMediaLock) {
            owner.ensureActive()
            if (closed ||
                conferenceMigrationJob !== owner ||
                callState?.callId != current.callId
            ) {
                throw CancellationException("Call transition replaced")
            }
            // Remembered so every cleanup path can close the room this migration opened; any
            // earlier ready signal is cancelled before being replaced.
            preparedRoomConnection = conferenceRoomConnection
            conferenceReadySignal?.cancel()
            conferenceReadySignal = peerReady
            conferenceRoomConnection
        }

        val migrateDelivery = signalWithRetry("call.conference-migrate", current.callId) {
            put("sessionId", sessionId)
            put("participantInvitesEnabled", participantInvitesEnabled)
        }
        if (migrateDelivery != DesktopSignalDelivery.DELIVERED) {
            throw IllegalStateException(signalFailureMessage(migrateDelivery, "переход в групповой звонок"))
        }
        // Wait for the peer to confirm it has joined the conference room.
        check(withTimeoutOrNull(24_000) { peerReady.await() } == true) {
            "Собеседник ещё не готов к групповому звонку"
        }

        val room = synchronized(conferenceMediaLock) {
            owner.ensureActive()
            if (closed ||
                conferenceMigrationJob !== owner ||
                callState?.callId != current.callId ||
                (connection != null && conferenceRoomConnection !== connection)
            ) {
                throw CancellationException("Call transition replaced")
            }
            conferenceRoomHandle ?: throw CancellationException("Conference room closed")
        }
        stage = "prepare_devices"
        // The camera state actually obtained may differ from desiredCamera and is what activation
        // and commit use.
        val actualCamera = prepareConferenceCapture(
            current.callId,
            desiredMicrophone,
            desiredCamera,
            room
        )
        stage = "activate_media"
        check(activateConferenceMedia(sessionId, desiredMicrophone, actualCamera, room)) {
            "Не удалось включить устройства группового звонка"
        }
        stage = "activate_peer"
        val activateDelivery = signalWithRetry("call.conference-activate", current.callId) {
            put("sessionId", sessionId)
        }
        if (activateDelivery != DesktopSignalDelivery.DELIVERED) {
            throw IllegalStateException(signalFailureMessage(activateDelivery, "запуск группового звонка"))
        }
        synchronized(conferenceMediaLock) {
            owner.ensureActive()
            if (closed ||
                conferenceMigrationJob !== owner ||
                callState?.callId != current.callId ||
                (connection != null && conferenceRoomConnection !== connection)
            ) {
                throw CancellationException("Call transition replaced")
            }
        }
        stage = "commit_media"
        commitConferenceCapture(current.callId, sessionId, desiredMicrophone, actualCamera, room)
        notifyChanged()
        invitee?.let { sendConferenceInvitation(sessionId, it) }
    } catch (cancelled: CancellationException) {
        preparedRoomConnection?.let { closeConferenceConnection(it) }
        createdConference?.let { conference ->
            scope.launch { EndPreparedConferenceAction(this@promoteDirectCallAndInviteMigration, conference)(this) }
        }
        throw cancelled
    } catch (error: Throwable) {
        diagnostics.event("conference_failed", "stage" to stage, "reason" to desktopMediaPreparationFailureCode(error))
        synchronized(conferenceMediaLock) {
            // If another migration or call now owns the state, nothing is reverted here; only the
            // created conference is still ended below.
            val currentCall = callState?.takeIf {
                it.callId == current.callId && conferenceMigrationJob === owner
            } ?: return@synchronized
            // With the direct peer connection still present, the call survives: the peer is told
            // to cancel, the room closed and the transition flags cleared; without it the whole
            // call fails.
            if (peerConnection != null) {
                currentCall.conferenceSessionId?.let { sessionId ->
                    signal("call.conference-cancel") {
                        put("sessionId", sessionId)
                    }
                }
                preparedRoomConnection?.let { closeConferenceConnection(it) }
                callState = currentCall.copy(conferenceSessionId = null, conferenceTransition = false)
                hostedConferenceRevision = null
                setError(groupCallTransitionErrorMessage(error))
            } else {
                hostedConferenceRevision = null
                fail(current.callId, "Не удалось запустить групповой видеозвонок")
            }
        }
        createdConference?.let { conference ->
            scope.launch { EndPreparedConferenceAction(this@promoteDirectCallAndInviteMigration, conference)(this) }
        }
    } finally {
        // Cancelling makes a late readiness signal irrelevant; the shared fields are cleared only
        // if they still belong to this migration, so a newer one keeps its own.
        peerReady.cancel()
        synchronized(conferenceMediaLock) {
            if (conferenceReadySignal === peerReady) conferenceReadySignal = null
            if (conferenceMigrationJob === owner) conferenceMigrationJob = null
        }
    }
}
