package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.Insets
import java.awt.event.ActionEvent
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.border.CompoundBorder

import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalTextEntity
import drabenor.windows.model.PalUser
import drabenor.windows.model.normalizePalPublicHandle
import drabenor.windows.state.DesktopController

fun showSpaceProfileDialog(parent: Component, controller: DesktopController, conversation: PalConversation) {
    val dialog = secondaryDialog(
        parent,
        if (conversation.kind == "channel") "Канал" else "Группа",
        650,
        720,
        false,
        false,
    )
    val panel = ConversationProfilePanel(controller, conversation, dialog::dispose)
    dialog.content.add(panel)
    dialog.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent) = panel.close()
    })
    dialog.open()
}

/**
 * The length check subtracts instead of adding offset and length, which cannot overflow. With a
 * 10-character description and offset 4, a length of 6 passes and 7 is dropped.
 */
fun conversationProfileDescriptionEntities(conversation: PalConversation): List<PalTextEntity> =
    conversation.descriptionLinks.mapIndexedNotNull { index, link ->
        // Links outside the description text are ignored.
        if (link.offset < 0 ||
            link.length <= 0 ||
            link.offset > conversation.description.length ||
            link.length > conversation.description.length - link.offset
        ) {
            return@mapIndexedNotNull null
        }
        val supported = when (link.action) {
            "channel_proposal" -> true
            "open_conversation" -> normalizePalPublicHandle(link.targetHandle.orEmpty()) != null
            else -> false
        }
        if (supported) {
            // The index is the link's position in descriptionLinks, counting dropped links, so the
            // href resolves back to the original link.
            PalTextEntity("link", link.offset, link.length, "space-action:$index")
        } else {
            null
        }
    }

internal fun spaceRow(title: String, glyph: Glyph, action: () -> Unit): JButton =
    actionRow(title, glyph, action = action).apply {
        font = palFont(15)
        margin = Insets(6, 0, 6, 0)
        isFocusPainted = true
        // Width is unbounded so the row can stretch; height stays at 44.
        maximumSize = Dimension(Int.MAX_VALUE, 44)
        preferredSize = Dimension(520, 44)
    }

fun spaceMemberRow(
    controller: DesktopController,
    user: PalUser,
    channel: Boolean,
    actions: (() -> List<PopupAction>)? = null,
    action: () -> Unit,
): ConversationButton =
    ConversationButton(action).apply {
        fun focusBorder(focused: Boolean): CompoundBorder =
            BorderFactory.createCompoundBorder(
                if (focused) {
                    BorderFactory.createLineBorder(PalColors.BLUE)
                } else {
                    BorderFactory.createEmptyBorder(1, 1, 1, 1)
                },
                BorderFactory.createEmptyBorder(4, 0, 4, 0),
            )

        layout = BorderLayout(12, 0)
        maximumSize = Dimension(Int.MAX_VALUE, 62)
        preferredSize = Dimension(460, 62)
        // The 1-pixel empty border matches the width of the focus line border, so content does not
        // shift when focus changes.
        border = focusBorder(false)
        isFocusable = true
        accessibleContext?.accessibleName = "${user.displayName}, @${user.handle}"
        // Enter and Space run the same action as a click, for keyboard users.
        inputMap.put(KeyStroke.getKeyStroke("ENTER"), "open-profile")
        inputMap.put(KeyStroke.getKeyStroke("SPACE"), "open-profile")
        actionMap.put("open-profile", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                action()
            }
        })
        addFocusListener(object : FocusAdapter() {
            override fun focusGained(e: FocusEvent?) {
                border = focusBorder(true)
            }

            override fun focusLost(e: FocusEvent?) {
                border = focusBorder(false)
            }
        })
        add(JLabel(userAvatarIcon(controller, user, 42)), BorderLayout.WEST)
        val column = ScrollableColumn().apply {
            add(rawLabel(user.displayName, 15, PalColors.INK, true))
            add(rawLabel("@${user.handle}", 13, PalColors.BLUE))
        }
        add(column, BorderLayout.CENTER)
        val side = JPanel(BorderLayout(8, 0)).apply {
            isOpaque = false
            // Unknown roles fall back to subscriber or member, depending on the channel flag.
            val roleText = when (user.role) {
                "owner" -> "Владелец"
                "admin" -> "Администратор"
                else -> if (channel) "Подписчик" else "Участник"
            }
            add(label(roleText, 12, PalColors.MUTED))
            if (actions != null) {
                val more = flatButton("", LineIcon(Glyph.MORE, PalColors.INK, 18)) {}.apply {
                    toolTipText = "Действия участника"
                    accessibleContext.accessibleName = "$toolTipText · ${user.displayName}"
                    isFocusPainted = true
                    preferredSize = Dimension(34, 36)
                }
                // actions() is called on each click, so the menu reflects current state; it opens
                // just below the button.
                more.addActionListener { showPopupMenu(more, 0, more.height, actions()) }
                add(more, BorderLayout.EAST)
            }
        }
        add(side, BorderLayout.EAST)
        popupActions = actions
    }

fun showConversationMembersDialog(parent: Component, controller: DesktopController, conversation: PalConversation) {
    conversationMemberDialog(
        parent,
        controller,
        conversation,
        if (conversation.kind == "channel") "Подписчики" else "Участники",
        false,
    )
}

fun chooseConversationMember(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation,
    title: String,
    includeUser: (PalUser) -> Boolean = { true },
): PalUser? = conversationMemberDialog(parent, controller, conversation, title, true, includeUser)

private fun conversationMemberDialog(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation,
    title: String,
    selectionOnly: Boolean,
    includeUser: (PalUser) -> Boolean = { true },
): PalUser? {
    // Guests get no member list: null is returned without opening a dialog.
    if (conversation.role == "guest") {
        return null
    }
    val shell = secondaryDialog(parent, title, 620, 660, false, false)
    var selected: PalUser? = null
    val panel = communityMembersPanel(controller, conversation, "members", false, includeUser) { user ->
        if (selectionOnly) {
            selected = user
            shell.dispose()
        } else {
            showUserProfileDialog(shell.dialog, controller, user)
        }
    }
    shell.content.add(panel)
    // Captured before the dialog opens; any later session change, including sign-out to a null
    // token, closes the dialog.
    val token = controller.session?.token
    // The dialog closes as soon as the session changes.
    val subscription = controller.addListener { snapshot ->
        if (snapshot.session?.token != token) {
            panel.close()
            shell.dispose()
        }
    }
    // Disposing the dialog, from either path, ends here, so the panel is released and the
    // controller listener is removed.
    shell.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent) {
            panel.close()
            subscription.close()
        }
    })
    shell.openAfterShown(panel::reload)
    // Only selection mode ever sets selected, and it is discarded if the session token changed
    // while the dialog was open, so a user from an old session is never returned.
    return selected.takeIf { controller.session?.token == token }
}
