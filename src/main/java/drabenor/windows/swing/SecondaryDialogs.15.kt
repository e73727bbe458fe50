package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.ActionEvent
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import kotlin.jvm.internal.Ref
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalUser
import drabenor.windows.model.canRemoveConversationMember
import drabenor.windows.state.DesktopController

private fun showCreateConversationDialogRebuildResults(
    search: JTextField,
    results: JPanel,
    selected: LinkedHashMap<String, PalUser>,
    kind: JComboBox<String>,
    controller: DesktopController,
    dialog: SecondaryDialog,
    selectedLabel: JLabel,
    users: List<PalUser>,
    query: String,
) {
    // Results for a query that is no longer in the search field are dropped.
    if (search.text.trim().removePrefix("@") != query) return
    results.removeAll()
    if (users.isEmpty()) {
        results.add(
            label(
                if (query.length < 2) {
                    "Введите имя или @логин"
                } else {
                    "Ничего не найдено"
                },
                12,
                PalColors.MUTED,
            ),
        )
    } else {
        users.forEach { user ->
            val checkbox = JCheckBox().apply {
                isOpaque = false
                // Selection lives in the map, not in the rows, so a user picked in an earlier
                // search shows as checked when they reappear.
                isSelected = selected.containsKey(user.id)
            }
            val row = ConversationButton {
                // Index 0 is a direct conversation. A click opens it at once and closes the
                // dialog. Any other kind toggles the user in the member selection instead.
                val managed = kind.selectedIndex != 0
                if (managed) {
                    // LinkedHashMap keeps members in the order they were picked. Clicking a
                    // selected user removes them.
                    if (selected.containsKey(user.id)) selected.remove(user.id) else selected[user.id] = user
                    checkbox.isSelected = selected.containsKey(user.id)
                    showCreateConversationDialogUpdateSelectionLabel(selectedLabel, selected)
                } else {
                    controller.startDirectConversation(user)
                    dialog.dispose()
                }
            }
            row.layout = BorderLayout(10, 0)
            // The row can grow to any width but stays 58 high, enough for the 40-pixel avatar plus
            // padding.
            row.maximumSize = Dimension(Int.MAX_VALUE, 58)
            row.preferredSize = Dimension(520, 58)
            row.add(JLabel(userAvatarIcon(controller, user, 40, false)), BorderLayout.WEST)
            row.add(
                JPanel().apply {
                    isOpaque = false
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    add(rawLabel(user.displayName, 13, PalColors.INK, true))
                    add(label("@${user.handle}", 11, PalColors.MUTED))
                },
                BorderLayout.CENTER,
            )
            row.add(checkbox, BorderLayout.EAST)
            results.add(row)
        }
    }
    results.revalidate()
    results.repaint()
}

private fun showCreateConversationDialogLambda11(search: JTextField, controller: DesktopController, results: JPanel, selected: LinkedHashMap<String, PalUser>, kind: JComboBox<String>, dialog: SecondaryDialog, selectedLabel: JLabel, it: ActionEvent) {
    val query = search.text.trim().removePrefix("@")
    // Queries under two characters are not sent to the search. The results show the prompt to type
    // a name instead.
    if (query.length < 2) {
        showCreateConversationDialogRebuildResults(
            search, results, selected, kind, controller, dialog, selectedLabel,
            emptyList(), query,
        )
    } else {
        controller.searchUsers(query) { users ->
            showCreateConversationDialogLambda110(
                query, search, results, selected, kind, controller, dialog, selectedLabel,
                users,
            )
        }
    }
}

private fun showCreateConversationDialogUpdateKind(
    kind: JComboBox<String>,
    managedFields: JPanel,
    selectedLabel: JLabel,
    submit: JButton,
    results: JPanel,
    dialog: SecondaryDialog,
) {
    // Member selection, its label and the submit button exist only for managed kinds, not for
    // direct conversations.
    val managed = kind.selectedIndex != 0
    managedFields.isVisible = managed
    selectedLabel.isVisible = managed
    submit.isVisible = managed
    // Index 2 is a channel. Every other managed kind is created as a group.
    submit.text = if (kind.selectedIndex == 2) "Создать канал" else "Создать группу"
    results.components.forEach { it.repaint() }
    dialog.revalidate()
    dialog.repaint()
}

private fun showManagedConversationDialogRemoveMemberLambda11(members: Ref.ObjectRef<CommunityPagedPanel<PalUser>>, memberStatus: ContentBodyText, dialog: SecondaryDialog, controller: DesktopController, accountToken: String, saved: Boolean, error: String?) {
    // This runs when the removal completes. It is ignored if the dialog has closed or another
    // account is signed in, so it never touches a stale form.
    if (!showManagedConversationDialogCurrentForm(
            dialog,
            controller,
            accountToken,
        )
    ) {
        return
    }
    if (saved) {
        // On success the member list is reloaded so the removed user disappears. On failure the
        // list is left as it was.
        members.element.reload()
    } else {
        // The server error text is preferred. The fixed message is used only when none is given.
        memberStatus.text = error ?: "Не удалось удалить участника"
        memberStatus.isVisible = true
    }
    dialog.revalidate()
    dialog.repaint()
}

private fun showManagedConversationDialogLambda12_0(members: Ref.ObjectRef<CommunityPagedPanel<PalUser>>, dialog: SecondaryDialog, controller: DesktopController, accountToken: String) {
    if (showManagedConversationDialogCurrentForm(dialog, controller, accountToken)) {
        members.element.reload()
    }
}

private fun showManagedConversationDialogLambda15_0_0(dialog: SecondaryDialog, controller: DesktopController, user: PalUser, accountToken: String) {
    if (showManagedConversationDialogCurrentForm(dialog, controller, accountToken)) {
        showUserProfileDialog(dialog.dialog, controller, user)
    }
}

private fun showManagedConversationDialogLambda15_0_1(user: PalUser, controller: DesktopController, dialog: SecondaryDialog, memberStatus: ContentBodyText, accountToken: String, conversation: PalConversation, members: Ref.ObjectRef<CommunityPagedPanel<PalUser>>) {
    showManagedConversationDialogRemoveMember(
        controller,
        dialog,
        memberStatus,
        accountToken,
        conversation,
        members,
        user,
        false,
    )
}

private fun showManagedConversationDialogLambda15_0_2(user: PalUser, controller: DesktopController, dialog: SecondaryDialog, memberStatus: ContentBodyText, accountToken: String, conversation: PalConversation, members: Ref.ObjectRef<CommunityPagedPanel<PalUser>>) {
    showManagedConversationDialogRemoveMember(
        controller,
        dialog,
        memberStatus,
        accountToken,
        conversation,
        members,
        user,
        true,
    )
}

private fun showManagedConversationDialogManageLambda18(action: () -> Unit, dialog: SecondaryDialog, controller: DesktopController, accountToken: String) {
    // A click on a management button after the dialog closed or the account changed does nothing.
    if (showManagedConversationDialogCurrentForm(dialog, controller, accountToken)) action()
}

private fun showManagedConversationDialogLambda29_2(dialog: SecondaryDialog, saveSettings: Ref.ObjectRef<JButton>, canEditProfile: Boolean, saveStatus: ContentBodyText, saved: Boolean, error: String?) {
    // Only the dialog's displayability is checked here, not the account token.
    if (!dialog.dialog.isDisplayable) return
    if (saved) {
        dialog.dispose()
    } else {
        // The save button is re-enabled only when the profile is editable. A failed save by a user
        // without edit rights leaves it disabled.
        saveSettings.element.isEnabled = canEditProfile
        saveStatus.text = error ?: "Настройки не сохранены"
        saveStatus.isVisible = true
        dialog.revalidate()
        dialog.repaint()
    }
}

/**
 * Falls back to the passed-in conversation when the controller no longer lists one with the same
 * id.
 */
private fun showManagedConversationDialogCurrentSpace(
    controller: DesktopController,
    conversation: PalConversation,
): PalConversation = controller.conversations.firstOrNull { it.id == conversation.id } ?: conversation

// True while the dialog is still shown and the same account is signed in.
private fun showManagedConversationDialogCurrentForm(
    dialog: SecondaryDialog,
    controller: DesktopController,
    accountToken: String,
): Boolean = dialog.dialog.isDisplayable && controller.session?.token == accountToken

private fun showManagedConversationDialogUpdateJoinPolicy(
    access: JComboBox<String>,
    accessValues: LinkedHashMap<String, String>,
    join: JComboBox<String>,
    joinValues: LinkedHashMap<String, String>,
    canEditProfile: Boolean,
) {
    // A private space can only be joined by invitation. Choosing private forces invite_only and
    // locks the join selector. getValue throws if either key is absent from its map.
    val private = access.selectedItem == accessValues.getValue("private")
    if (private) join.selectedItem = joinValues.getValue("invite_only")
    join.isEnabled = canEditProfile && !private
}

private fun showManagedConversationDialogRemoveMember(
    controller: DesktopController,
    dialog: SecondaryDialog,
    memberStatus: ContentBodyText,
    accountToken: String,
    conversation: PalConversation,
    members: Ref.ObjectRef<CommunityPagedPanel<PalUser>>,
    user: PalUser,
    ban: Boolean,
) {
    if (!showManagedConversationDialogCurrentForm(dialog, controller, accountToken)) return
    // The permission check uses the controller's current copy of the space, not the snapshot the
    // dialog was opened with, so role changes since opening are respected.
    val currentSpace = showManagedConversationDialogCurrentSpace(controller, conversation)
    if (!canRemoveConversationMember(
            currentSpace,
            user,
            controller.session?.user?.id,
            ban,
        )
    ) {
        return
    }
    val confirmed = confirmAction(
        dialog.dialog,
        if (ban) "Удалить и заблокировать?" else "Удалить участника?",
        if (ban) {
            "Пользователь не сможет вернуться в это пространство."
        } else {
            "Он сможет вернуться согласно правилам вступления."
        },
    )
    // The confirmation is modal, so the dialog can close or the account can change while it is
    // open. Both are checked again before anything is sent.
    if (!confirmed || !showManagedConversationDialogCurrentForm(dialog, controller, accountToken)) return
    // The previous error is hidden before a new attempt, so only the latest outcome is shown.
    memberStatus.isVisible = false
    // The space is looked up again rather than reusing currentSpace, so the request carries the
    // controller's latest copy after the wait for confirmation.
    controller.removeConversationMember(
        showManagedConversationDialogCurrentSpace(controller, conversation),
        user,
        ban,
    ) { saved, error ->
        showManagedConversationDialogRemoveMemberLambda11(
            members,
            memberStatus,
            dialog,
            controller,
            accountToken,
            saved,
            error,
        )
    }
}

private fun showManagedConversationDialogLambda15(controller: DesktopController, dialog: SecondaryDialog, accountToken: String, conversation: PalConversation, memberStatus: ContentBodyText, members: Ref.ObjectRef<CommunityPagedPanel<PalUser>>, user: PalUser): List<PopupAction> {
    return buildList {
        // A stale dialog or a switched account yields an empty action list.
        if (showManagedConversationDialogCurrentForm(dialog, controller, accountToken)) {
            add(
                PopupAction(
                    "Открыть профиль",
                    Glyph.PERSON,
                ) {
                    showManagedConversationDialogLambda15_0_0(
                        dialog,
                        controller,
                        user,
                        accountToken,
                    )
                },
            )
            // Plain removal and remove-and-ban are checked separately, since the rule can allow
            // one without the other.
            if (canRemoveConversationMember(
                    showManagedConversationDialogCurrentSpace(
                        controller,
                        conversation,
                    ),
                    user,
                    controller.session?.user?.id,
                    false,
                )
            ) {
                add(
                    PopupAction(
                        "Удалить из пространства",
                        Glyph.LOGOUT,
                        true,
                    ) {
                        showManagedConversationDialogLambda15_0_1(
                            user,
                            controller,
                            dialog,
                            memberStatus,
                            accountToken,
                            conversation,
                            members,
                        )
                    },
                )
            }
            if (canRemoveConversationMember(
                    showManagedConversationDialogCurrentSpace(
                        controller,
                        conversation,
                    ),
                    user,
                    controller.session?.user?.id,
                    true,
                )
            ) {
                add(
                    PopupAction(
                        "Удалить и заблокировать",
                        Glyph.BLOCK,
                        true,
                    ) {
                        showManagedConversationDialogLambda15_0_2(
                            user,
                            controller,
                            dialog,
                            memberStatus,
                            accountToken,
                            conversation,
                            members,
                        )
                    },
                )
            }
        }
    }
}

private fun showManagedConversationDialogLambda16(dialog: SecondaryDialog, controller: DesktopController, accountToken: String, it: PalUser) {
    if (showManagedConversationDialogCurrentForm(dialog, controller, accountToken)) {
        showUserProfileDialog(dialog.dialog, controller, it)
    }
}

private fun showManagedConversationDialogManage(dialog: SecondaryDialog, controller: DesktopController, accountToken: String, title: String, action: () -> Unit) {
    dialog.body.add(
        outlinedButton(title) {
            showManagedConversationDialogManageLambda18(action, dialog, controller, accountToken)
        },
    )
}
