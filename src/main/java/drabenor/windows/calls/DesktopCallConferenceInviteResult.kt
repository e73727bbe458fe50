/*
 * Holds the outcome of an invite: whether the invitee was already joined and whether the invite
 * was delivered.
 */
package drabenor.windows.calls

internal data class DesktopCallConferenceInviteResult(
    val sessionId: String,
    val alreadyJoined: Boolean,
    val delivered: Boolean
)
