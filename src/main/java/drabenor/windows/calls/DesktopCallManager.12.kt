package drabenor.windows.calls

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import drabenor.windows.live.PalNativeRoomHandle

internal class DesktopCallManager(
    private val respondConference: suspend (
        sessionId: String,
        decision: String,
        requestId: String,
    ) -> DesktopCallConferenceConnection,
) : AutoCloseable {
    /**
     * SupervisorJob keeps one failed call job from cancelling the scope's other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile
    private var callState: DesktopCallUiState? = null
    @Volatile
    private var microphoneEnabled: Boolean = DesktopCallPreferences.microphoneEnabled
    @Volatile
    private var cameraEnabled: Boolean = DesktopCallPreferences.cameraEnabled
    @Volatile
    private var closed = false
    @Volatile
    private var conferenceRoomHandle: PalNativeRoomHandle? = null
    private val conferenceMediaLock = Any()
    private var conferenceAcceptRequestId: String? = null
    @Volatile
    private var participantInvitesEnabled = false
    @Volatile
    private var canManageParticipantInvites = false

    // Accepts a group-call invitation in the background: asks the server for room access up to three
    // times, joins the group room and then brings up the microphone and camera.
    private fun acceptConferenceInvitation(current: DesktopCallUiState) {
        // Without a conference session id there is nothing to accept, so nothing is launched.
        val sessionId = current.conferenceSessionId ?: return
        scope.launch {
            try {
                val desiredMicrophone = microphoneEnabled
                val desiredCamera = cameraEnabled
                val requestId = "call-response:${UUID.randomUUID()}"
                synchronized(conferenceMediaLock) {
                    if (closed || callState?.callId != current.callId) return@launch
                    // Only the most recently stored request id may continue, so a newer accept
                    // makes this job stop at the next check.
                    conferenceAcceptRequestId = requestId
                }
                var accepted: DesktopCallConferenceConnection? = null
                var lastFailure: Throwable? = null
                // Once access is granted, the remaining iterations only recheck that this call and
                // request are still current.
                repeat(3) { attempt ->
                    if (closed || callState?.callId != current.callId || conferenceAcceptRequestId != requestId) return@launch
                    if (accepted == null) {
                        try {
                            accepted = respondConference(sessionId, "accept", requestId)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Throwable) {
                            lastFailure = error
                        }
                        // Waits 550 ms after the first failure and 1100 ms after the second, with
                        // no wait after the third.
                        if (accepted == null && attempt < 2) delay(550L * (attempt + 1))
                    }
                }
                val connection = accepted ?: throw (lastFailure ?: IllegalStateException("Сервер не выдал доступ к групповой комнате"))
                synchronized(conferenceMediaLock) {
                    if (closed || callState?.callId != current.callId || conferenceAcceptRequestId != requestId) return@launch
                    participantInvitesEnabled = connection.session.participantInvitesEnabled
                    canManageParticipantInvites = connection.session.canManageParticipantInvites
                    callState = callState?.copy(phase = DesktopCallPhase.CONNECTING, isConference = true)
                }
                notifyChanged()
                val callId = current.callId
                // The room is joined with devices off; they are switched on only after capture is
                // prepared.
                val connected = launchConferenceRoom(connection, initialMicrophone = false, initialCamera = false, expectedCallId = callId)
                check(connected) { "Не удалось подключить групповую комнату" }
                val room = synchronized(conferenceMediaLock) { if (callState?.callId != current.callId) return@launch; conferenceRoomHandle }
                // The camera may not start as requested, so the actual state is used from here on.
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

}
