/*
 * Builds a paged member list for one conversation and a dialog around it that shows members,
 * admins, blocked users, join requests or restricted members. communityMembersPanel connects a
 * CommunityPagedPanel to managedMembers through controller.communityRequest and filters each page
 * it gets back. showCommunityMembers picks a title, builds each row's popup actions from the
 * section and the viewer's permissions, then adds toolbar buttons. Menu actions and row clicks
 * check current() before doing anything, and a successful change reloads the panel and usually
 * refreshes the controller. current is bound only after the panel exists, and the first load waits
 * until the dialog is shown.
 */
package drabenor.windows.swing

import java.awt.Component
import javax.swing.JOptionPane

import drabenor.windows.data.decideJoinRequest
import drabenor.windows.data.managedMembers
import drabenor.windows.data.unblockMember
import drabenor.windows.localization.UiDialogs
import drabenor.windows.model.CommunityPage
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalUser
import drabenor.windows.model.canEditManagedMember
import drabenor.windows.model.canInviteConversationMembers
import drabenor.windows.model.canRemoveManagedMember
import drabenor.windows.model.canReviewConversationJoinRequests
import drabenor.windows.state.DesktopController

/**
 * Rows are keyed by PalUser.id. When actions is null, rows get no menu. The loader's current
 * argument is ignored, and the query, cursor and administrative flag are passed unchanged to
 * managedMembers.
 */
internal fun communityMembersPanel(
    controller: DesktopController,
    conversation: PalConversation,
    section: String,
    administrative: Boolean = true,
    include: (PalUser) -> Boolean = { true },
    actions: ((PalUser) -> List<PopupAction>)? = null,
    open: (PalUser) -> Unit
): CommunityPagedPanel<PalUser> = CommunityPagedPanel(
    key = PalUser::id,
    loader = { query, cursor, current, callback ->
        controller.communityRequest({ value, error ->
            callback(value?.let {
                // The filter runs on each page after it arrives, while nextCursor and totalCount
                // pass through untouched. A page of 20 that holds 3 admins therefore shows 17 rows
                // in the restricted section, and the total still counts all 20.
                CommunityPage(it.members.filter(include), it.nextCursor, it.totalCount)
            }, error)
        }) { api, token ->
            api.managedMembers(token, conversation.id, section, query, cursor, administrative)
        }
    },
    row = { user ->
        val menu = actions?.let { { it(user) } }
        spaceMemberRow(controller, user, conversation.kind == "channel", menu) { open(user) }
    }
)

fun showCommunityMembers(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation,
    section: String = "members",
    onPick: ((PalUser) -> Unit)? = null
) {
    // The else branch covers "members" and any unknown section. It labels by conversation kind, so
    // only a "channel" gets the subscriber wording.
    val title = when (section) {
        "admins" -> "Администраторы"
        "blocked" -> "Удалённые пользователи"
        "requests" -> "Заявки на вступление"
        "restricted" -> "Исключения"
        else -> if (conversation.kind == "channel") "Подписчики" else "Участники"
    }
    val shell = secondaryDialog(parent, title, 650, 720, false)
    // panel and current are lateinit because the action closures below refer to them before they
    // are assigned. They are read only when a user acts, which happens after the assignments in
    // this method.
    lateinit var panel: CommunityPagedPanel<PalUser>
    lateinit var current: () -> Boolean
    // Picker mode (onPick set) gives rows no popup menu at all. A row click then only returns the
    // user.
    val actions: ((PalUser) -> List<PopupAction>)? = if (onPick == null) {
        { value ->
            buildList {
                // If current() is false the menu is built empty, so a stale dialog offers no
                // actions.
                if (current()) {
                    // Permissions are read from the controller's latest copy of the conversation.
                    // The copy passed in is used only when the controller no longer lists it.
                    val fresh = controller.conversations.firstOrNull { it.id == conversation.id } ?: conversation
                    // self is null when there is no session, and it is passed as null into the
                    // permission checks below.
                    val self = controller.session?.user?.id
                    add(PopupAction("Открыть профиль", Glyph.PERSON, action = {
                        showUserProfileDialog(shell.dialog, controller, value)
                    }))
                    // Join requests get Accept and Reject only when the viewer may review requests
                    // for this kind, role and permission set. Otherwise the request rows offer
                    // just the profile action.
                    if (section == "requests" && canReviewConversationJoinRequests(
                            fresh.kind,
                            fresh.role,
                            fresh.adminPermissions
                        )
                    ) {
                        add(PopupAction("Принять", Glyph.CHECK, action = {
                            controller.communityRequest({ ok, error ->
                                if (current()) {
                                    // A non-null result counts as success. The panel reloads so
                                    // the decided request drops off, and the controller refreshes
                                    // conversation data.
                                    if (ok != null) {
                                        panel.reload()
                                        controller.refresh()
                                    } else {
                                        // When the error is null, a fixed fallback message is
                                        // shown instead.
                                        UiDialogs.showMessageDialog(
                                            shell.dialog,
                                            error ?: "Не удалось выполнить действие",
                                            title,
                                            JOptionPane.ERROR_MESSAGE
                                        )
                                    }
                                }
                            }) { api, token ->
                                api.decideJoinRequest(token, fresh.id, value.id, true)
                            }
                        }))
                        // Reject is the same call with the decision set to false. It is flagged
                        // destructive.
                        add(PopupAction("Отклонить", Glyph.DELETE, destructive = true, action = {
                            controller.communityRequest({ ok, error ->
                                if (current()) {
                                    if (ok != null) {
                                        panel.reload()
                                        controller.refresh()
                                    } else {
                                        UiDialogs.showMessageDialog(
                                            shell.dialog,
                                            error ?: "Не удалось выполнить действие",
                                            title,
                                            JOptionPane.ERROR_MESSAGE
                                        )
                                    }
                                }
                            }) { api, token ->
                                api.decideJoinRequest(token, fresh.id, value.id, false)
                            }
                        }))
                    } else if (section == "blocked" && fresh.adminPermissions.contains("ban_members")) {
                        // Unblock is offered only when the conversation's adminPermissions
                        // contains "ban_members".
                        add(PopupAction("Разблокировать", Glyph.LOCK, action = {
                            controller.communityRequest({ ok, error ->
                                if (current()) {
                                    if (ok != null) {
                                        panel.reload()
                                        controller.refresh()
                                    } else {
                                        UiDialogs.showMessageDialog(
                                            shell.dialog,
                                            error ?: "Не удалось выполнить действие",
                                            title,
                                            JOptionPane.ERROR_MESSAGE
                                        )
                                    }
                                }
                            }) { api, token -> api.unblockMember(token, fresh.id, value.id) }
                        }))
                    } else if (section !in setOf("requests", "blocked")) {
                        // The admin-rights entry depends on canEditManagedMember, which compares
                        // the viewer's role and permissions with the target's role and id.
                        if (canEditManagedMember(
                                fresh.role,
                                self,
                                fresh.adminPermissions,
                                value.role,
                                value.id
                            )
                        ) {
                            add(PopupAction("Права администратора", Glyph.SETTINGS, action = {
                                showAdvancedMemberManager(shell.dialog, controller, fresh, value) {
                                    panel.reload()
                                    controller.refresh()
                                }
                            }))
                        }
                        // Per-member restrictions apply only in groups, only to plain members, and
                        // never to the viewer. They also require "ban_members".
                        if (fresh.kind == "group" &&
                            fresh.adminPermissions.contains("ban_members") &&
                            value.role == "member" && value.id != self
                        ) {
                            add(PopupAction("Права участника", Glyph.LOCK, action = {
                                showMemberPermissions(shell.dialog, controller, fresh, value) {
                                    // Only the panel reloads here. Unlike the other changes, the
                                    // controller is not refreshed.
                                    panel.reload()
                                }
                            }))
                        }
                        // Looping false then true puts "remove" before "remove and block". Each
                        // entry appears only if canRemoveManagedMember allows that ban value, so a
                        // row can show none, one or both.
                        listOf(false, true).forEach { ban ->
                            if (canRemoveManagedMember(
                                    fresh.role,
                                    self,
                                    fresh.adminPermissions,
                                    value.role,
                                    value.id,
                                    ban
                                )
                            ) {
                                val label = if (ban) "Удалить и заблокировать" else "Удалить участника"
                                // The confirmation uses the label plus "?" as its question and the
                                // member's display name as its detail.
                                add(PopupAction(label, if (ban) Glyph.BLOCK else Glyph.LOGOUT, destructive = true, action = {
                                    if (confirmAction(shell.dialog, "$label?", value.displayName)) {
                                        controller.removeConversationMember(
                                            fresh,
                                            value,
                                            ban
                                        ) { updated, error ->
                                            if (current()) {
                                                // removeConversationMember reports success as the
                                                // updated conversation, null on failure.
                                                if (updated != null) {
                                                    panel.reload()
                                                    controller.refresh()
                                                } else {
                                                    UiDialogs.showMessageDialog(
                                                        shell.dialog,
                                                        error
                                                            ?: "Не удалось выполнить действие",
                                                        title,
                                                        JOptionPane.ERROR_MESSAGE
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }))
                            }
                        }
                    }
                }
            }
        }
    } else null
    // In the restricted section, only users whose role is "member" reach the list. Every other
    // section keeps all users.
    panel = communityMembersPanel(
        controller, conversation, section,
        include = { user -> section != "restricted" || user.role == "member" },
        actions = actions
    ) { user ->
        if (current()) {
            // In picker mode the dialog is disposed first, and then onPick receives the chosen
            // user.
            if (onPick != null) {
                shell.dispose()
                onPick(user)
            } else if (section == "restricted") {
                // In the restricted section, a click opens the member permission editor with the
                // latest conversation copy instead of the profile.
                val fresh = controller.conversations.firstOrNull { it.id == conversation.id } ?: conversation
                showMemberPermissions(shell.dialog, controller, fresh, user) { panel.reload() }
            } else {
                showUserProfileDialog(shell.dialog, controller, user)
            }
        }
    }
    panel.toolbar.add(outlinedButton("Обновить") { panel.reload() })
    // The invite check uses the conversation passed in, not the refreshed copy, while the add
    // dialog itself gets the fresh one.
    if (section == "members" && canInviteConversationMembers(conversation) && onPick == null) {
        panel.toolbar.add(outlinedButton("Добавить") {
            val fresh = controller.conversations.firstOrNull { it.id == conversation.id } ?: conversation
            showAddMembersDialog(shell.dialog, controller, fresh) { panel.reload() }
        })
    }
    if (section == "restricted") {
        panel.toolbar.add(outlinedButton("Добавить исключение") {
            val fresh = controller.conversations.firstOrNull { it.id == conversation.id } ?: conversation
            // This opens a second members dialog in picker mode. A picked admin, or the viewer
            // themselves, is silently ignored.
            showCommunityMembers(shell.dialog, controller, fresh, "members") { user ->
                if (user.role == "member" && user.id != controller.session?.user?.id) {
                    // The conversation is looked up again when the pick happens, because it may
                    // have changed while the picker was open.
                    val latest = controller.conversations.firstOrNull { it.id == conversation.id } ?: conversation
                    showMemberPermissions(shell.dialog, controller, latest, user) { panel.reload() }
                }
            }
        })
    }
    shell.content.add(panel)
    // bindCommunityDialog supplies the current() check that every action and click above relies
    // on.
    current = bindCommunityDialog(shell, controller, panel)
    // The first page loads only after the dialog is shown, not while it is being built.
    shell.openAfterShown { panel.reload() }
}
