package drabenor.windows.calls

import dev.onvoid.webrtc.RTCPeerConnection
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import drabenor.windows.live.PalNativeRoomHandle
import drabenor.windows.live.PalNativeRoomState
import drabenor.windows.model.PalUser

class DesktopCallManager(
    private val inviteConference:suspend(String,String,String?)->DesktopCallConferenceInviteResult,
    private val launchRoom:(DesktopConferenceRoomRequest)->PalNativeRoomHandle,
    internal val diagnostics:DesktopCallDiagnostics,
):AutoCloseable{
    @Volatile private var callState:DesktopCallUiState?=null
    @Volatile private var microphoneEnabled=false
    @Volatile private var cameraEnabled=false
    @Volatile private var closed=false
    private var peerConnection:RTCPeerConnection?=null
    @Volatile private var conferenceMigrationJob:Job?=null
    private var conferenceReplacement:ConferenceReplacement?=null
    private var conferenceActivateSignal:CompletableDeferred<Boolean>?=null
    @Volatile private var conferenceRoomHandle:PalNativeRoomHandle?=null
    @Volatile private var conferenceRoomSessionId:String?=null
    private var conferenceRoomConnection:CompletableDeferred<Boolean>?=null
    @Volatile private var conferenceRoomFailed=false
    private val conferenceMediaLock=Any()
    private var conferenceMediaReady:CompletableDeferred<Boolean>?=null
    private var conferenceExpectedMedia:Pair<Boolean,Boolean>?=null
    private var hostedConferenceRevision:Long?=null
    @Volatile private var conferenceActive=false
    @Volatile private var backgroundSoundEnabled=false

    private class ConferenceReplacement(val callId: String, val sessionId: String)

    private fun cancelConferenceMigration(
        expected: DesktopCallUiState,
        event: JSONObject,
    ) {
        synchronized(conferenceMediaLock) {
            val current = callState?.takeIf { !closed && it.callId == expected.callId } ?: return
            val sessionId = event.optString("sessionId").trim()
            val replacement = conferenceReplacement
            val cancelsReplacement = replacement != null &&
                replacement.callId == current.callId &&
                replacement.sessionId == sessionId
            // The pending replacement is cleared even when the checks below return early.
            if (cancelsReplacement) conferenceReplacement = null
            // `&&` binds tighter than `||`, so a session mismatch only returns early when this
            // event does not cancel the pending replacement. Leaving transition or having no peer
            // connection always returns.
            if (!cancelsReplacement && sessionId != current.conferenceSessionId ||
                !current.conferenceTransition ||
                peerConnection == null
            ) return
            // Completing with false releases anything waiting for activation before its job is
            // cancelled.
            conferenceActivateSignal?.complete(false)
            conferenceMigrationJob?.cancel()
            conferenceMigrationJob = null
            closeConferenceRoom()
            hostedConferenceRevision = null
            callState = current.copy(conferenceSessionId = null, conferenceTransition = false)
            notifyChanged()
        }
    }

    internal suspend fun sendConferenceInvitation(sessionId:String,user:PalUser){
        val expected=callState?.takeIf{it.conferenceSessionId==sessionId}?:return
        val expectedCallId=expected.callId?:return
        try{
            inviteConference(sessionId,user.id,"call-invite:${UUID.randomUUID()}")
        }catch(cancelled:CancellationException){
            // Cancellation is rethrown so a cancelled coroutine is not shown as an invite error.
            throw cancelled
        }catch(e:Throwable){
            synchronized(conferenceMediaLock){
                // The call or session may have changed while the invite was suspended, so a stale
                // failure is dropped.
                if(closed||callState?.callId!=expectedCallId||callState?.conferenceSessionId!=sessionId)return
                setError("Не удалось пригласить ${user.displayName} в видеозвонок")
            }
        }
    }

    internal suspend fun launchConferenceRoom(
        connection:DesktopCallConferenceConnection,
        initialMicrophone:Boolean,
        initialCamera:Boolean,
        expectedCallId:String,
    ):Boolean{
        currentCoroutineContext().ensureActive()
        val sessionId=connection.session.id
        val callId=expectedCallId
        val connected=CompletableDeferred<Boolean>()
        try{
            synchronized(conferenceMediaLock){
                if(closed||callState?.callId!=callId||callState?.conferenceSessionId!=sessionId)return false
                closeConferenceRoom()
                conferenceRoomSessionId=sessionId
                conferenceRoomConnection=connected
                conferenceRoomFailed=false
                val launched=launchRoom(
                    DesktopConferenceRoomRequest(
                        grant=connection.grant,
                        initialMicrophone=initialMicrophone,
                        initialCamera=initialCamera,
                        initialSound=initialMicrophone&&backgroundSoundEnabled,
                        onStarted={},
                        onState={
                            launchConferenceRoomState(this,sessionId,callId,connected,it)
                        },
                        onParticipant={
                            launchConferenceRoomParticipant(this,sessionId,callId,connected,it)
                        },
                        onRemoved={
                            launchConferenceRoomParticipantId(this,sessionId,callId,connected,it)
                        },
                        onAudio={
                            launchConferenceRoomAudio(this,sessionId,callId,connected,it)
                        },
                        onVideo={
                            launchConferenceRoomVideo(this,sessionId,callId,connected,it)
                        },
                        onError={
                            launchConferenceRoomMessage(
                                this,connected,callId,sessionId,it
                            )
                        },
                        onClosed={
                            launchConferenceRoomClosed(this,connected,callId,sessionId)
                        },
                    )
                )
                // Callbacks can arrive during launchRoom. The handle is kept only while this
                // launch is still current, and is closed otherwise so no orphan room stays open.
                if(launchConferenceRoomCurrent(this,callId,sessionId,connected))conferenceRoomHandle=launched else launched.close()
            }
            // Waits 32000 ms, 32 seconds. A timeout yields null, which counts as not ready.
            val ready=withTimeoutOrNull(32000L){
                launchConferenceRoomReady(connected)
            }==true
            if(!ready)closeConferenceConnection(connected)
            // Re-checked after the wait because the room may have been replaced, or may have
            // reported a failure, in the meantime.
            return ready&&synchronized(conferenceMediaLock){
                launchConferenceRoomCurrent(this,callId,sessionId,connected)&&!conferenceRoomFailed
            }
        }catch(failure:Throwable){
            closeConferenceConnection(connected)
            throw failure
        }
    }

    private fun handleConferenceRoomState(
        sessionId:String,
        event:PalNativeRoomState,
    ){
        // Events from a room that has since been replaced, or from a session the call has left,
        // are ignored.
        if(conferenceRoomSessionId!=sessionId)return
        if(callState?.conferenceSessionId!=sessionId)return
        diagnostics.event(
            "conference_state",
            "value" to event.connection,
            "microphone" to event.microphone,
            "camera" to event.camera,
        )
        // Both waiters are released with false. complete does nothing if a value was already set.
        if(event.connection=="disconnected"){
            conferenceRoomFailed=true
            conferenceRoomConnection?.complete(false)
            conferenceMediaReady?.complete(false)
        }
        if(event.connection=="connected")conferenceRoomConnection?.complete(true)
        // The expected media and its signal are read together under the lock so they belong to the
        // same request.
        val(expectedMedia,mediaReady)=synchronized(conferenceMediaLock){
            conferenceExpectedMedia to conferenceMediaReady
        }
        // Media counts as ready only once connected with microphone and camera matching what was
        // requested.
        if(
            expectedMedia!=null&&
            event.connection=="connected"&&
            event.microphone==expectedMedia.first&&
            event.camera==expectedMedia.second&&
            mediaReady!=null
        ){
            mediaReady.complete(true)
        }
        // Until the conference is active, only the waiters are updated, never the UI state.
        if(!conferenceActive)return
        microphoneEnabled=event.microphone
        cameraEnabled=event.camera
        if(event.connection=="disconnected"){
            fail(callState?.callId?:return,"Связь с групповой комнатой потеряна")
        }else notifyChanged()
    }

}
