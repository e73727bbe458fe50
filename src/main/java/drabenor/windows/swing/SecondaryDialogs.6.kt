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

// This file holds part of the top-level dialog functions in this package: the add-members,
// user-profile, common-spaces and move dialogs, and the helpers they share.
fun showAddMembersDialog(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation,
    onSaved: () -> Unit = {}
) {
    if (!conversation.canInviteConversationMembers()) return
    val dialog = secondaryDialog(
        parent,
        if (conversation.kind == "channel") "Добавить подписчиков" else "Добавить участников",
        560,
        640,
        false
    )
    // The account token is captured at open time so that results arriving after an account switch
    // are ignored. onSaved runs only while the same session is still active.
    val accountToken = controller.session?.token
    val picker = ConversationMemberPickerPanel(controller, conversation, onSaved = {
        dialog.dispose()
        if (controller.session?.token == accountToken) onSaved()
    })
    dialog.content.add(picker)
    // Snapshots from another account, or any that arrive after the dialog is disposed, must not
    // touch the picker.
    val removeListener = controller.addListener { snapshot ->
        if (snapshot.session?.token != accountToken || !dialog.isDisplayable) return@addListener
        picker.setGroupManagementBusy(snapshot.action == AppAction.GroupManagementSubmit)
        // An error is shown only once no action is running, so a failure does not overlap the busy
        // state.
        if (snapshot.action == null && snapshot.error != null) picker.setError(snapshot.error)
    }
    dialog.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent) {
            // Both the picker and the controller listener are released on close. Without this, the
            // listener would keep receiving snapshots for a dead dialog.
            picker.close()
            removeListener.close()
        }
    })
    // Loading starts only after the window is shown, so the picker is already visible while it
    // fills.
    dialog.openAfterShown { picker.load() }
}

/** Name and @handle stacked for a user row. */
private fun rowTextForUser(user: PalUser) = JPanel().apply {
    isOpaque = false
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    add(rawLabel(user.displayName, 12, PalColors.INK, true))
    add(label("@${user.handle}", 10, PalColors.MUTED))
}

fun showUserProfileDialog(parent: Component, controller: DesktopController, user: PalUser) {
    val dialog = secondaryDialog(parent, "Профиль", 920, 760, false)
    dialog.dialog.minimumSize = Dimension(640, 480)
    val profile = UserProfilePanel(controller, user, dialog::dispose)
    val header = JPanel(BorderLayout()).apply {
        background = PalColors.SURFACE
        border = BorderFactory.createEmptyBorder(8, 14, 0, 14)
        val back = flatButton("‹ Назад") { dialog.dispose() }
        back.isFocusPainted = true
        add(back, BorderLayout.WEST)
        val menu = flatButton("", LineIcon(Glyph.MORE, PalColors.INK, 22)) {}
        menu.toolTipText = "Действия профиля"
        menu.accessibleContext.accessibleName = menu.toolTipText
        menu.isFocusPainted = true
        menu.addActionListener { profile.menu(menu) }
        add(menu, BorderLayout.EAST)
    }
    val body = JPanel(BorderLayout()).apply {
        add(header, BorderLayout.NORTH)
        add(profile, BorderLayout.CENTER)
    }
    val host = WorkspaceReaderHost(body)
    dialog.content.add(host, BorderLayout.CENTER)

    // Escape closes an open menu first and only then leaves the profile host. The reader host
    // gets the first Back step before the dialog closes.
    fun goBack() {
        val selection = MenuSelectionManager.defaultManager()
        if (selection.selectedPath.isNotEmpty()) {
            selection.clearSelectedPath()
            return
        }
        if (!host.back()) dialog.dispose()
    }
    dialog.dialog.rootPane.bind("ESCAPE", ::goBack)
    dialog.dialog.addWindowListener(object : WindowAdapter() {
        // Private profile data is suspended whenever the window loses focus and resumed when it
        // regains it.
        override fun windowActivated(event: WindowEvent) = profile.resume()
        override fun windowDeactivated(event: WindowEvent) = profile.suspendPrivateData()
        override fun windowClosed(event: WindowEvent) = profile.close()
    })
    dialog.openAfterShown(profile::resume)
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
            // A null result means the lookup failed. The error text is shown, or a generic
            // collapsed text if none was given.
            if (spaces == null) {
                summary.text = error ?: PalText.COMMON_COLLAPSED
                return@commonUserSpaces
            }
            val total = spaces.chats.size + spaces.channels.size
            // The summary picks the word form by count: 1 gives the singular text, 3 the "few"
            // text, and 7 gives "7 " followed by the "many" text.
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

private fun addCommonConversationSection(
    target: JPanel,
    title: String,
    items: List<PalConversation>,
    controller: DesktopController,
    dialog: SecondaryDialog,
    onOpened: () -> Unit
) {
    target.add(label(title, 14, PalColors.DEEP_BLUE, true))
    target.add(vGap(7))
    if (items.isEmpty()) {
        target.add(label("Общих пространств в этом разделе нет", 11, PalColors.MUTED))
    } else {
        items.forEach { conversation ->
            val row = ConversationButton {
                controller.openConversationLink(conversation.id)
                dialog.dispose()
                onOpened()
            }.apply {
                layout = BorderLayout(10, 0)
                // The height cap stops BoxLayout from stretching rows vertically, while the width
                // may still fill the panel.
                maximumSize = Dimension(Int.MAX_VALUE, 58)
                add(JLabel(conversationAvatarIcon(controller, conversation, 40)), BorderLayout.WEST)
                add(JPanel().apply {
                    isOpaque = false
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    add(rawLabel(conversation.title, 12, PalColors.INK, true))
                    add(label("${conversation.memberCount} участников", 10, PalColors.MUTED))
                }, BorderLayout.CENTER)
                add(JLabel(LineIcon(Glyph.FORWARD, PalColors.BLUE, 17)), BorderLayout.EAST)
            }
            target.add(row)
        }
    }
    target.add(vGap(15))
}

fun showMoveDialog(
    parent: Component,
    controller: DesktopController,
    message: PalMessage,
    conversations: List<PalConversation>,
    onChanged: () -> Unit = {}
) {
    // Targets are computed once. They exclude the message's own conversation, conversations the
    // user cannot post to, and blocked ones.
    val targets = conversations.filter {
        it.id != message.conversationId && it.canPost && !it.blocked
    }
    val dialog = secondaryDialog(parent, "Переместить сообщение", 520, 610)
    val search = JTextField().apply {
        maximumSize = Dimension(Int.MAX_VALUE, 40)
        enableSearchClearButton(this)
    }
    val list = JPanel().apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    fun rebuild() {
        // Matching ignores case and surrounding spaces. An empty query matches every target.
        val query = search.text.trim()
        list.removeAll()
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
                // The saved-messages target gets a bookmark glyph instead of its kind's glyph.
                add(JLabel(LineIcon(if (target.avatarName == AVATAR_SAVED) Glyph.BOOKMARK else target.kind.conversationGlyph(), PalColors.BLUE, 17)), BorderLayout.EAST)
            })
            list.add(vGap(6))
        }
        // Each match adds a row plus a gap, so an empty list means no target matched.
        if (list.componentCount == 0) list.add(label(PalText.NOTHING_FOUND, 12, PalColors.MUTED))
        // Revalidation and repaint are needed after removeAll and add, or the list would not
        // redraw.
        list.revalidate()
        list.repaint()
    }
    search.document.addDocumentListener(simpleDocumentListener(::rebuild))
    dialog.body.add(search)
    dialog.body.add(vGap(12))
    dialog.body.add(JScrollPane(list).apply { border = null; viewport.isOpaque = false; isOpaque = false })
    // Close the move dialog when the account changes.
    closeMessageDialogOnAccountChange(dialog.dialog, controller)
    // The first build runs before opening, so the full target list is visible immediately.
    rebuild()
    dialog.open()
}
