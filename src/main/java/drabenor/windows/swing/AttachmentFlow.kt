/*
 * Runs one attachment session for a chat composer. open() subscribes to controller changes and
 * shows the gallery picker, whose action callbacks lead to capture, file choosers and the voice,
 * contact, location, poll and schedule dialogs, and accept() finally hands files to onFiles. Every
 * dialog goes through track(), which keeps one live dialog in `dialog` and disposes the one it
 * replaces, so steps swap windows instead of stacking them. current() is checked at each entry
 * point and callback, and close() runs its cleanup and onClosed at most once.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter
import org.json.JSONObject
import drabenor.windows.data.WindowsMediaBroker
import drabenor.windows.data.WindowsMediaEvent
import drabenor.windows.model.PalPollDraft
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

/**
 * Drives the attachment picker and the dialogs opened from it; cancelling a
 * file chooser returns to the gallery with the same selection. One
 * session/destination fence covers the chain, so an account or chat switch
 * closes the open dialog and drops late results.
 */
class AttachmentFlow(
    private val parent: Component,
    private val controller: DesktopController,
    private val context: () -> AttachmentContext,
    private val isDestinationCurrent: () -> Boolean,
    private val onFiles: (List<File>, kind: String, generated: Boolean) -> Boolean,
    private val onVoice: (File, (Boolean) -> Unit) -> Unit = { _, done -> done(false) },
    private val onVideoNote: ((File, String, (Boolean) -> Unit) -> Unit)? = null,
    private val onPoll: (PalPollDraft, (Boolean) -> Unit) -> Unit = { _, done -> done(false) },
    private val onSchedule: (String?) -> Unit = {},
    private val onClosed: () -> Unit = {},
) : AutoCloseable {
    // Captured once at construction. With no session at that moment this stays null, current() is
    // always false, and open() does nothing.
    private val account = controller.session?.let { DesktopSessionFence.capture(it) }
    private val owner: Window? get() = SwingUtilities.getWindowAncestor(parent)
    private var dialog: JDialog? = null
    private var subscription: AutoCloseable? = null
    // One-way flag: after close() the instance cannot reopen, so a new AttachmentFlow is needed.
    private var closed = false

    fun open() {
        if (!current()) return
        // Reopening while a step is still displayable only raises that step instead of restarting
        // at the gallery.
        dialog?.takeIf { it.isDisplayable }?.also { it.toFront(); return }
        // Registered once per instance. Any controller change that breaks the session or
        // destination fence closes the flow.
        if (subscription == null) subscription = controller.addListener { if (!current()) close() }
        gallery()
    }

    // A null account makes matches() yield null, and `== true` turns that into false.
    private fun current(): Boolean = !closed && account?.matches(controller.session) == true && isDestinationCurrent()

    // A stale flow is closed. A context problem only shows a notice and leaves the current dialog
    // open.
    private fun allowed(action: String): Boolean {
        if (!current()) { close(); return false }
        context().problem(action)?.let { controller.showNotice(it); return false }
        return true
    }

    // Remaining slots out of 20, so a count of 23 gives -3, which is clamped to 0. The action
    // lambdas are positional, so their order must match AttachmentPickerActions.
    private fun gallery(selected: List<File> = emptyList()) = track(AttachmentPickerDialog(
        owner = owner,
        maximum = (20 - context().count).coerceAtLeast(0),
        scheduled = context().scheduledAt != null,
        actions = AttachmentPickerActions(
            { files -> accept(files) },
            { if (allowed("Камера")) camera(video = false) },
            { chosen -> if (allowed("Файл")) files("Прикрепить файлы", chosen) },
            { if (allowed("ПалКруг")) camera(video = true) },
            {
                // The flow closes only after a successful send. finished(false) leaves the
                // recorder open for another try.
                if (allowed("Голосовое")) track(showVoiceRecorderDialog(owner, { audio, finished ->
                    if (!current()) finished(false)
                    else onVoice(audio) { sent -> finished(sent); if (sent) close() }
                }, controller::showNotice))
            },
            {
                // generated = true, so a rejected vCard file is deleted. The second callback opens
                // a .vcf chooser, which replaces the contact dialog through track().
                if (allowed("Контакт")) track(showContactAttachmentDialog(owner, { accept(listOf(it), generated = true) },
                    { files("Выбрать контакт vCard", extensions = arrayOf("vcf")) }, controller))
            },
            { if (allowed("Геопозиция")) track(showLocationAttachmentDialog(owner, { accept(listOf(it), generated = true) })) },
            {
                if (allowed("Опрос")) track(showPollCreationDialog(owner, { poll, finished ->
                    if (!current()) finished(false)
                    else onPoll(poll) { sent -> finished(sent); if (sent) close() }
                }))
            },
            {
                // The flow always closes, but onSchedule is applied only while the fence still
                // holds.
                if (allowed("Отложенный")) track(showScheduleDialog(owner, context().scheduledAt, {
                    if (current()) onSchedule(it)
                    close()
                }))
            },
            { chosen ->
                if (allowed("Галерея")) {
                    files("Фото и видео", chosen, arrayOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif", "mp4", "mov", "mkv", "webm", "avi", "m4v"))
                }
            },
        ),
        onClosed = {},
        initialSelected = selected,
    ))

    private fun camera(video: Boolean) {
        val dialogOwner = owner
        // The caption is read once, when the capture dialog opens.
        val caption = context().text
        track(MediaCaptureDialog(
            owner = dialogOwner,
            video = video,
            onCreated = { file -> accept(listOf(file), if (video) "video_note" else "standard", generated = true) },
            onChooseFile = {
                if (current()) files(
                    if (video) "Видео для ПалКруга" else "Выбрать фото", selected = emptyList(),
                    extensions = if (video) arrayOf("mp4", "mov", "mkv", "webm", "avi", "m4v")
                    else arrayOf("jpg", "jpeg", "png", "webp", "heic", "heif"),
                    presentation = if (video) "video_note" else "standard", single = true,
                )
            },
            initialCaption = caption,
            onSend = if (video && onVideoNote != null) {
                { file, text, finished ->
                    if (!allowed("ПалКруг")) finished(false)
                    else onVideoNote?.invoke(file, text) { sent -> finished(sent); if (sent) close() }
                    // Makes the lambda return Unit, whichever branch ran.
                    Unit
                }
            } else null,
        ))
    }

    private fun files(
        title: String,
        selected: List<File> = emptyList(),
        extensions: Array<String>? = null,
        presentation: String = "standard",
        single: Boolean = false,
    ) {
        // Checked before building the chooser, so a stale flow never shows one.
        if (!current()) { close(); return }
        val chooser = JFileChooser().apply {
            dialogTitle = title
            // The chooser is embedded in a feature dialog rather than shown with showOpenDialog,
            // so it goes through track() and the fence like every other step.
            isMultiSelectionEnabled = !single
            approveButtonText = "Добавить"
            extensions?.let {
                // When extensions are given, the all-files filter is removed. The title doubles as
                // the filter description.
                isAcceptAllFileFilterUsed = false
                fileFilter = FileNameExtensionFilter(title, *it)
            }
        }
        val native = featureDialog(owner, title, Dimension(800, 580))
        native.contentPane.add(chooser, BorderLayout.CENTER)
        chooser.addActionListener { event ->
            if (!current()) { close(); return@addActionListener }
            when (event.actionCommand) {
                JFileChooser.APPROVE_SELECTION -> {
                    // With multi-selection off, selectedFiles can be empty, so this falls back to
                    // selectedFile. If neither is set the list is empty.
                    val chosen = chooser.selectedFiles.toList().ifEmpty { listOfNotNull(chooser.selectedFile) }
                    // A circle needs exactly one file, otherwise nothing happens. Standard picks
                    // are merged with the gallery selection: 2 kept plus 3 chosen sends 5 files.
                    if (presentation == "video_note") chosen.singleOrNull()?.let { inspectVideo(it) }
                    else accept(selected + chosen)
                }
                // Cancel rebuilds the gallery with the same selection, and track() disposes the
                // chooser.
                JFileChooser.CANCEL_SELECTION -> gallery(selected)
            }
        }
        track(native)
    }

    /** Checks a chosen video's duration and dimensions before accepting it as a circle. */
    private fun inspectVideo(file: File) {
        val native = featureDialog(owner, "ПалКруг", Dimension(510, 180))
        val status = label("Проверяем видео…", 13, PalColors.MUTED)
        native.add(status, BorderLayout.CENTER)
        // Goes back to video capture. track() disposes this check dialog.
        native.add(outlinedButton("Выбрать другое видео") { camera(video = true) }, BorderLayout.SOUTH)
        // One broker per inspection. Closing the dialog closes the broker, so abandoning the check
        // stops it.
        val broker = WindowsMediaBroker()
        native.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(event: WindowEvent) = broker.close()
        })
        track(native)
        val request = JSONObject()
            .put("mode", "inspect_video")
            .put("file", file.absolutePath)
        broker.start(request) { event ->
            if (current() && native.isDisplayable) when (event.kind) {
                "video_info" -> {
                    broker.close()
                    // Both bounds are inclusive: 60 999 ms passes and 61 000 fails. optLong and
                    // optInt return 0 for missing keys, so a missing duration or size is rejected.
                    if (event.data.optLong("durationMs") in 500L..60_999L &&
                        event.data.optInt("width") >= 1 && event.data.optInt("height") >= 1
                    ) accept(listOf(file), "video_note")
                    else status.text = "Для ПалКруга выберите видео длительностью до 1 минуты"
                }
                "error" -> {
                    broker.close()
                    status.text = "Не удалось прочитать видео. Выберите другой файл"
                }
            }
        }
    }

    // The flow closes afterwards whether or not the files were taken.
    private fun accept(files: List<File>, presentation: String = "standard", generated: Boolean = false) {
        val accepted = allowed(if (presentation == "video_note") "ПалКруг" else "Файл") &&
            onFiles(files, presentation, generated)
        // Files this flow created (captures, contacts, locations) are removed when rejected. A
        // `.draft-` parent goes too, but File.delete() fails on a non-empty directory.
        if (!accepted && generated) files.forEach { file ->
            file.delete()
            file.parentFile?.takeIf { it.name.startsWith(".draft-") }?.delete()
        }
        close()
    }

    private fun track(next: JDialog) {
        // A step arriving after the fence broke is disposed without ever being shown.
        if (!current()) { next.dispose(); close(); return }
        val previous = dialog
        dialog = next
        // The identity check keeps the same dialog, tracked again, from disposing itself.
        if (previous !== next) previous?.dispose()
        next.addWindowListener(object : WindowAdapter() {
            // The check is deferred twice so it runs after work queued behind the close event. A
            // step that has been replaced no longer equals `dialog`, so only closing the current
            // step ends the flow.
            override fun windowClosed(event: WindowEvent) = SwingUtilities.invokeLater {
                SwingUtilities.invokeLater { if (dialog === next) close() }
            }
        })
        next.isVisible = true
        next.toFront()
    }

    override fun close() {
        if (closed) return
        closed = true
        // `dialog` is cleared before dispose, so the closed dialog's listener sees a mismatch and
        // does not call close() again.
        dialog?.also { dialog = null; it.dispose() }
        subscription?.close(); subscription = null
        onClosed()
    }
}
