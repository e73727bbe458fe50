package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.util.UUID
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.JTextField
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.localization.UiDialogs
import drabenor.windows.model.PalBlog
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence
import drabenor.windows.state.DesktopSnapshot

private fun renderPublicBlogMaterialReader(
    pals: Ref.ObjectRef<PalPalsThreadCard>,
    sourceContent: ScrollableColumn,
    shell: WorkspaceReaderPage,
    controller: DesktopController,
    threadPayload: Ref.ObjectRef<JSONObject>,
    comments: Ref.ObjectRef<ArkCommentThreadPanel>,
    readerHost: JPanel,
    blog: PalBlog,
    material: JSONObject,
    generation: Ref.LongRef,
    afterChanged: () -> Unit,
    value: JSONObject?,
) {
    // The previous card is closed before it is dropped, so a replaced card does not keep its
    // thread listener alive.
    pals.element?.close()
    pals.element = null
    sourceContent.removeAll()
    if (value == null) {
        sourceContent.add(uiBodyText("Эта публикация больше недоступна.", 16))
    } else {
        // Each reload bumps the generation and captures it as the revision, so a late response can
        // be matched against the newest request.
        val card = publicBlogMaterialCard(
            shell,
            controller,
            value,
            onComment = { comments.element?.focusComposer() },
            reload = {
                generation.element += 1L
                val revision = generation.element
                controller.arkObject("/api/v1/blog-materials/" + encode(material.optString("id"))) { payload, error ->
                    reloadPublicBlogMaterialReader(
                        shell, revision, generation, controller, afterChanged, pals, sourceContent,
                        threadPayload, comments, readerHost, blog, material, payload, error,
                    )
                }
            },
        )
        pals.element = card as? PalPalsThreadCard
        // This replays the last comment-thread payload into the new card, so it shows thread data
        // without waiting for the next comment load.
        threadPayload.element?.let { pals.element?.acceptThread(it) }
        sourceContent.add(card)
    }
    // A missing "allowComments" counts as allowed. Only an explicit false, or an unavailable
    // publication, removes the comment panel.
    if (value != null && value.optBoolean("allowComments", true)) {
        // The comment panel is built only on the first render. Later reloads reuse it and its
        // loaded thread, and `readerHost` is left untouched.
        if (comments.element == null) {
            readerHost.removeAll()
            // The handle may carry a leading "@". It is stripped before it goes into the path.
            val path = "/api/v1/blogs/" + encode(blog.handle.removePrefix("@")) +
                "/materials/" + encode(value.optString("id")) + "/comments/thread"
            val panel = ArkCommentThreadPanel(
                controller,
                path,
                blogMaterialTitle(value),
                onOpenChat = shell::closeForChat,
                scrollContent = sourceContent,
                onThread = { payload -> applyCommentThreadPayload(threadPayload, pals, payload) },
                squadLive = material.optJSONObject("squadLive") != null,
            )
            comments.element = panel
            readerHost.add(panel, BorderLayout.CENTER)
            // The thread is fetched only while the reader is open. A closed reader gets the panel
            // but never loads it.
            if (shell.isOpen) panel.load()
        }
    } else {
        // When comments are off or the publication is gone, the content moves into a plain scroll
        // pane and the panel reference is cleared.
        readerHost.removeAll()
        comments.element = null
        readerHost.add(scrollPane(sourceContent), BorderLayout.CENTER)
    }
    sourceContent.revalidate()
    sourceContent.repaint()
    readerHost.revalidate()
    readerHost.repaint()
}

/**
 * This walks the whole component tree depth-first, so nested media inside any container is
 * refreshed too.
 */
private fun refreshPublicBlogMaterialImages(component: Component) {
    if (component is MediaRefreshable) component.refreshMedia()
    if (component is Container) {
        component.components.forEach(::refreshPublicBlogMaterialImages)
    }
}

private fun onPublicBlogReaderSnapshot(fence: DesktopSessionFence?, shell: WorkspaceReaderPage, readerHost: JPanel, snapshot: DesktopSnapshot) {
    // A snapshot from another session closes the reader. A null fence skips this check.
    if (fence != null && !fence.matches(snapshot.session)) {
        shell.dispose()
        return
    }
    refreshPublicBlogMaterialImages(readerHost)
}

private fun handlePublicBlogPollVote(shell: WorkspaceReaderPage, reload: () -> Unit, value: JSONObject?, error: String?) {
    // Responses that arrive after the reader closed are ignored, so no dialog appears over a
    // closed page.
    if (!shell.isOpen) return
    if (value == null) {
        UiDialogs.showMessageDialog(shell.component, error ?: "Голос не сохранён", "Опрос", JOptionPane.ERROR_MESSAGE)
    } else {
        reload()
    }
}

private fun handlePublicBlogReaction(shell: WorkspaceReaderPage, reload: () -> Unit, value: JSONObject?, error: String?) {
    if (!shell.isOpen) return
    if (value == null) {
        UiDialogs.showMessageDialog(shell.component, error ?: "Реакция не сохранена", "Блог", JOptionPane.ERROR_MESSAGE)
    } else {
        reload()
    }
}

private fun handlePublicBlogProgress(shell: WorkspaceReaderPage, reload: () -> Unit, value: JSONObject?, error: String?) {
    if (!shell.isOpen) return
    if (value == null) {
        UiDialogs.showMessageDialog(shell.component, error ?: "Прогресс не сохранён", "Блог", JOptionPane.ERROR_MESSAGE)
    } else {
        reload()
    }
}

private fun handleAiTrainingContribution(
    status: JLabel,
    submit: Ref.ObjectRef<JButton>,
    shell: SecondaryDialog,
    controller: DesktopController,
    onDone: () -> Unit,
    value: JSONObject?,
    error: String?,
) {
    if (value == null) {
        // The button is re-enabled only on failure, so the user can retry. On success the dialog
        // is disposed.
        submit.element.isEnabled = true
        status.text = error ?: "Изображение не передано"
        status.foreground = PalColors.DANGER
    } else {
        shell.dispose()
        controller.showNotice(
            if (value.optBoolean("duplicate")) {
                "Это изображение уже находится на проверке"
            } else {
                "Изображение передано на проверку"
            },
        )
        onDone()
    }
}

private fun handleMailboxCreated(
    status: JLabel,
    create: Ref.ObjectRef<JButton>,
    shell: SecondaryDialog,
    onDone: () -> Unit,
    created: JSONObject?,
    error: String?,
) {
    if (created == null) {
        create.element.isEnabled = true
        status.text = error ?: "Не удалось создать адрес"
        status.foreground = PalColors.DANGER
    } else {
        shell.dispose()
        onDone()
    }
}

private fun handleMailboxAvailability(
    localPart: JTextField,
    requested: String,
    shell: SecondaryDialog,
    available: Ref.BooleanRef,
    create: Ref.ObjectRef<JButton>,
    status: JLabel,
    value: JSONObject?,
    error: String?,
) {
    // Responses for text the user has since changed, or for a disposed dialog, are dropped. The
    // comparison uses the same trimmed, lowercased form.
    if (localPart.text.trim().lowercase() != requested || !shell.dialog.isDisplayable) return
    // A failed request counts as unavailable, which keeps the create button disabled.
    available.element = value?.optBoolean("available") == true
    create.element.isEnabled = available.element
    status.text = if (available.element) {
        value?.optString("address").orEmpty().ifBlank { "$requested@mailbox.example свободен" }
    } else if (value != null) {
        value.optString("reason", "Этот адрес уже занят")
    } else {
        error ?: "Не удалось проверить адрес"
    }
    status.foreground = if (available.element) PalColors.GREEN else PalColors.DANGER
}

private fun handleMailSent(
    status: JLabel,
    send: Ref.ObjectRef<JButton>,
    shell: SecondaryDialog,
    onDone: () -> Unit,
    sent: JSONObject?,
    error: String?,
) {
    if (sent == null) {
        send.element.isEnabled = true
        status.foreground = PalColors.DANGER
        status.text = error ?: "Письмо не отправлено"
    } else {
        shell.dispose()
        onDone()
    }
}

private fun handleMailAttachments(
    controller: DesktopController,
    to: List<String>,
    subject: JTextField,
    body: JTextArea,
    shell: SecondaryDialog,
    status: JLabel,
    send: Ref.ObjectRef<JButton>,
    onDone: () -> Unit,
    attachmentIds: List<String>,
    uploadError: String?,
) {
    // An upload failure stops before the message is sent and re-enables the send button.
    if (uploadError != null) {
        send.element.isEnabled = true
        status.foreground = PalColors.DANGER
        status.text = uploadError
        return
    }
    // The `clientId` is regenerated on every call, so each retry after a failure carries a new id.
    val request = JSONObject().put("to", JSONArray(to))
        .put("subject", subject.text.trim())
        .put("body", body.text)
        .put("clientId", UUID.randomUUID().toString())
        .put("attachmentIds", JSONArray(attachmentIds))
    controller.arkObject("/api/v1/mail/messages", "POST", request) { sent, error ->
        handleMailSent(status, send, shell, onDone, sent, error)
    }
}

private fun handleBlogSeriesCreated(
    parent: Component,
    onDone: () -> Unit,
    value: JSONObject?,
    error: String?,
) {
    if (value == null) {
        UiDialogs.showMessageDialog(parent, error ?: "Не удалось создать серию", "Блог", JOptionPane.ERROR_MESSAGE)
    } else {
        onDone()
    }
}

private fun handleBlogMaterialSaved(
    status: JLabel,
    save: Ref.ObjectRef<JButton>,
    shell: SecondaryDialog,
    onDone: () -> Unit,
    value: JSONObject?,
    error: String?,
) {
    if (value == null) {
        save.element.isEnabled = true
        status.foreground = PalColors.DANGER
        status.text = error ?: "Материал не сохранён"
    } else {
        shell.dispose()
        onDone()
    }
}
