/*
 * Lets a signed-in user pick photos and videos and publish them as stories, one after another.
 * showCreateStoryDialog captures the session in a fence and starts a StoryComposer, which opens a
 * picker. Picked files become StoryDraft entries, and the composer dialog lets the user edit each
 * one's caption, text overlays and the VIP choice. Publishing first runs validate over the drafts,
 * probing VIP videos through a media broker, then publishNext uploads the first draft, removes it
 * on success and repeats until none are left and the dialog closes. Each step rechecks the fence
 * and whether the dialog is still displayable, so a session change or a closed window stops the
 * chain.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.DefaultListModel
import javax.swing.JCheckBox
import javax.swing.JFileChooser
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import javax.swing.filechooser.FileNameExtensionFilter
import java.util.UUID
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence
import org.json.JSONObject
import drabenor.windows.data.WindowsMediaBroker
import drabenor.windows.model.activeVipStoryCount
import drabenor.windows.model.vipStoryVideoError
import drabenor.windows.state.STORY_FILE_EXTENSIONS
import org.json.JSONArray

/**
 * Without a session only a notice is shown; otherwise the captured fence ties the composer to this
 * account.
 */
internal fun showCreateStoryDialog(
    parent: Component,
    controller: DesktopController,
    vip: Boolean = false,
) {
    val account = controller.session ?: run {
        controller.showNotice("Сначала войдите в ПалКонт")
        return
    }
    StoryComposer(parent, controller, vip, DesktopSessionFence.capture(account)).choose()
}

/** Публикация нескольких историй без потери выбора при ошибке отдельного файла. */
internal class StoryComposer(
    private val parent: Component,
    private val controller: DesktopController,
    initialVip: Boolean,
    private val fence: DesktopSessionFence,
) {
    /**
     * Starts from the argument and then follows the checkbox; it decides capacity, the video check
     * and the vip flag sent with each upload.
     */
    private var vip = initialVip
    private val vipChoice = JCheckBox("ВИП-история").apply {
        isOpaque = false
        font = palFont(12, true)
        isSelected = initialVip
        // Saves the caption being edited before switching, then refresh updates the hint and the
        // checkbox's enabled state.
        addActionListener {
            saveCaption()
            vip = isSelected
            refresh()
        }
    }
    private val limitHint = label(
        "До 10 историй · видео до 30 секунд",
        12,
        PalColors.MUTED,
    )
    /**
     * refresh keeps the drafts list and the list model aligned by index; editing is the index of
     * the draft whose caption the text area shows, or -1 for none.
     */
    private val drafts = mutableListOf<StoryDraft>()
    private val model = DefaultListModel<String>()
    private val list = JList(model).apply { font = palFont(13); selectionMode = ListSelectionModel.SINGLE_SELECTION }
    private val caption = JTextArea(3, 30).apply { font = palFont(14); lineWrap = true; wrapStyleWord = true }
    private val status = label("", 12, PalColors.DANGER)
    private var editing = -1
    /**
     * While true, the list, caption, checkbox and buttons are locked and the window ignores its
     * close button.
     */
    private var publishing = false
    private var shell: SecondaryDialog? = null
    /**
     * Holds the video inspector that is running, so closing the dialog can stop it in the middle
     * of a probe.
     */
    private var broker: WindowsMediaBroker? = null

    /**
     * A non-VIP story allows one draft. VIP allows 10 minus the user's active VIP stories, never
     * below zero; for example, 7 active leaves room for 3 drafts.
     */
    private val capacity: Int get() =
        if (vip) (10 - activeVipStoryCount(controller.stories)).coerceAtLeast(0)
        else 1

    /**
     * True only while the controller's session still matches the captured fence.
     */
    private fun current(): Boolean = fence.matches(controller.session)

    private fun saveCaption() {
        // Keeps at most 1000 characters; with editing at -1 nothing is saved.
        drafts.getOrNull(editing)?.caption = caption.text.take(1000)
    }

    /**
     * Entry point for adding files: it stops with a notice when the drafts already fill capacity,
     * otherwise it opens the picker.
     */
    fun choose() {
        if (!current()) return
        saveCaption()
        if (drafts.size >= capacity) {
            controller.showNotice("Можно опубликовать не больше 10 активных ВИП-историй")
            return
        }

        gallery()
    }

    /**
     * Opens the attachment picker limited to the remaining capacity. initial carries the selection
     * across a trip through the file chooser, and candidates, when given, replaces the picker's
     * own media listing.
     */
    private fun gallery(initial: List<File> = emptyList(), candidates: List<File>? = null) {
        if (!current()) return
        // The picker belongs to the composer dialog once it exists, otherwise to the parent's
        // window.
        val owner = shell?.dialog ?: SwingUtilities.getWindowAncestor(parent)
        val actions = AttachmentPickerActions(
            onAddGallery = ::gallerySelected,
            onBrowseGallery = { previous ->
                if (current()) {
                    val chooser = JFileChooser().apply {
                        dialogTitle = "Фото и видео"
                        isMultiSelectionEnabled = true
                        isAcceptAllFileFilterUsed = false
                        fileFilter = FileNameExtensionFilter("Фото и видео", *STORY_FILE_EXTENSIONS.toTypedArray())
                    }
                    if (chooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
                        // Falls back to the single selected file when the multi-selection array is
                        // empty.
                        val selected = chooser.selectedFiles.toList().ifEmpty {
                            listOfNotNull(chooser.selectedFile)
                        }
                        // Reopens the picker with the earlier selection kept and the chosen files
                        // added to its candidates, duplicates removed.
                        gallery(
                            previous,
                            (previous + selected).distinct(),
                        )
                    } else {
                        // Cancelling the chooser reopens the picker with the earlier selection.
                        gallery(previous)
                    }
                }
            },
        )
        // Both branches build the same picker; only the first passes the chooser's file list as
        // mediaFiles.
        val picker = candidates?.let { scanned ->
            AttachmentPickerDialog(
                owner = owner,
                maximum = capacity - drafts.size,
                scheduled = false,
                actions = actions,
                onClosed = {},
                mediaFiles = { scanned },
                initialSelected = initial,
                visualOnly = true,
                acceptFile = { it.extension.lowercase() in STORY_FILE_EXTENSIONS },
            )
        } ?: AttachmentPickerDialog(
            owner = owner,
            maximum = capacity - drafts.size,
            scheduled = false,
            actions = actions,
            onClosed = {},
            initialSelected = initial,
            visualOnly = true,
            acceptFile = { it.extension.lowercase() in STORY_FILE_EXTENSIONS },
        )
        picker.isVisible = true
    }

    /**
     * Rebuilds the list from drafts and resyncs the controls. editing is set to -1 before the
     * model is cleared, so the selection events fired by the rebuild cannot save the caption text
     * into a draft that has moved or been removed.
     */
    private fun refresh() {
        val selected = list.selectedIndex.coerceAtLeast(0)
        editing = -1
        model.clear()
        drafts.forEachIndexed { index, draft -> model.addElement("${index + 1}. ${draft.file.name}") }
        // Restores the old selection, clamped to the last draft; with no drafts lastIndex is -1,
        // which clears the selection.
        list.selectedIndex = selected.coerceAtMost(drafts.lastIndex)
        caption.isEditable = !publishing
        list.isEnabled = !publishing
        // Switching to non-VIP, whose capacity is 1, is therefore possible only while there is at
        // most one draft.
        vipChoice.isEnabled = !publishing && drafts.size <= 1
        limitHint.isVisible = vip
        // While publishing, the window's close button does nothing.
        shell?.dialog?.defaultCloseOperation = if (publishing) {
            WindowConstants.DO_NOTHING_ON_CLOSE
        } else {
            WindowConstants.DISPOSE_ON_CLOSE
        }
    }

    /**
     * Builds the composer dialog the first time files are picked; shell marks it as open and is
     * cleared when it closes.
     */
    private fun showComposer() {
        val page = secondaryDialog(parent, "Новая история", 640, 550, dismissible = false)
        shell = page
        // On a settled selection change, saves the caption to the draft edited before and loads
        // the newly selected draft's caption.
        list.addListSelectionListener {
            if (!it.valueIsAdjusting) {
                saveCaption()
                editing = list.selectedIndex
                caption.text = drafts.getOrNull(editing)?.caption.orEmpty()
            }
        }

        val content = page.content
        val root = JPanel(BorderLayout(8, 10)).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(12, 16, 12, 16)
        }
        val toolbar = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
            isOpaque = false
            add(flatButton("Добавить", LineIcon(Glyph.PLUS, PalColors.BLUE, 18)) { if (!publishing) choose() })
            add(flatButton("Убрать", onClick = {
                if (!publishing && list.selectedIndex >= 0) {
                    // Removing a draft drops the caption typed for it; refresh then selects the
                    // same index or the new last draft.
                    val at = list.selectedIndex
                    editing = -1
                    drafts.removeAt(at)
                    refresh()
                }
            }))
            add(flatButton("Текст и смайлики", onClick = {
                if (!publishing) drafts.getOrNull(list.selectedIndex)?.let { draft ->
                    saveCaption()
                    // Opens the overlay editor on one asset that carries the draft's overlays.
                    // Saved values replace draft.textOverlays, and done(true, null) reports
                    // success. The preview tries readAppearanceImage first and falls back to a
                    // shell thumbnail of up to 1024 pixels.
                    showCardTextOverlayEditor(
                        parent = page.dialog,
                        title = "Текст на истории",
                        assets = listOf(
                            JSONObject()
                                .put("title", "История")
                                .put("textOverlays", draft.textOverlays),
                        ),
                        legacy = draft.textOverlays,
                        saveLabel = "Сохранить",
                        onDone = {},
                        previewLoader = {
                            readAppearanceImage(draft.file)
                                ?: loadWindowsShellThumbnail(draft.file, 1024, 1024)
                        },
                    ) { _, values, done ->
                        draft.textOverlays = values
                        done(true, null)
                    }
                }
            }))
            add(flatButton("Посмотреть", onClick = {
                drafts.getOrNull(list.selectedIndex)?.let {
                    // Preview is not blocked while publishing, because it does not change the
                    // drafts.
                    openLocalMediaPreview(page.dialog, it.file)
                }
            }))
        }
        root.add(toolbar, BorderLayout.NORTH)
        root.add(scrollPane(list), BorderLayout.CENTER)

        val right = JPanel(BorderLayout(0, 7)).apply { isOpaque = false }
        right.add(label("Подпись (необязательно)", 12, PalColors.MUTED), BorderLayout.NORTH)
        right.add(scrollPane(caption), BorderLayout.CENTER)
        val hints = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(vipChoice)
            add(limitHint)
            add(status)
        }
        val actions = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            isOpaque = false
            // Cancel is ignored while publishing, in line with the disabled close button.
            add(outlinedButton("Отмена") { if (!publishing) page.dispose() })
            add(primaryButton("Опубликовать") {
                // Starts only when there are drafts, the session still matches and no run is in
                // progress; the caption is saved first so the current edit is uploaded.
                if (!publishing && drafts.isNotEmpty() && current()) {
                    saveCaption()
                    publishing = true
                    refresh()
                    status.text = "Проверяем видео…"
                    // Validation starts at the first draft and hands over to publishNext once
                    // every draft has passed.
                    validate(0)
                }
            })
        }
        hints.add(actions)
        right.add(hints, BorderLayout.SOUTH)
        root.add(right, BorderLayout.SOUTH)
        content.add(root)

        // Any controller notification after the fence stops matching closes the composer.
        val subscription = controller.addListener {
            if (!current()) page.dispose()
        }
        page.dialog.addWindowListener(object : WindowAdapter() {
            // Closing stops any video probe, removes the listener and clears shell, so a later
            // pick builds a new composer dialog.
            override fun windowClosed(event: WindowEvent) {
                broker?.close()
                subscription.close()
                shell = null
            }
        })

        refresh()
        page.open()
    }

    /**
     * Unlocks the composer, selects the draft that failed and shows the error. Because published
     * drafts are removed from the list, position 0 is the draft that failed during publishing.
     */
    private fun fail(message: String, position: Int = 0) {
        publishing = false
        refresh()
        list.selectedIndex = position
        status.text = message
    }

    /**
     * Checks drafts from position onward. Non-VIP drafts and drafts that are not videos pass
     * straight on. A VIP video is probed asynchronously, and the chain resumes from the broker's
     * callback.
     */
    private fun validate(position: Int) {
        if (!current() || shell?.dialog?.isDisplayable != true) return
        val draft = drafts.getOrNull(position)
        if (draft == null) {
            publishNext()
            return
        }

        if (vip && draft.file.extension.lowercase() in setOf("mp4", "mov", "m4v", "webm")) {
            val inspector = WindowsMediaBroker()
            broker = inspector
            // inspect_video asks the broker for the file's duration; if the session or dialog is
            // gone by the time an event arrives, the callback only closes the broker.
            inspector.start(
                JSONObject()
                    .put("mode", "inspect_video")
                    .put("file", draft.file.absolutePath),
            ) { event ->
                if (!current() || shell?.dialog?.isDisplayable != true) {
                    inspector.close()
                    return@start
                }
                when (event.kind) {
                    "video_info" -> {
                        inspector.close()
                        broker = null
                        // A non-null message from vipStoryVideoError stops the chain at this
                        // draft; null moves on to the next one. A missing durationMs reads as 0.
                        vipStoryVideoError(event.data.optLong("durationMs"))
                            ?.let { fail(it, position) }
                            ?: validate(position + 1)
                    }
                    "error" -> {
                        inspector.close()
                        broker = null
                        fail("Не удалось определить длительность видео", position)
                    }
                }
            }
            return
        }
        validate(position + 1)
    }

    /**
     * Publishes drafts strictly one at a time from the front of the list. Each success removes
     * that draft and recurses, so after a failure only unpublished drafts remain and pressing
     * publish again resumes there. An empty list closes the dialog.
     */
    private fun publishNext() {
        if (!current() || shell?.dialog?.isDisplayable != true) return
        val draft = drafts.firstOrNull() ?: run {
            requireNotNull(shell).dispose()
            return
        }
        status.text = "Публикуем…"
        // uploadId is fixed when the draft is created, so retrying the same draft sends the same
        // id.
        controller.createStory(
            draft.file,
            draft.caption,
            vip,
            draft.uploadId,
            draft.textOverlays,
        ) { ok, error ->
            SwingUtilities.invokeLater {
                if (!current() || shell?.dialog?.isDisplayable != true) return@invokeLater
                if (ok) {
                    editing = -1
                    drafts.removeAt(0)
                    refresh()
                    publishNext()
                } else {
                    fail(error ?: "Не удалось опубликовать историю")
                }
            }
        }
    }

    /**
     * Turns picked files into drafts, skipping files already present and any beyond capacity. The
     * first non-empty result opens the composer; later picks only refresh it.
     */
    private fun gallerySelected(files: List<File>) {
        if (!current()) return
        files.forEach { file ->
            if (drafts.none { it.file == file } && drafts.size < capacity) drafts += StoryDraft(file)
        }
        if (drafts.isNotEmpty()) {
            if (shell == null) showComposer() else refresh()
        }
    }

}

/**
 * One pending story: caption and overlays are edited in place, and uploadId is generated once per
 * draft from a random UUID.
 */
private data class StoryDraft(
    val file: File,
    var caption: String = "",
    val uploadId: String = "windows-story-${UUID.randomUUID()}",
    var textOverlays: JSONArray = JSONArray(),
)
