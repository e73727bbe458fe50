/*
 * Immutable snapshot of one desktop call for the UI: who and where, audio or video, direction,
 * phase, optional conference details and whether audio and video may be published.
 */
package drabenor.windows.calls

import drabenor.windows.model.PalUser

data class DesktopCallUiState(
    val callId: String,
    val conversationId: String,
    val conversationTitle: String,
    val remoteUser: PalUser,
    val video: Boolean,
    val incoming: Boolean,
    val phase: DesktopCallPhase,
    val connectedAtMillis: Long? = null,
    val conferenceSessionId: String? = null,
    val conferenceTransition: Boolean = false,
    val fromInvitationLink: Boolean = false,
    val squadPalMaterialId: String? = null,
    val canPublishAudio: Boolean = true,
    val canPublishVideo: Boolean = true,
)
