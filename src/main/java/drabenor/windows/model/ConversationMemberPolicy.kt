/*
 * Member permission checks for conversations; both require a group or channel kind and a non-guest
 * current role.
 */
package drabenor.windows.model

fun canInviteConversationMembers(conversation: PalConversation): Boolean =
    conversation.kind in setOf("group", "channel") &&
        conversation.role != "guest" &&
        ("invite_members" in conversation.adminPermissions ||
            "invite_members" in (conversation.memberActions ?: emptySet()))

/**
 * The caller, blank ids and owners are never removable; admins only when the current role is
 * owner, and ban checks ban_members instead of manage_members.
 */
fun canRemoveConversationMember(
    conversation: PalConversation,
    member: PalUser,
    currentUserId: String?,
    ban: Boolean,
): Boolean =
    conversation.kind in setOf("group", "channel") &&
        conversation.role != "guest" &&
        member.id.isNotBlank() &&
        member.id != currentUserId &&
        member.role != "owner" &&
        (member.role != "admin" || conversation.role == "owner") &&
        (if (ban) "ban_members" else "manage_members") in conversation.adminPermissions
