/*
 * Holds the state of one desktop call and its conference room, with injected functions for sending
 * conference invites and launching native rooms, and fields for UI state, media toggles, a peer
 * connection and conference migration signals.
 */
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

/**
 * Both function parameters come from the caller, so invite and room-launch behaviour is set at
 * construction rather than built in; the invite function suspends.
 */
class DesktopCallManager(
    private val inviteConference:suspend(String,String,String?)->DesktopCallConferenceInviteResult,
    private val launchRoom:(DesktopConferenceRoomRequest)->PalNativeRoomHandle,
    internal val diagnostics:DesktopCallDiagnostics,
):AutoCloseable{
    /**
     * Volatile, so a write on one thread is seen by reads on other threads without locking.
     */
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
    /**
     * A plain object that serves as a monitor for synchronized blocks.
     */
    private val conferenceMediaLock=Any()
    private var conferenceMediaReady:CompletableDeferred<Boolean>?=null
    private var conferenceExpectedMedia:Pair<Boolean,Boolean>?=null
    private var hostedConferenceRevision:Long?=null
    @Volatile private var conferenceActive=false
    @Volatile private var backgroundSoundEnabled=false

    /**
     * Pairs a call id with a session id.
     */
    private class ConferenceReplacement(val callId: String, val sessionId: String)





}
