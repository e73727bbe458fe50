/*
 * Builds a dialog for editing an existing message: its text and text formatting, attachments with
 * spoiler flags, media layout and text background, and hands the result to the controller. Local
 * lists and sets hold the kept server attachments, the newly added files, the files the dialog
 * itself created, and the spoiler choices. The attachment rows, file staging, the attachment flow
 * and the save button all read and change them. The `saving` flag is checked by nearly every
 * action so that nothing changes while a save is pending. On completion the dialog either closes
 * or re-enables its controls and shows the error.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.DefaultListCellRenderer
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTextPane
import javax.swing.KeyStroke
import javax.swing.SwingConstants
import drabenor.windows.localization.localizeChoices
import drabenor.windows.localization.uiText
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalMessage
import drabenor.windows.model.userFacingAttachmentName
import drabenor.windows.state.DesktopController

/**
 * `onChanged` is called only after the controller reports a successful save, once the dialog has
 * been disposed.
 */
internal fun showMessageEditDialog(
    parent: Component,
    controller: DesktopController,
    message: PalMessage,
    onChanged: () -> Unit = {}
) {
    val shell = secondaryDialog(parent, "Редактирование сообщения", 760, 760)
    closeMessageDialogOnAccountChange(shell.dialog, controller)
    val editor = JTextPane().apply {
        text = message.text
        font = palFont(14)
        border = BorderFactory.createEmptyBorder(10, 12, 10, 12)
        applyTextEntities(this, message.entities)
        // Places the caret after the existing text, so typing continues at the end rather than the
        // start.
        caretPosition = document.length
    }
    // A separate mutable copy, so removing a row changes only this working list and not
    // `message.attachments`.
    val retained = message.attachments.toMutableList()
    val added = mutableListOf<File>()
    // Holds files created during import rather than picked by the user; only these are ever
    // deleted from disk.
    val generated = linkedSetOf<File>()
    var attachmentFlow: AttachmentFlow? = null
    var saving = false
    var selectedBackground = message.textBackground
    // Seeded with the ids of attachments already marked as spoilers. New files are keyed by
    // absolute path in `addedSpoilers` because they have no server id yet.
    val retainedSpoilers = linkedSetOf<String>().apply {
        retained.filter { it.spoiler }.forEach { add(it.id) }
    }
    val addedSpoilers = linkedSetOf<String>()

    val attachments = JPanel().apply {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
    }
    val countLabel = label("", 11, PalColors.MUTED)
    val status = label("", 12, PalColors.DANGER, true)

    // Deletes each generated file and then tries its parent directory. `File.delete` fails on a
    // non-empty directory, so the parent is removed only once it is empty.
    fun cleanupGenerated() {
        generated.forEach { file ->
            file.delete()
            file.parentFile?.delete()
        }
        generated.clear()
    }

    fun rebuildAttachments() {
        attachments.removeAll()
        // For example, 3 kept and 2 new files give "Вложения: 5 из 20".
        countLabel.text = "Вложения: ${retained.size + added.size} из 20"
        // Iterates over snapshots, because the remove callbacks change `retained` and `added` and
        // then rebuild the whole panel.
        retained.toList().forEach { attachment ->
            attachments.add(
                editAttachmentRow(
                    userFacingAttachmentName(attachment),
                    "Серверное вложение · ${attachment.size.formatEditFileSize()}",
                    attachment.id in retainedSpoilers,
                    onSpoiler = { enabled ->
                        if (!saving) {
                            if (enabled) retainedSpoilers.add(attachment.id) else retainedSpoilers.remove(attachment.id)
                        }
                    },
                    onRemove = {
                        if (!saving) {
                            retained.remove(attachment)
                            retainedSpoilers.remove(attachment.id)
                            rebuildAttachments()
                        }
                    }
                )
            )
            attachments.add(vGap(6))
        }
        added.toList().forEach { file ->
            attachments.add(
                editAttachmentRow(
                    file.name,
                    "Новый файл · ${file.length().formatEditFileSize()}",
                    file.absolutePath in addedSpoilers,
                    onSpoiler = { enabled ->
                        if (!saving) {
                            if (enabled) addedSpoilers.add(file.absolutePath)
                            else addedSpoilers.remove(file.absolutePath)
                        }
                    },
                    onRemove = {
                        if (!saving) {
                            added.remove(file)
                            addedSpoilers.remove(file.absolutePath)
                            // A user-picked file is only unlisted; a file this dialog created is
                            // also deleted along with its empty folder.
                            if (generated.remove(file)) {
                                file.delete()
                                file.parentFile?.delete()
                            }
                            rebuildAttachments()
                        }
                    }
                )
            )
            attachments.add(vGap(6))
        }
        if (retained.isEmpty() && added.isEmpty()) {
            attachments.add(label("Вложений нет", 12, PalColors.MUTED))
        }
        // After `removeAll` and the new `add` calls, the panel must be laid out and painted again
        // to show the new rows.
        attachments.revalidate()
        attachments.repaint()
    }

    // Returns true only when at least one file that was not already staged was accepted.
    fun stageFiles(selected: List<File>, created: Boolean): Boolean {
        // The context check runs first; any problem it reports is shown, and nothing is staged.
        val contextProblem = attachmentContext(retained, added, editor, saving).problem("Файл")
        if (contextProblem != null) {
            status.text = contextProblem
            return false
        }
        // The free slots are 20 minus the kept server attachments. For example, 18 kept leaves 2;
        // with 21 kept the limit is clamped to 0 rather than going negative.
        val result = selectAttachmentFiles(added, selected, (20 - retained.size).coerceAtLeast(0))
        // Clears any earlier message when the selection produced no problem.
        status.text = result.problem.orEmpty()
        // `added` is replaced wholesale with `result.files`, so the genuinely new files must be
        // found before it is cleared.
        val addedNow = result.files.filterNot { it in added }
        added.clear()
        added += result.files
        // Only files that arrive flagged as created are tracked for deletion.
        if (created) generated += addedNow
        rebuildAttachments()
        return addedNow.isNotEmpty()
    }

    installComposerFileImport(
        editor = editor,
        controller = controller,
        scopeKey = { message.id },
        canImport = { !saving },
        addFiles = { files, generatedFiles -> stageFiles(files, generatedFiles) }
    )

    val addFiles = outlinedButton("Вложения") {
        if (saving) return@outlinedButton
        // Reuses an open attachment flow if there is one; otherwise it creates, opens and
        // remembers a new one, and `onClosed` forgets it again.
        attachmentFlow?.open() ?: AttachmentFlow(
            parent = editor,
            controller = controller,
            context = { attachmentContext(retained, added, editor, saving) },
            isDestinationCurrent = { shell.dialog.isDisplayable && !saving },
            onFiles = { files, _, generatedFiles -> stageFiles(files, generatedFiles) },
            onClosed = {
                attachmentFlow = null
                editor.requestFocusInWindow()
            }
        ).also {
            it.open()
            attachmentFlow = it
        }
    }.apply { icon = LineIcon(Glyph.ATTACH, PalColors.BLUE, 19) }
    // While a save is pending, the generated files are still needed by the edit request. Cleanup
    // is then left to the save callback.
    shell.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent) {
            attachmentFlow?.close()
            if (!saving) cleanupGenerated()
        }
    })

    val backgroundLabel = label(
        selectedBackground?.let { "Подложка: ${it.name}" }.orEmpty(),
        12,
        PalColors.MUTED
    )
    // `onSelected` may pass null, which clears the label. `stillCurrent` stops a late choice from
    // landing after the dialog closes or a save starts.
    fun chooseBackground() {
        if (saving) return
        showMessageBackgroundPicker(
            parent = shell.dialog,
            controller = controller,
            selectedId = selectedBackground?.id,
            currentBackground = selectedBackground,
            stillCurrent = { shell.dialog.isDisplayable && !saving },
            onSelected = {
                selectedBackground = it
                backgroundLabel.text = it?.let { background -> "Подложка: ${background.name}" }.orEmpty()
            }
        )
    }
    // Needs a non-empty selection. It rebuilds the entity list for the whole text with the new
    // format over the selection, applies it again, and reselects the same range so more formats
    // can follow.
    fun applyFormat(type: String, value: String? = null) {
        if (saving) return
        val start = editor.selectionStart
        val end = editor.selectionEnd
        if (start == end) {
            status.text = "Сначала выделите фрагмент текста"
            return
        }
        applyTextEntities(
            editor,
            updatedTextEntities(extractTextEntities(editor), editor.text.length, start, end, type, value)
        )
        editor.select(start, end)
        editor.requestFocusInWindow()
    }
    fun bindShortcut(key: Int, type: String) {
        val actionKey = "edit-format-$type"
        // Condition 0 is `JComponent.WHEN_FOCUSED`, so Ctrl+key triggers only while the editor has
        // focus. The type in the action key keeps each shortcut separate.
        editor.getInputMap(0).put(KeyStroke.getKeyStroke(key, InputEvent.CTRL_DOWN_MASK), actionKey)
        editor.actionMap.put(actionKey, object : AbstractAction() {
            override fun actionPerformed(event: ActionEvent?) = applyFormat(type)
        })
    }
    installTextSelectionMenu(editor) {
        messageTextSelectionMenu(
            editor,
            isCurrent = { shell.dialog.isDisplayable },
            onFormat = ::applyFormat,
            onBackground = { chooseBackground() },
            onNotice = { status.text = it }
        )
    }
    bindShortcut(KeyEvent.VK_B, "bold")
    bindShortcut(KeyEvent.VK_I, "italic")
    bindShortcut(KeyEvent.VK_M, "mono")

    // The items are the stored layout ids, and only their display text is localized. A stored
    // value other than "grid" or "carousel" falls back to "grid".
    val mediaLayout = JComboBox(arrayOf("grid", "carousel")).apply {
        selectedItem = message.mediaLayout.takeIf {
            it in setOf("grid", "carousel")
        } ?: "grid"
        font = palFont(12)
        renderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(
                list: JList<*>?,
                value: Any?,
                index: Int,
                selected: Boolean,
                focus: Boolean
            ) = super.getListCellRendererComponent(
                list,
                if (value == "carousel") "С листанием" else "Сеткой",
                index,
                selected,
                focus
            )
        }
    }.localizeChoices { value, _ -> uiText(if (value == "carousel") "С листанием" else "Сеткой") }
    // `lateinit` is needed because the click handler disables the same button it is assigned to.
    lateinit var save: JButton
    save = primaryButton("Сохранить") {
        if (saving) return@primaryButton
        // `saving` is set before anything else, so concurrent callbacks such as row removal,
        // staging or formatting return early. The controls are then disabled.
        saving = true
        attachmentFlow?.close()
        save.isEnabled = false
        editor.isEditable = false
        mediaLayout.isEnabled = false
        addFiles.isEnabled = false
        status.foreground = PalColors.BLUE
        status.text = "Сохраняю изменения…"
        // Lists and sets are passed as copies taken at click time.
        controller.editMessage(
            original = message,
            text = editor.text,
            entities = extractTextEntities(editor),
            retained = retained.toList(),
            added = added.toList(),
            retainedSpoileredIds = retainedSpoilers.toSet(),
            addedSpoileredPaths = addedSpoilers.toSet(),
            mediaLayout = mediaLayout.selectedItem.toString(),
            textBackground = selectedBackground
        ) { success, error ->
            saving = false
            // On success, generated files are removed, the dialog closes and the caller is
            // notified. If the dialog is still showing after a failure, the controls come back
            // with the error, or a default message when the error is null.
            if (success) {
                cleanupGenerated()
                shell.dispose()
                onChanged()
            } else if (shell.dialog.isDisplayable) {
                save.isEnabled = true
                editor.isEditable = true
                mediaLayout.isEnabled = true
                addFiles.isEnabled = true
                status.foreground = PalColors.DANGER
                status.text = error ?: "Сообщение не изменено"
            } else {
                // The dialog was closed during the save, and `windowClosed` skipped cleanup
                // because `saving` was true, so the cleanup happens here.
                cleanupGenerated()
            }
        }
    }.apply { maximumSize = Dimension(Int.MAX_VALUE, 44) }

    shell.body.apply {
        add(vGap(8))
        add(backgroundLabel)
        add(vGap(15))
        // Wrapped in a `BorderLayout` panel so the count label stretches across the full width
        // inside the vertical box.
        add(JPanel(BorderLayout()).apply { isOpaque = false; alignmentX = Component.LEFT_ALIGNMENT; add(countLabel, BorderLayout.CENTER) })
        add(vGap(8))
        add(attachments)
        add(vGap(12))
        add(JPanel(GridLayout(1, 2, 8, 0)).apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            add(label("Расположение медиаблока", 12, PalColors.MUTED, true))
            add(mediaLayout)
        })
    }
    // The status line sits directly above the composer field, which carries the editor with the
    // attach and save buttons.
    shell.content.add(JPanel(BorderLayout(0, 6)).apply {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(12, 24, 18, 24)
        add(status, BorderLayout.NORTH)
        add(
            MessageComposerField(
                controller = controller,
                editor = editor,
                attach = addFiles,
                send = save,
                isCurrent = { shell.dialog.isDisplayable && !saving },
                scopeKey = { message.id }
            ),
            BorderLayout.SOUTH
        )
    }, BorderLayout.SOUTH)
    // Builds the rows once before opening, so the count and the "Вложений нет" placeholder are
    // shown from the start.
    rebuildAttachments()
    shell.open()
}

/**
 * Builds one row with the name and detail text, a spoiler checkbox and a remove button. Each
 * control reports through its callback and keeps no state of its own.
 */
private fun editAttachmentRow(
    title: String,
    subtitle: String,
    spoiler: Boolean,
    onSpoiler: (Boolean) -> Unit,
    onRemove: () -> Unit
) = JPanel(BorderLayout(9, 0)).apply {
    isOpaque = true
    background = Color.WHITE
    border = BorderFactory.createCompoundBorder(
        lineBorder(PalColors.LINE, 12),
        BorderFactory.createEmptyBorder(8, 10, 8, 8)
    )
    // Caps the height so `BoxLayout` does not stretch rows to fill spare vertical space.
    maximumSize = Dimension(Int.MAX_VALUE, 58)
    add(JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(rawLabel(title, 12, PalColors.INK, true))
        add(vGap(3))
        add(rawLabel(subtitle, 10, PalColors.MUTED))
    }, BorderLayout.CENTER)
    add(JPanel(FlowLayout(FlowLayout.RIGHT, 5, 0)).apply {
        isOpaque = false
        add(JCheckBox("Спойлер", spoiler).apply {
            isOpaque = false
            font = palFont(11)
            horizontalAlignment = SwingConstants.RIGHT
            addActionListener { onSpoiler(isSelected) }
        })
        add(flatButton(icon = LineIcon(Glyph.CLOSE, PalColors.DANGER, 15), onClick = onRemove).apply { toolTipText = "Убрать вложение" })
    }, BorderLayout.EAST)
}

/**
 * Uses binary units. For example, 500 gives "500 Б", 1536 gives 1.5 КБ and 3145728 gives 3.0 МБ.
 * `String.format` uses the default locale, so the decimal separator may be a comma.
 */
private fun Long.formatEditFileSize(): String = when {
    this < 1024L -> "$this Б"
    this < 1024L * 1024L -> String.format("%.1f КБ", this / 1024.0)
    else -> String.format("%.1f МБ", this / (1024.0 * 1024.0))
}

/**
 * The count covers both kept and new attachments, and `editing` is always true. `videoNote` is
 * true if any kept attachment has the "video_note" presentation, and `canPost` is false while
 * saving.
 */
private fun attachmentContext(
    retained: List<PalAttachment>,
    added: List<File>,
    editor: JTextPane,
    saving: Boolean
) = AttachmentContext(
    count = retained.size + added.size,
    text = editor.text,
    editing = true,
    videoNote = retained.any { it.presentation == "video_note" },
    canPost = !saving
)
