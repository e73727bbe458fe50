/*
 * Holds a thread message draft's attachments, shows a tile for each, and sends them with the
 * editor text through ThreadMessageActions. Files come in through clipboard/drag import or through
 * an AttachmentFlow opened by the paperclip button. Both paths go through addFiles, which calls
 * render to rebuild the tiles and start background thumbnail loads. A shared submitting flag
 * blocks edits, toggles and new sends while a send is pending, and every send path clears it again
 * on rejection or queueing. The draft is tied to the account session captured at construction and
 * is thrown away when that session no longer matches.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.io.File
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextPane
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.text.JTextComponent
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

/**
 * destination yields the target pair, and only its second element is passed to actions.send; a
 * null destination blocks opening, sending and import.
 */
internal class ThreadAttachmentComposer(
    private val controller: DesktopController,
    private val text: JTextComponent,
    private val actions: ThreadMessageActions,
    private val destination: () -> Pair<String, String>?,
    private val canReply: () -> Boolean,
    private val onChanged: () -> Unit = {},
) : JPanel(BorderLayout(6, 5)) {
    // The button starts disabled, and this class itself only ever disables it.
    val attach = flatButton(icon = LineIcon(Glyph.ATTACH, PalColors.BLUE, 23)) { open() }.apply {
        name = "threadPaperclip"
        toolTipText = "Вложения"
        accessibleContext.accessibleName = "Вложения"
        preferredSize = Dimension(42, 42)
        isEnabled = false
    }

    // Captured once; with no session at construction it is null, so every `matches(...) != true`
    // guard below refuses to open, send or keep thumbnails.
    private val account = controller.session?.let { DesktopSessionFence.capture(it) }
    private var accountSubscription: AutoCloseable? = null
    private val files = mutableListOf<File>()
    // Files created as temporary by the importer or flow; only these are deleted from disk when
    // removed or cleared.
    private val generated = mutableSetOf<File>()
    // Keyed by absolute path, values such as "standard" or "video_note"; a missing entry is
    // rendered as "standard".
    private val presentations = mutableMapOf<String, String>()
    private val spoilers = mutableSetOf<String>()
    private var mediaLayout = "grid"
    // A null value means loading finished without a thumbnail, and because the key is present no
    // reload is attempted.
    private val images = mutableMapOf<String, Icon?>()
    // Paths with a worker in flight, so repeated renders do not start duplicate loads.
    private val loadingImages = mutableSetOf<String>()
    private val previews = JPanel(FlowLayout(FlowLayout.LEFT, 5, 2)).apply { isOpaque = false }
    private var flow: AttachmentFlow? = null
    private var submitting = false
    private var field: MessageComposerField? = null
    val hasFiles: Boolean get() = files.isNotEmpty()
    val busy: Boolean get() = submitting

    // The enablement lambda requires the same account, reply permission and no pending send; the
    // created field is kept so refreshAvailability and render can update it.
    fun composerField(send: JButton, colorEmojiButton: Boolean = false) = MessageComposerField(
        controller, text, attach, send,
        { account?.matches(controller.session) == true && canReply() && !submitting },
        { destination() ?: Unit }, colorEmojiButton = colorEmojiButton,
    ).also { field = it }

    fun refreshAvailability() {
        field?.refreshAvailability()
    }

    // Stays hidden until render finds files; the maximum height matches the scroller's preferred
    // 128 so the strip never grows taller.
    init {
        isOpaque = false
        isVisible = false
        name = "threadAttachmentComposer"
        (text as? ThreadDraftEditor)?.canFormat = { canReply() && !submitting }
        val scroller = JScrollPane(previews).apply {
            isOpaque = false
            viewport.isOpaque = false
            border = null
            verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_NEVER
            preferredSize = Dimension(500, 128)
        }
        add(scroller, BorderLayout.CENTER)
        maximumSize = Dimension(Int.MAX_VALUE, 128)
        installComposerFileImport(text, controller, destination, { canReply() && !submitting && destination() != null }) { picked, isTemporary ->
            addFiles(picked, "standard", isTemporary)
        }
    }

    // Snapshot of the draft used by AttachmentFlow and addFiles to decide whether another
    // attachment of a kind is allowed.
    private fun context() = AttachmentContext(
        files.size,
        text.text,
        supplement = actions.hasSupplement,
        videoNote = presentations.values.any { it == "video_note" },
        canPost = canReply() && !submitting,
    )

    // Rejects the whole pick if the context reports a problem, otherwise merges. Example: files
    // [a], picked [a, b] gives added [b]; only b gets the presentation and the result is true.
    private fun addFiles(picked: List<File>, presentation: String, temporary: Boolean): Boolean {
        context().problem(if (presentation == "video_note") "ПалКруг" else "Файл")?.let { controller.showNotice(it); return false }
        val result = selectAttachmentFiles(files, picked)
        result.problem?.let(controller::showNotice)
        val added = result.files.filterNot(files::contains)
        // The list is replaced with the selector's result, which may keep fewer files than were
        // picked; its problem is still shown.
        files.clear(); files += result.files
        if (temporary) generated += added
        added.forEach { presentations[it.absolutePath] = presentation }
        render()
        return added.isNotEmpty()
    }

    // A flow that is already open is reopened instead of creating a second one; the target is
    // fixed now and the flow's validity check compares it with the current destination.
    private fun open() {
        if (account?.matches(controller.session) != true || !canReply() || submitting) return
        flow?.let { it.open(); return }
        val target = destination() ?: return
        flow = AttachmentFlow(
            this, controller, ::context,
            { isDisplayable && target == destination() && canReply() },
            ::addFiles,
            { file, done ->
                    submitting = true
                    // Listeners are told about the pending state before sending. After queueing,
                    // the single-use file and its folder are deleted; a false return from send
                    // gets the same reset as onNotQueued.
                    onChanged()
                    if (actions.send("", target.second, listOf(file), onNotQueued = {
                        submitting = false
                        done(false)
                        onChanged()
                    }, afterQueued = {
                        submitting = false
                        file.delete(); file.parentFile?.delete()
                        actions.sent()
                        done(true)
                        onChanged()
                    })) Unit else {
                        submitting = false
                        done(false)
                        onChanged()
                    }
                },
            { file, caption, done ->
                    text.text = caption
                    (text as? JTextPane)?.let { applyTextEntities(it, emptyList()) }
                    // Taken before sending so only the caption that was sent is cleared after
                    // queueing; the caption's formatting is removed first.
                    val acceptedDraft = draftCompletion()
                    submitting = true
                    onChanged()
                    if (actions.send(caption, target.second, listOf(file), mapOf(file.absolutePath to "video_note"), onNotQueued = {
                        submitting = false
                        done(false)
                        onChanged()
                    }, afterQueued = {
                        submitting = false
                        acceptedDraft()
                        actions.sent()
                        done(true)
                        onChanged()
                    })) Unit else {
                        submitting = false
                        done(false)
                        onChanged()
                    }
                },
            { poll, done ->
                    submitting = true
                    // Poll sends carry no text or files and leave the draft editor untouched.
                    onChanged()
                    if (actions.send("", target.second, poll = poll, onNotQueued = {
                        submitting = false
                        done(false)
                        onChanged()
                    }, afterQueued = {
                        submitting = false
                        done(true)
                        onChanged()
                    })) Unit else {
                        submitting = false
                        done(false)
                        onChanged()
                    }
                },
            onClosed = { flow = null; text.requestFocusInWindow() },
        ).also { it.open() }
    }

    // Refuses when the account changed, replies are blocked, a send is pending, or there is
    // neither non-blank text nor a file.
    fun send(afterQueued: () -> Unit): Boolean {
        if (account?.matches(controller.session) != true || !canReply() || submitting || text.text.isBlank() && files.isEmpty()) return false
        val target = destination() ?: return false
        val formattedText = text.text
        val entities = (text as? JTextPane)?.let { extractTextEntities(it) }.orEmpty()
        val acceptedDraft = draftCompletion()
        submitting = true
        field?.refreshAvailability()
        // Copies of the files, presentations and spoilers are sent, so edits during a pending send
        // do not change what was queued. On rejection the tiles are rebuilt if the panel is still
        // shown, otherwise the draft is cleared.
        val accepted = actions.send(
            formattedText, target.second, files.toList(), presentations.toMap(), spoilers.toSet(), mediaLayout,
            entities = entities,
            textBackgroundId = (text as? ThreadDraftEditor)?.messageBackground?.id,
            onNotQueued = {
                submitting = false
                if (isDisplayable) render() else clear()
            },
            afterQueued = { submitting = false; clear(); acceptedDraft(); afterQueued(); onChanged() },
        )
        // A false return means no callback reset the flag, so it is reset here.
        if (!accepted) submitting = false
        onChanged()
        return accepted
    }

    // For a plain text component the returned closure clears the editor only if the text is still
    // what was sent: sending "hi" then typing "hi there" keeps the new text.
    private fun draftCompletion(): () -> Unit {
        (text as? ThreadDraftEditor)?.let { return it.afterQueued() }
        val sent = text.text
        return { if (text.text == sent) text.text = "" }
    }

    private fun clear() {
        // Generated files may sit in a temporary ".draft-" directory, which is removed with them.
        generated.forEach { file -> file.delete(); file.parentFile?.takeIf { it.name.startsWith(".draft-") }?.delete() }
        generated.clear(); files.clear(); presentations.clear(); spoilers.clear(); mediaLayout = "grid"
        // Cached thumbnails are flushed to release their image data before the cache is emptied.
        images.values.filterIsInstance<ImageIcon>().forEach { it.image.flush() }
        images.clear(); render()
    }

    // Rebuilds every tile from the current state; loadPreview returns at once for cached or
    // loading paths.
    private fun render() {
        field?.refreshAvailability()
        previews.removeAll()
        files.toList().forEach { file ->
            loadPreview(file)
            // Tile callbacks do nothing while submitting; the spoiler toggle removes the path when
            // add reports it was already present.
            previews.add(DraftAttachmentTile(
                file, images[file.absolutePath], file.absolutePath in spoilers,
                presentations[file.absolutePath] ?: "standard",
                { openLocalMediaPreview(SwingUtilities.getWindowAncestor(this), file) },
                { if (!submitting) { if (!spoilers.add(file.absolutePath)) spoilers.remove(file.absolutePath); render() } },
                {
                    if (submitting) return@DraftAttachmentTile
                    files.remove(file); presentations.remove(file.absolutePath)
                    spoilers.remove(file.absolutePath)
                    // Only generated files are deleted from disk, together with their parent
                    // directory.
                    if (generated.remove(file)) { file.delete(); file.parentFile?.delete() }
                    render()
                },
            ))
        }
        // The layout choice is offered only for two or more files; picking one stores it without
        // re-rendering.
        if (files.size > 1) previews.add(DraftMediaLayoutToggle(mediaLayout) { if (!submitting) mediaLayout = it })
        isVisible = files.isNotEmpty()
        previews.revalidate(); previews.repaint(); revalidate(); onChanged()
    }

    // Bounds of 164 by 200 are passed to the thumbnail loader; the work runs on a background
    // thread and done runs back on the Swing thread.
    private fun loadPreview(file: File) {
        val key = file.absolutePath
        if (key in images || !loadingImages.add(key)) return
        object : SwingWorker<Icon?, Unit>() {
            override fun doInBackground() = loadMediaThumbnail(file, 164, 200)?.let(::ImageIcon)
            override fun done() {
                loadingImages.remove(key)
                // A failed load becomes null and is cached like a missing thumbnail.
                val loaded = runCatching { get() }.getOrNull()
                // The thumbnail is dropped if the account changed or the file was removed meanwhile.
                if (account?.matches(controller.session) != true || file !in files) {
                    (loaded as? ImageIcon)?.image?.flush()
                    return
                }
                images[key] = loaded
                render()
            }
        }.execute()
    }

    // Subscribes once, even if the panel is added again. On account change it closes the flow,
    // drops the draft and pending state, and disables the paperclip.
    override fun addNotify() {
        super.addNotify()
        // Discard the draft once the session no longer belongs to the captured account.
        if (accountSubscription == null) accountSubscription = controller.addListener {
            if (account?.matches(controller.session) != true) {
                flow?.close(); submitting = false; clear(); text.text = ""; actions.sent(); attach.isEnabled = false
            }
        }
    }

    // A pending send keeps its files; its rejection callback clears them once the panel is no
    // longer displayable.
    override fun removeNotify() {
        accountSubscription?.close(); accountSubscription = null
        flow?.close()
        if (!submitting) clear()
        super.removeNotify()
    }
}
