/*
 * Builds the Swing dialogs for conversation invitations: showing an invite QR code that can be
 * copied, shared or replaced, previewing an invitation before joining, and entering an invitation
 * from a link or a QR image. Each dialog stores the session token it was opened with. Its
 * callbacks and controller listeners compare that token with the current session and stop or close
 * the dialog once the account changes. Slow image and file work runs on Dispatchers.IO inside a
 * per-dialog coroutine scope, and that scope and the listener subscription are released when the
 * dialog ends. The entry dialog parses a link into an invitation and passes it to the preview,
 * which accepts it or withdraws a pending join request through the controller.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import java.awt.Toolkit
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.CancellationException

import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.JTextField
import javax.swing.filechooser.FileNameExtensionFilter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import drabenor.windows.data.DesktopDeviceQrReader
import drabenor.windows.data.DeviceQrReadException
import drabenor.windows.data.WindowsMessageShare
import drabenor.windows.data.WindowsShareEvent
import drabenor.windows.data.joinRequest
import drabenor.windows.localization.UiDialogs
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalConversationInvitation
import drabenor.windows.model.PalConversationInviteCode
import drabenor.windows.model.parsePalConversationInvitation
import drabenor.windows.state.DesktopController

/**
 * Shows the invite code for a conversation the user manages; the code is fetched by loadInvite
 * after the dialog becomes visible, and the same loader serves the reset and retry buttons.
 */
fun showConversationInviteDialog(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation
) {
    // With no session no dialog opens; the captured token is what every later check compares
    // against.
    val account = controller.session?.token ?: return
    val dialog = secondaryDialog(parent, "Приглашение", 460, 700)
    val body = InvitationCodePanel(conversation.title)
    // SupervisorJob keeps one failed share job from cancelling the scope, and Main lets launched
    // blocks update components between IO steps.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Guards every handler: it is false once the dialog is disposed or another account is signed
    // in.
    fun isCurrent() = dialog.dialog.isDisplayable && controller.session?.token == account

    body.copy.addActionListener {
        if (!isCurrent()) return@addActionListener
        // While loading or after an error the panel has no code, so there is nothing to copy.
        val code = body.code ?: return@addActionListener
        // Image or clipboard failures become status text rather than escaping the listener.
        try {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(
                ConversationInvitationImageTransfer(conversationInvitationImage(code.url)),
                null
            )
            controller.showNotice("QR-код скопирован")
        } catch (_: Exception) {
            body.status.text = "Не удалось скопировать QR-код. Попробуйте ещё раз."
        }
    }

    body.share.addActionListener {
        val code = body.code ?: return@addActionListener
        // Checking isEnabled drops repeat clicks while a share job is still running.
        if (!isCurrent() || !body.share.isEnabled) return@addActionListener
        body.share.isEnabled = false
        // Reset is disabled too, so the code cannot be replaced while its image is being prepared.
        body.reset.isEnabled = false
        scope.launch {
            try {
                val step = withContext(Dispatchers.IO) {
                    conversationInvitationShareStep(code.url, conversation.title)
                }
                // If the panel now holds a different code, the prepared step is stale and is
                // dropped.
                if (!isCurrent() || body.code != code) return@launch
                val event = WindowsMessageShare().open(dialog.dialog, step) {}
                if (isCurrent() && event == WindowsShareEvent.FAILED) {
                    body.status.text = "Не удалось открыть отправку QR-кода"
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (isCurrent()) body.status.text = "Не удалось подготовить QR-код"
            } finally {
                // Buttons come back only when a code is present, so a panel that is loading or in
                // an error state does not offer share or reset.
                if (isCurrent()) {
                    body.share.isEnabled = body.code != null
                    body.reset.isEnabled = body.code != null
                }
            }
        }
    }

    body.reset.addActionListener {
        // Passing the current code as previous asks the controller to replace that specific code.
        val code = body.code ?: return@addActionListener
        val confirmed = UiDialogs.showConfirmDialog(
            dialog.dialog,
            "Прежние код и ссылка перестанут действовать. Участники останутся.",
            "Создать новый QR-код?",
            JOptionPane.OK_CANCEL_OPTION
        ) == JOptionPane.OK_OPTION
        if (!confirmed) return@addActionListener
        loadInvite(body, dialog, controller, conversation, account, code)
    }

    body.retry.addActionListener {
        // Retry passes no previous code, unlike reset.
        loadInvite(body, dialog, controller, conversation, account, null)
    }

    dialog.body.add(body)
    // Close the dialog once the account changes or the user may no longer invite to a known conversation.
    val subscription = controller.addListener { snapshot ->
        if (snapshot.session?.token != account) dialog.dispose()
        val currentConversation = snapshot.conversations.firstOrNull { it.id == conversation.id }
        // Nothing happens if the conversation is missing from the snapshot. Otherwise the dialog
        // stays open only while the chat is private, the role is owner or admin, and
        // invite_members is granted; an admin demoted to "member" closes it.
        if (currentConversation != null &&
            (currentConversation.accessMode != "private" ||
                currentConversation.role !in setOf("owner", "admin") ||
                "invite_members" !in currentConversation.adminPermissions)) {
            dialog.dispose()
        }
    }
    try {
        // The first load starts only after the dialog is shown; the scope and subscription are
        // released when openAfterShown returns.
        dialog.openAfterShown {
            loadInvite(body, dialog, controller, conversation, account, previous = null)
        }
    } finally {
        scope.cancel()
        subscription.close()
    }
}

/**
 * Asks the controller for a preview, then shows a join dialog whose buttons reflect membership and
 * pending-request state.
 */
fun showConversationInvitationPreview(
    parent: Component,
    controller: DesktopController,
    invitation: PalConversationInvitation
) {
    val account = controller.session?.token ?: return
    controller.previewConversationInvitation(invitation) { preview, issue ->
        if (controller.session?.token != account) return@previewConversationInvitation
        if (preview == null) {
            controller.showNotice(issue ?: "Приглашение больше не действует")
            return@previewConversationInvitation
        }

        val kind = if (preview.kind == "channel") "канал" else "чат"
        val dialog = secondaryDialog(parent, "Вступить в $kind?", 460, 300)
        // A member with a pending flag is not treated as pending, so that member sees "Открыть"
        // rather than a disabled button.
        val pendingRequest = preview.pending && !preview.member
        val status = uiBodyText(
            if (pendingRequest) "Заявка на вступление уже отправлена" else "",
            13
        )
        // The label is chosen in this order: member, pending request, approval required, then
        // plain join. For example, a non-member with requestApproval and no pending request gets
        // "Подать заявку".
        val enter = primaryButton(
            when {
                preview.member -> "Открыть"
                pendingRequest -> "Заявка отправлена"
                preview.requestApproval -> "Подать заявку"
                else -> "Вступить"
            }
        ) {}
        enter.isEnabled = !pendingRequest
        enter.addActionListener {
            // The button stays disabled until the controller answers; on failure it is re-enabled
            // together with the message.
            enter.isEnabled = false
            controller.acceptConversationInvitation(invitation) { accepted, message ->
                if (!dialog.dialog.isDisplayable) return@acceptConversationInvitation
                if (accepted) {
                    dialog.dispose()
                } else {
                    enter.isEnabled = true
                    status.text = message ?: "Не удалось вступить"
                    dialog.revalidate()
                }
            }
        }
        dialog.body.add(ContentBodyText(preview.title, 20))
        dialog.body.add(vGap(12))
        dialog.body.add(status)
        dialog.body.add(enter)
        if (pendingRequest) {
            // Withdrawal is offered only while a request is pending.
            val withdraw = outlinedButton("Отозвать заявку") {}
            withdraw.addActionListener {
                if (!withdraw.isEnabled || controller.session?.token != account) return@addActionListener
                withdraw.isEnabled = false
                controller.communityRequest(
                    { stillPending, message ->
                        if (dialog.dialog.isDisplayable && controller.session?.token == account) {
                            // Only an explicit false closes the dialog; null or true is treated as
                            // a failed withdrawal.
                            if (stillPending == false) {
                                dialog.dispose()
                            } else {
                                withdraw.isEnabled = true
                                status.text = message ?: "Не удалось отозвать заявку"
                                dialog.revalidate()
                            }
                        }
                    },
                    { client, token ->
                        client.joinRequest(token, invitation.conversationId, "DELETE")
                    }
                )
            }
            dialog.body.add(withdraw)
        }
        dialog.body.add(flatButton("Закрыть") { dialog.dispose() })
        val subscription = controller.addListener { snapshot ->
            if (snapshot.session?.token != account) dialog.dispose()
        }
        // The listener subscription is closed when open returns.
        try {
            dialog.open()
        } finally {
            subscription.close()
        }
    }
}

/**
 * Takes an invitation either as typed text or decoded from a chosen image file, then hands it to
 * the preview.
 */
fun showConversationInviteEntry(parent: Component, controller: DesktopController) {
    val account = controller.session?.token ?: return
    val dialog = secondaryDialog(parent, "Приглашение", 520, 350)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val input = JTextField().apply {
        // Unlimited width but a height cap of 40 stops the field from stretching vertically in the
        // body layout.
        maximumSize = Dimension(Int.MAX_VALUE, 40)
    }
    val status = uiBodyText("", 13)
    val readImage = flatButton("Открыть изображение QR-кода") {}
    readImage.addActionListener {
        val chooser = JFileChooser().apply {
            fileFilter = FileNameExtensionFilter(
                "Изображение QR-кода", "png", "jpg", "jpeg"
            )
        }
        if (chooser.showOpenDialog(dialog.dialog) != JFileChooser.APPROVE_OPTION) {
            return@addActionListener
        }
        val selectedFile = chooser.selectedFile
        // Disabled until decoding finishes, so a second file cannot be read at the same time.
        readImage.isEnabled = false
        scope.launch {
            try {
                val value = withContext(Dispatchers.IO) {
                    // The lambda maps the QR payload to the invitation URL, and for any other
                    // content it throws DeviceQrReadException, whose message the next catch shows.
                    DesktopDeviceQrReader.read(selectedFile!!) { raw ->
                        parsePalConversationInvitation(raw)?.url
                            ?: throw DeviceQrReadException(
                                "Это не приглашение в чат или канал ПалКонт"
                            )
                    }
                }
                // The dialog may have been closed during decoding, and then the result is
                // discarded.
                if (dialog.dialog.isDisplayable) {
                    openInviteEntry(controller, account, status, dialog, parent, value)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: DeviceQrReadException) {
                status.text = error.message.orEmpty()
            } catch (_: Exception) {
                status.text = "Не удалось прочитать QR-код"
            } finally {
                // Runs on success, failure and cancellation alike.
                readImage.isEnabled = true
                dialog.revalidate()
            }
        }
    }
    dialog.body.add(label("Ссылка-приглашение", 13))
    dialog.body.add(vGap(8))
    dialog.body.add(input)
    dialog.body.add(vGap(12))
    dialog.body.add(primaryButton("Продолжить") {
        // Typed text goes through the same parsing and account check as a decoded image.
        openInviteEntry(controller, account, status, dialog, parent, input.text)
    })
    dialog.body.add(readImage)
    dialog.body.add(status)
    val subscription = controller.addListener { snapshot ->
        if (snapshot.session?.token != account) dialog.dispose()
    }
    // Here cleanup happens on windowClosed, not after open returns as in the other two dialogs.
    dialog.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent?) {
            scope.cancel()
            subscription.close()
        }
    })
    dialog.open()
}

private fun loadInvite(
    body: InvitationCodePanel,
    dialog: SecondaryDialog,
    controller: DesktopController,
    conversation: PalConversation,
    account: String,
    previous: PalConversationInviteCode?
) {
    // Renders the loading state before the request, which also clears any old code or error.
    body.render(null, true)
    dialog.revalidate()
    dialog.repaint()
    controller.conversationInvitation(conversation.id, previous) { code, issue ->
        if (!dialog.dialog.isDisplayable || controller.session?.token != account) return@conversationInvitation
        body.render(code, error = issue)
        dialog.revalidate()
        dialog.repaint()
    }
}

private fun openInviteEntry(
    controller: DesktopController,
    account: String,
    status: ContentBodyText,
    dialog: SecondaryDialog,
    parent: Component,
    value: String
) {
    // Re-checked because this also runs after an asynchronous image read.
    if (controller.session?.token != account) return
    val invitation = parsePalConversationInvitation(value)
    // Unparseable input keeps the entry dialog open with an explanation.
    if (invitation == null) {
        status.text = "Это не приглашение в чат или канал ПалКонт"
        dialog.revalidate()
        return
    }
    // The entry dialog closes before the preview starts, so only one of them stays on screen.
    dialog.dispose()
    showConversationInvitationPreview(parent, controller, invitation)
}
