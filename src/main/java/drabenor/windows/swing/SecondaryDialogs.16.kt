package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.JTextField
import kotlin.jvm.internal.Ref
import drabenor.windows.model.PalCommonSpaces
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalMessageSearchResults
import drabenor.windows.model.canInviteConversationMembers
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot

// ── Managed conversation ─────────────────────────────────────────

// Saves the edited settings, but only while the same account is signed in and the dialog is still open.
private fun showManagedConversationDialogSave(
    controller: DesktopController,
    accountToken: String,
    dialog: SecondaryDialog,
    accessValues: LinkedHashMap<String, String>,
    joinValues: LinkedHashMap<String, String>,
    linkedChats: List<PalConversation>,
    linked: JComboBox<String>,
    saveSettings: Ref.ObjectRef<JButton>,
    saveStatus: ContentBodyText,
    title: JTextField,
    description: JTextArea,
    comments: JCheckBox,
    access: JComboBox<String>,
    join: JComboBox<String>,
    conversation: PalConversation,
    canEditProfile: Boolean,
) {
    if (controller.session?.token != accountToken || !dialog.dialog.isDisplayable) return
    // The selected label must be one of the map's values, otherwise first throws
    // NoSuchElementException. The same holds for the join selection.
    val accessKey = accessValues.entries.first { it.value == access.selectedItem }.key
    val joinKey = joinValues.entries.first { it.value == join.selectedItem }.key
    // The first entry of the combo box means "no linked chat".
    val linkedId = linkedChats.getOrNull(linked.selectedIndex - 1)?.id
    // Disabling the button before the request keeps a second save from starting while this one is
    // pending.
    saveSettings.element.isEnabled = false
    saveStatus.isVisible = false
    controller.updateManagedConversation(
        showManagedConversationDialogCurrentSpace(controller, conversation),
        title.text,
        description.text,
        accessKey,
        joinKey,
        linkedId,
        comments.isSelected,
    ) { saved, error ->
        showManagedConversationDialogOnSaved(dialog, saveSettings, canEditProfile, saveStatus, saved, error)
    }
}

private fun showManagedConversationDialogOnState(
    accountToken: String,
    members: Ref.ObjectRef<CommunityPagedPanel>,
    dialog: SecondaryDialog,
    memberSummary: JLabel,
    addMembers: JButton,
    controller: DesktopController,
    conversation: PalConversation,
    snapshot: DesktopSnapshot,
) {
    // A different or absent session closes the member panel and the dialog. Otherwise the count
    // and the invite button are refreshed, and the button stays off while busy.
    if (snapshot.session?.token != accountToken) {
        members.element.close()
        dialog.dispose()
    } else {
        memberSummary.text = "Участники · " + showManagedConversationDialogCurrentSpace(controller, conversation).memberCount
        addMembers.isEnabled =
            canInviteConversationMembers(showManagedConversationDialogCurrentSpace(controller, conversation)) && !snapshot.busy
    }
}

// ── Add Members ──────────────────────────────────────────────────

private fun showAddMembersDialogOnState(
    token: String,
    panel: ConversationMemberPickerPanel,
    dialog: SecondaryDialog,
    snapshot: DesktopSnapshot,
) {
    // A change of account closes the picker along with the dialog.
    if (snapshot.session?.token != token) {
        panel.close()
        dialog.dispose()
    }
}

// ── Common spaces ────────────────────────────────────────────────

private fun showCommonSpacesDialogOnLoaded(
    dialog: SecondaryDialog,
    summary: JLabel,
    list: JPanel,
    controller: DesktopController,
    onOpened: () -> Unit,
    spaces: PalCommonSpaces?,
    error: String?,
) {
    // The load can finish after the dialog was closed, and then the answer is ignored.
    if (!dialog.dialog.isDisplayable) return
    if (spaces == null) {
        // A null error falls back to the generic failure text.
        summary.text = error ?: "Не удалось загрузить общие пространства"
        summary.foreground = PalColors.DANGER
        return
    }
    summary.text = if (spaces.totalCount == 0) "Общих пространств пока нет" else "Найдено: " + spaces.totalCount
    summary.foreground = if (spaces.totalCount == 0) PalColors.MUTED else PalColors.GREEN
    // Clearing the list first means a repeated load replaces the sections instead of adding to
    // them.
    list.removeAll()
    addCommonConversationSection(list, "Групповые чаты", spaces.chats, controller, dialog, onOpened)
    addCommonConversationSection(list, "Каналы", spaces.channels, controller, dialog, onOpened)
    list.add(label("Сквад", 14, PalColors.DEEP_BLUE, true))
    list.add(vGap(7))
    if (spaces.bloggers.isEmpty()) {
        list.add(label("Общих подписок на блогеров нет", 11, PalColors.MUTED))
    } else {
        spaces.bloggers.forEach { blogger ->
            list.add(profileSubscriptionRow(controller, blogger) {
                // The blog opens before the dialog closes, and onOpened runs last.
                controller.openBlogLink(blogger.handle)
                dialog.dispose()
                onOpened()
            })
        }
    }
    // Swing needs revalidate and repaint after children of a shown container change.
    list.revalidate()
    list.repaint()
}

// ── Move message ─────────────────────────────────────────────────

private fun showMoveDialogRebuild(
    search: JTextField,
    list: JPanel,
    targets: List<PalConversation>,
    dialog: SecondaryDialog,
    controller: DesktopController,
    message: PalMessage,
    onChanged: () -> Unit,
) {
    val query = search.text.trim()
    list.removeAll()
    // A blank query lists every target; otherwise the match is a case-insensitive substring of the
    // title.
    targets.filter { query.isBlank() || it.title.contains(query, ignoreCase = true) }.forEach { target ->
        list.add(
            ConversationButton {
                if (confirmAction(
                        dialog.dialog,
                        "Переместить сообщение?",
                        "Оно исчезнет из текущего диалога и появится в «" + target.title + "».",
                    )
                ) {
                    // The message moves only after confirmation, and the dialog closes right after
                    // the request is issued.
                    controller.moveMessage(message, target, onChanged)
                    dialog.dispose()
                }
            }.apply {
                layout = BorderLayout(10, 0)
                // The row may stretch to any width, but its height is capped at 62.
                maximumSize = Dimension(Int.MAX_VALUE, 62)
                add(JLabel(conversationAvatarIcon(controller, target, 42)), BorderLayout.WEST)
                add(rawLabel(target.title, 13, PalColors.INK, true), BorderLayout.CENTER)
                add(JLabel(LineIcon(Glyph.FORWARD, PalColors.BLUE, 18)), BorderLayout.EAST)
            },
        )
    }
    // The list was cleared above, so it is empty only when no title matched.
    if (list.componentCount == 0) {
        list.add(label("Подходящие чаты не найдены", 12, PalColors.MUTED))
    }
    list.revalidate()
    list.repaint()
}

// ── Message search ───────────────────────────────────────────────

// Applies a server search answer unless a newer request was started, the query changed or the dialog was closed.
private fun showMessageSearchDialogOnRemoteResults(
    generation: Long,
    requestGeneration: Ref.LongRef,
    search: JTextField,
    query: String,
    dialog: SecondaryDialog,
    remoteLoading: Ref.BooleanRef,
    remoteError: Ref.ObjectRef<String?>,
    remoteIds: Ref.ObjectRef<List<Pair<String, Long>>>,
    remoteHasMore: Ref.BooleanRef,
    counter: JLabel,
    results: JPanel,
    messages: List<PalMessage>,
    onSelect: (PalMessage) -> Unit,
    controller: DesktopController,
    conversation: PalConversation,
    value: PalMessageSearchResults?,
    error: String?,
) {
    // Each request carries its own generation, so late answers are dropped. For example, if
    // request 3 is still pending when request 4 starts, the counter reads 4 and the answer to 3 is
    // ignored.
    if (generation != requestGeneration.element) return
    if (search.text.trim() != query || !dialog.dialog.isDisplayable) return
    remoteLoading.element = false
    remoteError.element = error
    // A null result counts as no hits and no further pages, while the error text is kept exactly
    // as received.
    remoteIds.element = (value?.hits ?: emptyList()).map { it.id to it.sequence }
    remoteHasMore.element = value?.hasMore ?: false
    showMessageSearchDialogRebuild(
        search, counter, remoteLoading, remoteError, remoteHasMore,
        results, messages, remoteIds, dialog, onSelect, controller, conversation,
    )
}

// Newest messages first; matches text, sender, poll question and options, and attachment names.
private fun showMessageSearchDialogLocalMatches(messages: List<PalMessage>, query: String): List<PalMessage> =
    if (query.isBlank()) {
        // A blank query gives no local matches rather than every message.
        emptyList()
    } else {
        // asReversed is a view, and filter builds the new list.
        messages.asReversed().filter { message ->
            message.text.contains(query, ignoreCase = true) ||
                message.sender.displayName.contains(query, ignoreCase = true) ||
                (message.poll?.question ?: "").contains(query, ignoreCase = true) ||
                (message.poll?.options ?: emptyList()).any { it.text.contains(query, ignoreCase = true) } ||
                message.attachments.any { it.name.contains(query, ignoreCase = true) }
        }
    }
