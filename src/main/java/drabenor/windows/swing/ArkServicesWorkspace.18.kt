package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JOptionPane
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities
import drabenor.windows.localization.UiDialogs
import drabenor.windows.state.DesktopController

fun showMediaVideoNoteUploadAction(
    parent: Component,
    controller: DesktopController,
    onDone: () -> Unit,
) {
    val dialog = MediaCaptureDialog(
        owner = SwingUtilities.getWindowAncestor(parent),
        videoNoteMode = true,
        onCaptured = { file -> showMediaVideoNoteUploadActionLambda0(parent, controller, onDone, file) },
        onLoadFile = {
            chooseFiles(parent).firstOrNull()?.let { file ->
                showMediaVideoNoteUploadActionUpload(parent, controller, onDone, file, false)
            }
        },
    )
    closeMessageDialogOnAccountChange(dialog, controller)
    dialog.isVisible = true
}

fun showMediaUploadDialog(
    parent: Component,
    controller: DesktopController,
    initialFiles: List<File>? = null,
    kind: String? = null,
    presentation: String? = null,
    ownedFiles: List<File> = emptyList(),
    onDone: () -> Unit,
) {
    // Registered first, so owned files are also removed at JVM exit on the early returns below.
    ownedFiles.forEach { file -> file.deleteOnExit() }
    // Duplicates by absolute path are removed before the cap, so up to 50 distinct files remain,
    // in first-seen order.
    val files = (initialFiles ?: chooseFiles(parent))
        .distinctBy { file -> file.absolutePath }
        .take(50)
    if (files.isEmpty()) {
        showMediaUploadDialogDiscardOwned(ownedFiles)
        return
    }
    val acceptedFiles = files.filter { file -> belongsToMediaSection(file, kind) }
    if (acceptedFiles.isEmpty()) {
        // Falls back to generic wording when no section matches kind, including a null kind.
        val sectionName = mediaLibrarySections.firstOrNull { section -> section.key == kind }?.title
            ?: "этот раздел"
        UiDialogs.showMessageDialog(
            parent,
            "Выбранные файлы не подходят для раздела «$sectionName».",
            "Неверный тип файла",
            JOptionPane.ERROR_MESSAGE,
        )
        showMediaUploadDialogDiscardOwned(ownedFiles)
        return
    }
    // Counts files rejected only by section type, after deduplication and the cap; for example, 5
    // files with 3 accepted gives 2 skipped.
    val ignoredCount = files.size - acceptedFiles.size
    val dialog = secondaryDialog(
        parent,
        if (presentation == "video_note") "Добавить ПалКруг" else "Загрузить в медиатеку",
        620,
        610,
    )
    var uploading = false
    var dialogClosed = false
    // Owned temporary files are discarded when the dialog closes without an upload in progress.
    dialog.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent) {
            dialogClosed = true
            if (!uploading) showMediaUploadDialogDiscardOwned(ownedFiles)
        }
    })

    // The name is editable only for a single file; batches take each file's own name.
    val nameField = JTextField(acceptedFiles.singleOrNull()?.nameWithoutExtension.orEmpty()).apply {
        isEnabled = acceptedFiles.size == 1
        toolTipText = if (acceptedFiles.size == 1) "Название материала" else "Для пакетной загрузки используются названия файлов"
    }
    val artistField = JTextField()
    val spoilerCheckbox = JCheckBox("Скрыть превью как спойлер")
    val filesText = JTextArea(acceptedFiles.joinToString(separator = "\n") { file -> file.name }).apply {
        isEditable = false
        lineWrap = false
        font = palFont(11)
        background = PalColors.BACKGROUND
        border = BorderFactory.createEmptyBorder(8, 9, 8, 9)
    }
    val status = label(
        if (ignoredCount > 0) {
            "Подходящих файлов: ${acceptedFiles.size}; пропущено другого типа: $ignoredCount"
        } else if (acceptedFiles.size == 1) {
            "Файл: ${acceptedFiles.single().name}"
        } else {
            "Выбрано файлов: ${acceptedFiles.size} из 50"
        },
        12,
        PalColors.MUTED,
    )
    // Declared lateinit so the click handler can reach its own button.
    lateinit var uploadButton: JButton
    uploadButton = primaryButton("Загрузить") {
        // Set before the upload starts, so closing the dialog from now on no longer discards owned
        // files in the close listener.
        uploading = true
        // Disabled right away so a second click cannot start a parallel upload.
        uploadButton.isEnabled = false
        status.foreground = PalColors.BLUE
        showMediaUploadDialogLambda7Upload(acceptedFiles, uploading, dialog, controller, onDone, status, ownedFiles, presentation, dialogClosed, uploadButton, nameField, artistField, spoilerCheckbox, 0)
    }.apply {
        maximumSize = Dimension(Int.MAX_VALUE, 44)
    }

    dialog.body.apply {
        add(label("Название", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(nameField)
        add(vGap(11))
        add(label("Автор или исполнитель", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(artistField)
        add(vGap(11))
        add(label("Выбранные файлы", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(JScrollPane(filesText).apply { preferredSize = Dimension(540, 105); maximumSize = Dimension(Int.MAX_VALUE, 105) })
        add(vGap(10))
        add(spoilerCheckbox)
        add(vGap(14))
        add(status)
        add(Box.createVerticalGlue())
        add(uploadButton)
    }
    dialog.open()
}
