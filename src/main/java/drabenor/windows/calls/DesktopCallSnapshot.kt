/*
 * Holds one immutable, value-compared picture of a desktop call's visible state, with a default
 * for every field so a snapshot can be built from only the known values and changed through copy.
 */
package drabenor.windows.calls

import drabenor.windows.model.PalVideoStyle

/**
 * By default, microphone, camera, speaker, participant invites and call effects start enabled,
 * safety starts as PREPARING with risk strength 0, video flags start false, and state and the
 * message texts start null.
 */
internal data class DesktopCallSnapshot(
    val state: DesktopCallUiState? = null,
    val error: String? = null,
    val microphoneEnabled: Boolean = true,
    val cameraEnabled: Boolean = true,
    val speakerEnabled: Boolean = true,
    val hasLocalVideo: Boolean = false,
    val hasRemoteVideo: Boolean = false,
    val safetyState: DesktopCallSafetyState = DesktopCallSafetyState.PREPARING,
    val safetyFailureCode: String? = null,
    val safetyWarning: String? = null,
    val safetyWarningId: String? = null,
    val safetyRiskStrength: Float = 0f,
    val conferenceActive: Boolean = false,
    val participantInvitesEnabled: Boolean = true,
    val canInviteParticipants: Boolean = false,
    val canConfigureParticipantInvites: Boolean = false,
    val remoteEffectNotice: String? = null,
    val canSwitchCamera: Boolean = false,
    val virtualBackgroundEnabled: Boolean = false,
    val backgroundSoundEnabled: Boolean = false,
    val virtualBackgroundTitle: String? = null,
    val backgroundSoundTitle: String? = null,
    val callEffectsAvailable: Boolean = true,
    val videoStyle: PalVideoStyle = PalVideoStyle(),
    val conferenceParticipants: List<DesktopConferenceParticipant> = emptyList()
)
