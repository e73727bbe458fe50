/*
 * Holds the state of one desktop call, including media toggles, the conference room handle and
 * invite permissions, plus a caller-supplied suspend function that answers a conference session.
 */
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
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings in this scope.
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


}
