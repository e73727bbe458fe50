/*
 * Shows a preview dialog for a public conversation reached through a message link or a public
 * handle, and lets the user join it, subscribe to it or manage an approval request. Both link
 * helpers pass the controller callbacks that lead into showPublicConversationPreview. Inside the
 * dialog, a local pending flag picks the join button's label and the request method. Server
 * replies change the dialog only while it is still displayable and the session token is the one
 * captured at opening. A controller listener closes the dialog when the token changes, and that
 * listener is closed when the window closes.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

import drabenor.windows.data.joinRequest
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMentionPreview
import drabenor.windows.model.PalMessageReference
import drabenor.windows.state.DesktopController

/**
 * The controller's callback gets a conversation, an optional mention and an openSource action,
 * which runs only after a successful direct join.
 */
internal fun openMessageSourceLink(
    parent: Component,
    controller: DesktopController,
    reference: PalMessageReference,
) = controller.openMessageLink(reference) { conversation, mention, openSource ->
    showPublicConversationPreview(
        parent,
        controller,
        conversation,
        onJoined = openSource,
        mentionPreview = mention,
    )
}

internal fun openPublicProfileLink(
    parent: Component,
    controller: DesktopController,
    handle: String,
) = controller.openPublicHandleLink(
    handle,
    { showPublicConversationPreview(parent, controller, it) },
    { showUserProfileDialog(parent, controller, it) },
)

internal fun showPublicConversationPreview(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation,
    onJoined: () -> Unit = {},
    mentionPreview: PalMentionPreview? = null,
) {
    val shell = secondaryDialog(parent, conversation.title, 570, 430, false)
    val token = controller.session?.token
    val status = uiBodyText("", 13, PalColors.DANGER).apply { isVisible = false }
    // Only guests of approval-policy conversations go through join requests; everyone else joins
    // directly through joinPublicConversationLink.
    val approval = conversation.role == "guest" && conversation.joinPolicy == "approval"
    // Join request state reported by the server: null when unknown, true while a request is pending.
    var pending: Boolean? = null
    lateinit var join: JButton
    fun updateJoin() {
        join.text = when {
            !approval -> if (conversation.kind == "channel") "Подписаться" else "Вступить"
            // Null means the request state is unknown, either before the first reply or after a
            // reply without a result, so the button offers a retry.
            pending == null -> "Повторить"
            pending == true -> "Отменить заявку"
            else -> "Подать заявку"
        }
    }
    fun requestJoin(method: String) {
        join.isEnabled = false
        status.isVisible = false
        controller.communityRequest(
            { completed, error ->
                if (shell.dialog.isDisplayable && controller.session?.token == token) {
                    pending = completed
                    join.isEnabled = true
                    updateJoin()
                    // An error message takes precedence; with no error, a true result shows the
                    // sent notice and a false or null result clears the status line.
                    status.text = error ?: if (completed == true) "Заявка отправлена" else ""
                    status.isVisible = status.text.isNotBlank()
                }
            }
        ) { api, bearer -> api.joinRequest(bearer, conversation.id, method) }
    }
    join = primaryButton(if (conversation.kind == "channel") "Подписаться" else "Вступить") {
        join.isEnabled = false
        // An unknown state sends GET to query the request, a pending request sends DELETE to
        // cancel it, and no pending request sends POST to submit one.
        if (approval) requestJoin(if (pending == null) "GET" else if (pending == true) "DELETE" else "POST")
        else controller.joinPublicConversationLink(conversation) { completed, error ->
            if (!shell.dialog.isDisplayable) return@joinPublicConversationLink
            // The dialog is disposed before onJoined runs.
            if (completed) { shell.dispose(); onJoined() }
            else { join.isEnabled = true; status.text = error ?: "Не удалось открыть пространство"; status.isVisible = true }
        }
    }.apply { preferredSize = Dimension(160, 40) }

    val body = shell.content
    body.add(settingsScroll(
        ScrollableColumn().apply {
            border = BorderFactory.createEmptyBorder(20, 24, 12, 24)
            add(JLabel(conversationAvatarIcon(controller, conversation, 76)))
            add(vGap(12))
            add(ContentBodyText(conversation.title, 21, PalColors.INK))
            conversation.publicHandle?.let {
                add(vGap(4))
                add(rawLabel("@$it", 14, PalColors.BLUE))
            }
            add(vGap(12))
            add(ContentBodyText(conversation.description.ifBlank {
                "Публичное пространство ПалКонт"
            }, 14, PalColors.MUTED))
            add(vGap(10))
            add(label("Участников: ${conversation.memberCount}", 13, PalColors.MUTED))
            if (mentionPreview != null) {
                add(vGap(16))
                add(label("Сообщение с упоминанием", 14, PalColors.BLUE, true))
                add(vGap(6))
                add(ContentBodyText(mentionPreview.senderName, 13, PalColors.MUTED))
                add(vGap(6))
                add(ContentBodyText(mentionPreview.text, 14, PalColors.INK))
            }
            add(vGap(10))
            add(status)
        }
    ), BorderLayout.CENTER)
    body.add(JPanel(FlowLayout(FlowLayout.RIGHT, 10, 12)).apply {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(0, 14, 0, 14)
        add(outlinedButton("Отмена") { shell.dispose() })
        add(join)
    }, BorderLayout.SOUTH)
    // Compares each session update with the token captured when the dialog opened.
    val context = controller.addListener { if (it.session?.token != token) shell.dispose() }
    shell.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent) = context.close()
    })
    // For approval conversations, an initial GET fetches the request state once the dialog is
    // visible; the button is disabled until the reply arrives.
    shell.openAfterShown { if (approval) requestJoin("GET") }
}
