/*
 * Lists admin right keys with their Russian labels and decides which management actions an actor
 * may take from its role, id and permission keys. Owners skip the permission set in the topic,
 * join-request and grant checks, while edit and removal checks still need the matching key.
 */
package drabenor.windows.model

val palConversationAdminRights = listOf(
    "edit_profile" to "Изменение профиля",
    "post_messages" to "Публикация сообщений",
    "delete_messages" to "Удаление сообщений",
    "ban_members" to "Блокировка участников",
    "invite_members" to "Добавление участников",
    "pin_messages" to "Закрепление сообщений",
    "manage_auto_delete" to "Автоудаление сообщений",
    "manage_members" to "Удаление участников",
    "manage_streams" to "Управление трансляциями",
    "manage_admins" to "Добавление администраторов",
    "manage_topics" to "Управление темами",
)

/**
 * Only the owner may edit the owner target. Any other target needs manage_admins, and an admin
 * target also needs the actor to be the owner or that same admin.
 */
internal fun canEditManagedMember(
    actorRole: String,
    actorId: String?,
    permissions: Set<String>,
    targetRole: String,
    targetId: String,
): Boolean = when (targetRole) {
    "owner" -> actorRole == "owner" && actorId == targetId
    else -> permissions.contains("manage_admins") &&
        (actorRole == "owner" || targetRole != "admin" || targetId == actorId)
}

/**
 * No one may remove themselves or the owner, and only the owner may remove an admin. Banning needs
 * ban_members, while plain removal needs manage_members.
 */
internal fun canRemoveManagedMember(
    actorRole: String,
    actorId: String?,
    permissions: Set<String>,
    targetRole: String,
    targetId: String,
    ban: Boolean,
): Boolean = actorId != targetId && targetRole != "owner" &&
    (targetRole != "admin" || actorRole == "owner") &&
    permissions.contains(if (ban) "ban_members" else "manage_members")

/**
 * Because && binds tighter than ||, an owner passes whatever its permissions are.
 */
internal fun canManageConversationTopics(
    role: String,
    permissions: Set<String>,
): Boolean = role == "owner" || role == "admin" && permissions.contains("manage_topics")

/**
 * Only group and channel kinds qualify, and a non-owner admin also needs invite_members.
 */
internal fun canReviewConversationJoinRequests(
    kind: String,
    role: String,
    permissions: Set<String>,
): Boolean = kind in setOf("group", "channel") && (
    role == "owner" || role == "admin" && permissions.contains("invite_members")
)

/**
 * Returns EDIT unless page already equals the entry page, in which case it returns null.
 */
internal fun managementBackPage(
    page: PalManagementPage,
    entry: PalManagementPage,
): PalManagementPage? = page.takeIf { it != entry }?.let { PalManagementPage.EDIT }

/**
 * An admin may grant only rights it holds itself and never manage_topics; for example, an admin
 * holding post_messages may grant that right but not manage_topics.
 */
internal fun canGrantConversationAdminRight(
    role: String,
    permissions: Set<String>,
    right: String,
): Boolean = role == "owner" || role == "admin" &&
    right != "manage_topics" && permissions.contains(right)
