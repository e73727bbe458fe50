/*
 * Holds a conference session's identity, title, revision number and participant-invite permission
 * flags.
 */
package drabenor.windows.calls

internal data class DesktopCallConferenceSession(
    val id: String,
    val title: String,
    val revision: Long,
    val participantInvitesEnabled: Boolean,
    val canManageParticipantInvites: Boolean
)
