package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import drabenor.windows.model.PalConversation
import drabenor.windows.state.DesktopController

fun showArchivedConversationsDialog(parent: Component, controller: DesktopController, conversations: List<PalConversation>) {
    val dlg = secondaryDialog(parent, "Архив", 540, 650)
    if (conversations.isEmpty()) {
        dlg.body.add(emptyPanel("Архив пуст", "Здесь будут скрытые диалоги и каналы"))
    } else {
        // Most recently updated conversations are listed first.
        conversations.sortedByDescending { it.updatedAt }.forEach { conversation ->
            dlg.body.add(ConversationButton {
                // The archive is disposed before the conversation opens, so choosing a row always
                // closes it.
                dlg.dispose()
                controller.openConversation(conversation)
            }.apply {
                layout = BorderLayout(10, 0)
                // Row height is capped at 66 px while the width may grow to fill the body.
                maximumSize = Dimension(Int.MAX_VALUE, 66)
                add(JLabel(conversationAvatarIcon(controller, conversation, 42)), BorderLayout.WEST)
                add(JPanel().apply {
                    isOpaque = false
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    add(rawLabel(conversation.title, 13, PalColors.INK, bold = true))
                    // Last message text, or the description when that text is blank
                    val preview = conversation.lastMessage?.text.orEmpty().ifBlank { conversation.description }
                    // The preview is cut to its first 72 characters, with no ellipsis added.
                    add(rawLabel(preview.take(72), 11, PalColors.MUTED))
                }, BorderLayout.CENTER)
                popupActions = { conversationPopupActions(dlg.dialog, controller, conversation) }
            })
        }
    }
    dlg.open()
}

fun showConversationProfileDialog(parent: Component, controller: DesktopController, conversation: PalConversation) {
    val profileUser = conversation.otherUser
    // A direct conversation whose otherUser is null skips both profile branches and falls through
    // to the plain title-and-description dialog below.
    if (conversation.kind == "direct" && profileUser != null) {
        showUserProfileDialog(parent, controller, profileUser)
        return
    }
    if (conversation.kind in setOf("group", "channel")) {
        showSpaceProfileDialog(parent, controller, conversation)
        return
    }
    val dlg = secondaryDialog(parent, conversation.title, 500, 360)
    dlg.body.add(ContentBodyText(conversation.title, 22))
    if (conversation.description.isNotBlank()) {
        dlg.body.add(vGap(12)); dlg.body.add(ContentBodyText(conversation.description))
    }
    dlg.open()
}
