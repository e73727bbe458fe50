/*
 * Carries a join outcome: an optional conversation plus a pending flag, defaulting null and false.
 */
package drabenor.windows.model

internal data class PalInvitationJoinResult(
    val conversation: PalConversation? = null,
    val pending: Boolean = false,
)
