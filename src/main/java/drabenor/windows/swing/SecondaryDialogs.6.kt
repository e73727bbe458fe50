/*
 * Builds three Swing dialogs on top of secondaryDialog: one for adding members to a conversation,
 * one listing the chats and channels shared with a user, and one for picking a conversation to
 * move a message into. Each function fills the dialog's content or body and then opens it. The
 * first two defer loading until the dialog is shown, through openAfterShown. The add-members
 * dialog captures the session token at open and checks it in every later callback, so results from
 * a different session are dropped.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.MenuSelectionManager
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalUser
import drabenor.windows.model.canInviteConversationMembers
import drabenor.windows.state.DesktopController

// Repeats of showAddMembersDialog, showCommonSpacesDialog and showMoveDialog (SecondaryDialogs.kt)
// with their inline bodies, written against another model (PalText, AppAction, AVATAR_SAVED);
// SecondaryDialogs.kt keeps the hoisted bodies. Kept out of the build.

fun showAddMembersDialog(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation,
    onSaved: () -> Unit = {}
) {
    // Nothing is shown when the conversation does not allow inviting members.
    if (!conversation.canInviteConversationMembers()) return
    val dialog = secondaryDialog(
        parent,
        if (conversation.kind == "channel") "Добавить подписчиков" else "Добавить участников",
        560,
        640,
        false
    )
    // This token is compared in the callbacks below, so a save or snapshot arriving under a
    // session with a different token does nothing beyond closing the dialog.
    val accountToken = controller.session?.token
    // The dialog is disposed on every save, but the caller's onSaved runs only while the session
    // token still matches.
    val picker = ConversationMemberPickerPanel(controller, conversation, onSaved = {
        dialog.dispose()
        if (controller.session?.token == accountToken) onSaved()
    })
    dialog.content.add(picker)
    val removeListener = controller.addListener { snapshot ->
        if (snapshot.session?.token != accountToken || !dialog.isDisplayable) return@addListener
        picker.setGroupManagementBusy(snapshot.action == AppAction.GroupManagementSubmit)
        // The error is shown only once no action is running, so it does not appear mid-submit.
        if (snapshot.action == null && snapshot.error != null) picker.setError(snapshot.error)
    }
    // windowClosed fires after dispose, so closing the picker and removing the listener here stops
    // snapshots from reaching a closed dialog.
    dialog.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent) {
            picker.close()
            removeListener.close()
        }
    })
    dialog.openAfterShown { picker.load() }
}

fun showCommonSpacesDialog(parent: Component, controller: DesktopController, user: PalUser, onOpened: () -> Unit = {}) {
    val dialog = secondaryDialog(parent, "Общее с ${user.displayName}", 620, 680)
    val summary = label("Проверяем общие пространства…", 14, PalColors.BLUE, true)
    val list = JPanel().apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    dialog.body.add(summary)
    dialog.body.add(vGap(10))
    dialog.body.add(JScrollPane(list).apply { border = null; viewport.isOpaque = false; isOpaque = false })
    dialog.openAfterShown {
        controller.commonUserSpaces(user.id) { spaces, error ->
            if (!dialog.isDisplayable) return@commonUserSpaces
            // A null result is treated as a failure: the summary shows the error text, or a
            // fallback text when the error is null.
            if (spaces == null) {
                summary.text = error ?: PalText.COMMON_COLLAPSED
                return@commonUserSpaces
            }
            val total = spaces.chats.size + spaces.channels.size
            // The count chooses the wording; for example, 1 chat plus 2 channels gives 3, which is
            // COMMON_SPACE_FEW, while 7 gives "7 " followed by COMMON_SPACE_MANY, the only case
            // that shows the number.
            summary.text = when (total) {
                0 -> PalText.NO_COMMON_SPACES
                1 -> PalText.COMMON_SPACE_SINGULAR
                in 2..4 -> PalText.COMMON_SPACE_FEW
                else -> "$total ${PalText.COMMON_SPACE_MANY}"
            }
            addCommonConversationSection(list, PalText.CHATS_SECTION, spaces.chats, controller, dialog, onOpened)
            addCommonConversationSection(list, PalText.CHANNELS_SECTION, spaces.channels, controller, dialog, onOpened)
        }
    }
}

fun showMoveDialog(
    parent: Component,
    controller: DesktopController,
    message: PalMessage,
    conversations: List<PalConversation>,
    onChanged: () -> Unit = {}
) {
    // Offers only conversations other than the message's own that allow posting and are not
    // blocked.
    val targets = conversations.filter {
        it.id != message.conversationId && it.canPost && !it.blocked
    }
    val dialog = secondaryDialog(parent, "Переместить сообщение", 520, 610)
    val search = JTextField().apply {
        maximumSize = Dimension(Int.MAX_VALUE, 40)
        enableSearchClearButton(this)
    }
    val list = JPanel().apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    // Clears and refills the list from the current query; it runs on each search edit and once
    // before opening.
    fun rebuild() {
        val query = search.text.trim()
        list.removeAll()
        // The match is a case-insensitive substring check, so an empty query lists every target.
        targets.filter { it.title.contains(query, true) }.forEach { target ->
            list.add(ConversationButton {
                controller.moveMessage(message, target)
                dialog.dispose()
                onChanged()
            }.apply {
                layout = BorderLayout(10, 0)
                maximumSize = Dimension(Int.MAX_VALUE, 58)
                add(JLabel(conversationAvatarIcon(controller, target, 38)), BorderLayout.WEST)
                add(rawLabel(target.title, 12, PalColors.INK, true), BorderLayout.CENTER)
                // Saved-messages conversations get a bookmark glyph; others get their kind's
                // glyph.
                add(JLabel(LineIcon(if (target.avatarName == AVATAR_SAVED) Glyph.BOOKMARK else target.kind.conversationGlyph(), PalColors.BLUE, 17)), BorderLayout.EAST)
            })
            list.add(vGap(6))
        }
        // The list is empty only when no target matched, because each match adds two components.
        if (list.componentCount == 0) list.add(label(PalText.NOTHING_FOUND, 12, PalColors.MUTED))
        // Revalidate and repaint are needed after removeAll and add so the visible list updates.
        list.revalidate()
        list.repaint()
    }
    search.document.addDocumentListener(simpleDocumentListener(::rebuild))
    dialog.body.add(search)
    dialog.body.add(vGap(12))
    dialog.body.add(JScrollPane(list).apply { border = null; viewport.isOpaque = false; isOpaque = false })
    // Close the move dialog when the account changes.
    closeMessageDialogOnAccountChange(dialog.dialog, controller)
    rebuild()
    dialog.open()
}
