/*
 * Runs a Swing dialog for composing a publication proposal to a channel: formatted text,
 * attachments with per-file presentation and spoiler flags, a media layout, an optional schedule,
 * a poll or a video note. All state lives in local variables shared by closures. render rebuilds
 * the preview strip and the send button from that state, and every text edit calls it. submit
 * checks the input, snapshots the draft, locks the editor and hands everything to
 * ChannelProposalSendSession, whose callback either shows the error and unlocks or marks the draft
 * sent, removes generated files and disposes the dialog.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextPane
import javax.swing.ScrollPaneConstants
import javax.swing.SwingWorker
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalPollDraft
import drabenor.windows.model.normalizeOutgoingText
import drabenor.windows.state.ChannelProposalSendSession
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

fun showChannelProposalComposer(
    parent: Component,
    controller: DesktopController,
    channel: PalConversation,
) {
    // Without a session, or when capture yields null, no dialog is built; account is the snapshot
    // that current() compares against.
    val account = DesktopSessionFence.capture(controller.session ?: return) ?: return
    val shell = secondaryDialog(parent, "Предложить публикацию", 780, 710)
    val text = JTextPane().apply {
        font = palFont(14)
        name = "proposalText"
    }
    // The draft key includes the channel id, so each channel keeps its own unsent proposal text.
    val draftBinding = MessageDraftBinding(controller, text, "channel-proposal:${channel.id}")
    // files keeps attachment order; generated holds the files this dialog created and must delete;
    // the maps and sets below are keyed by absolute path.
    val files = mutableListOf<File>()
    val generated = linkedSetOf<File>()
    val presentations = mutableMapOf<String, String>()
    val spoilers = linkedSetOf<String>()
    val images = mutableMapOf<String, Icon?>()
    // A path stays here while its thumbnail worker runs, so render never starts a second worker
    // for it.
    val loadingImages = linkedSetOf<String>()
    // Held as an ISO instant string and parsed with Instant.parse wherever it is shown or checked.
    var scheduledAt: String? = null
    var mediaLayout = "grid"
    var submitting = false
    var flow: AttachmentFlow? = null

    val previews = JPanel(FlowLayout(FlowLayout.LEFT, 6, 4)).apply { isOpaque = false }
    val previewScroll = JScrollPane(previews).apply {
        preferredSize = Dimension(690, 132)
        maximumSize = Dimension(Int.MAX_VALUE, 132)
        alignmentX = Component.LEFT_ALIGNMENT
        border = null
        isOpaque = false
        viewport.isOpaque = false
        verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
    }
    val scheduledLabel = label("", 12, PalColors.BLUE)
    val status = label("", 12, PalColors.DANGER)
    // Declared early because closures defined above their assignment refer to them; none of those
    // closures runs before render and send are assigned.
    lateinit var render: () -> Unit
    lateinit var send: JButton

    // The dialog is still open and the account it was opened for is still active.
    fun current() = account.matches(controller.session) && shell.dialog.isDisplayable

    fun format(type: String, value: String? = null) {
        // Formatting needs a non-empty selection and is ignored during a send or once the dialog
        // is stale.
        if (!current() || submitting || text.selectionStart == text.selectionEnd) return
        // The pane's current styling is read back as entities, changed over the selected range and
        // written back into the pane.
        val entities = updatedTextEntities(
            extractTextEntities(text),
            text.text.length,
            text.selectionStart,
            text.selectionEnd,
            type,
            value,
        )
        applyTextEntities(text, entities)
    }

    // A fresh snapshot on each call; videoNote becomes true as soon as any attached path has the
    // video_note presentation.
    fun context() = AttachmentContext(
        count = files.size,
        text = text.text,
        proposal = true,
        videoNote = presentations.values.any { it == "video_note" },
        canPost = !submitting,
        scheduledAt = scheduledAt,
    )

    fun addFiles(
        selected: List<File>,
        presentation: String,
        created: Boolean,
    ): Boolean {
        val ctx = context()
        // The label passed in names the kind being added; a non-null problem blocks the add and is
        // shown in status.
        val blocker = ctx.problem(if (presentation == "video_note") "ПалКруг" else "Файл")
        if (blocker != null) {
            status.text = blocker
            return false
        }
        // selectAttachmentFiles can report a problem and still return a file list, so the message
        // is shown and the returned list is still applied.
        val result = selectAttachmentFiles(files, selected)
        result.problem?.let { status.text = it }
        // Only files not attached before count as fresh, so adding an existing file again keeps
        // its earlier presentation; the method returns true only when something new was added.
        val fresh = result.files.filterNot(files::contains)
        files.clear()
        files += result.files
        if (created) {
            generated += fresh
            // deleteOnExit covers the case where cleanup never runs.
            fresh.forEach { it.deleteOnExit() }
        }
        fresh.forEach { presentations[it.absolutePath] = presentation }
        render()
        return fresh.isNotEmpty()
    }

    fun cleanup() {
        // Each generated file is deleted, then its parent directory is tried too; File.delete
        // fails on a non-empty directory, so a shared folder survives.
        generated.forEach { file ->
            file.delete()
            file.parentFile?.delete()
        }
        generated.clear()
        // Flushing releases the image data held by loaded thumbnails.
        images.values.filterIsInstance<ImageIcon>().forEach { it.image.flush() }
        images.clear()
    }

    // While the dialog is current the editor is unlocked and done(false) is reported; otherwise
    // the window closed during the send and skipped cleanup, so cleanup runs here.
    fun submitFailed(error: String, done: (Boolean) -> Unit) {
        submitting = false
        if (current()) {
            text.isEditable = true
            status.text = error
            render()
            done(false)
        } else {
            cleanup()
        }
    }

    val delivery = ChannelProposalSendSession(controller, channel.id) { current() }

    installTextSelectionMenu(text) {
        messageTextSelectionMenu(
            text,
            { current() && !submitting },
            ::format,
            {},
            controller::showNotice,
            false,
        )
    }
    // The shortcuts go through the same format function as the selection menu.
    listOf("ctrl B" to "bold", "ctrl I" to "italic", "ctrl M" to "mono").forEach { (stroke, tag) ->
        bind(text, stroke) { format(tag) }
    }
    installComposerFileImport(text, controller, { channel.id }, { current() && !submitting }) { selected, created ->
        addFiles(selected, "standard", created)
    }

    // Three modes: text with files, a poll (text and files are dropped, caption empty) or a video
    // note (one file with its own caption).
    fun submit(
        delivery: ChannelProposalSendSession,
        poll: PalPollDraft? = null,
        note: Pair<File, String>? = null,
        done: (Boolean) -> Unit = {},
    ) {
        if (!current() || submitting) {
            done(false)
            return
        }
        val rawText = note?.second ?: if (poll == null) text.text else ""
        val prepared = normalizeOutgoingText(
            rawText,
            if (poll == null && note == null) extractTextEntities(text) else emptyList(),
        )
        val caption = prepared.text
        val outgoing = when {
            note != null -> listOf(note.first)
            poll == null -> files.toList()
            else -> emptyList()
        }
        // A poll passes this check even with an empty caption and no files.
        if (caption.isBlank() && outgoing.isEmpty() && poll == null) {
            status.text = "Добавьте текст или вложение"
            done(false)
            return
        }
        // The 2000 limit applies to the normalized caption, and the outgoing list is checked again
        // on its own, starting from an empty list.
        if (caption.length > 2000 || selectAttachmentFiles(emptyList(), outgoing).problem != null) {
            status.text = "Проверьте вложения и подпись до 2000 символов"
            done(false)
            return
        }
        // Only a set schedule that validSchedule rejects stops the send; a null schedule skips the
        // check.
        if (scheduledAt?.let { validSchedule(Instant.parse(it)) } == false) {
            status.text = "Выберите будущее время"
            done(false)
            return
        }
        val presentationByPath =
            if (note != null) mapOf(note.first.absolutePath to "video_note")
            else presentations.toMap()
        val hiddenCaptions = if (note == null) spoilers.toSet() else emptySet()
        val layout = if (note == null) mediaLayout else "grid"
        // The draft is captured before the editor locks, so submitted later marks exactly this
        // snapshot as sent.
        val submission = draftBinding.captureForSend()
        // While submitting is true, every edit, removal and toggle handler does nothing.
        submitting = true
        text.isEditable = false
        render()
        status.text = "Отправляем редакторам…"

        delivery.submit(
            caption,
            outgoing,
            prepared.entities,
            presentationByPath,
            hiddenCaptions,
            layout,
            poll,
            scheduledAt,
        ) { proposal, error ->
            if (proposal == null) {
                submitFailed(
                    error ?: "Предложение не отправлено. Черновик сохранён",
                    done,
                )
                return@submit
            }
            // Disposing the dialog fires windowClosed, which sees submitting false and calls
            // cleanup again on collections that are already empty.
            draftBinding.submitted(submission)
            submitting = false
            done(true)
            cleanup()
            shell.dispose()
            controller.showNotice("Предложение отправлено редакторам канала")
        }
    }

    render = {
        previews.removeAll()
        files.toList().forEach { file ->
            val key = file.absolutePath
            // Thumbnails load off the event thread; done runs back on it and stores the icon only
            // if the dialog is current and the file is still attached, otherwise it flushes the
            // icon.
            if (key !in images && loadingImages.add(key)) {
                object : SwingWorker<Icon?, Unit>() {
                    override fun doInBackground() =
                        loadMediaThumbnail(file, 164, 200)?.let(::ImageIcon)

                    override fun done() {
                        loadingImages.remove(key)
                        // A failed load is stored as null, so the key counts as loaded, is never
                        // retried, and the tile shows without a preview.
                        val loaded = runCatching { get() }.getOrNull()
                        if (current() && file in files) {
                            images[key] = loaded
                            render()
                        } else (loaded as? ImageIcon)?.image?.flush()
                    }
                }.execute()
            }
            previews.add(
                DraftAttachmentTile(
                    file = file,
                    preview = images[key],
                    hidden = key in spoilers,
                    presentation = presentations[key] ?: "standard",
                    onOpen = { openLocalMediaPreview(shell.dialog, file) },
                    onToggleHidden = {
                        if (!submitting) {
                            // add returns false when the key is already present, so a second click
                            // removes it again.
                            if (!spoilers.add(key)) spoilers -= key
                            render()
                        }
                    },
                    onRemove = {
                        if (!submitting) {
                            files -= file
                            presentations -= key
                            spoilers -= key
                            // Only files this dialog generated are deleted from disk; files the
                            // user picked are just detached.
                            if (generated.remove(file)) {
                                file.delete()
                                file.parentFile?.delete()
                            }
                            render()
                        }
                    },
                ),
            )
        }
        if (files.size > 1) previews.add(
            DraftMediaLayoutToggle(mediaLayout) {
                // The layout control appears only with more than one file, and a change here does
                // not call render.
                if (!submitting) mediaLayout = it
            },
        )
        scheduledLabel.text = scheduledAt?.let {
            "Отправить: " + DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                .format(Instant.parse(it).atZone(ZoneId.systemDefault()))
        } ?: ""
        previewScroll.isVisible = files.isNotEmpty()
        send.isEnabled = !submitting && (text.text.isNotBlank() || files.isNotEmpty())
        previews.revalidate()
        previews.repaint()
        shell.body.revalidate()
    }

    val attach = outlinedButton("Вложения") {
        if (submitting) return@outlinedButton
        // An open flow is reopened instead of building a second one; onClosed clears the
        // reference.
        flow?.let { it.open(); return@outlinedButton }
        flow = AttachmentFlow(
            parent = text,
            controller = controller,
            context = { context() },
            isDestinationCurrent = { current() },
            onFiles = { selected, presentation, created -> addFiles(selected, presentation, created) },
            onVideoNote = { selected, caption, done ->
                generated += selected
                selected.deleteOnExit()
                text.text = caption
                submit(delivery, note = selected to caption, done = done)
            },
            onPoll = { poll, done -> submit(delivery, poll = poll, done = done) },
            onSchedule = { value ->
                scheduledAt = value
                render()
            },
            onClosed = { flow = null },
        ).also(AttachmentFlow::open)
    }.apply {
        icon = LineIcon(Glyph.ATTACH, PalColors.BLUE, 20)
        name = "proposal.attach"
    }
    send = primaryButton("Отправить редакторам") { submit(delivery) }.apply {
        name = "proposal.send"
    }

    // Every text edit reruns render, so the send button follows whether the text is blank.
    text.document.addDocumentListener(simpleDocumentListener(render))
    shell.body.apply {
        add(label("Текст публикации", 14, PalColors.INK, true).apply {
            alignmentX = Component.LEFT_ALIGNMENT
        })
        add(vGap(8))
        add(previewScroll)
    }
    shell.content.add(JPanel(BorderLayout(0, 6)).apply {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(12, 24, 18, 24)
        add(JPanel(GridLayout(0, 1, 0, 4)).apply {
            isOpaque = false
            add(scheduledLabel)
            add(status)
        }, BorderLayout.NORTH)
        add(MessageComposerField(controller, text, attach, send, { current() && !submitting }, { channel.id }, "Текст публикации"), BorderLayout.SOUTH)
    }, BorderLayout.SOUTH)
    shell.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent) {
            draftBinding.close()
            dismissTextSelectionMenu(text)
            flow?.close()
            // While a send is in flight, cleanup is left to the send callback through submitFailed
            // or the success path.
            if (!submitting) cleanup()
        }
    })
    closeMessageDialogOnAccountChange(shell.dialog, controller)
    render()
    // The saved draft is restored only after the dialog is on screen.
    shell.openAfterShown(draftBinding::restore)
}
