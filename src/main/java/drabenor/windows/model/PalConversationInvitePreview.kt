/*
 * Pairs an invitation with title, kind and three flags, all false by default.
 */
package drabenor.windows.model

data class PalConversationInvitePreview(
    val invitation: PalConversationInvitation,
    val title: String,
    val kind: String,
    val requestApproval: Boolean = false,
    val pending: Boolean = false,
    val member: Boolean = false,
)
