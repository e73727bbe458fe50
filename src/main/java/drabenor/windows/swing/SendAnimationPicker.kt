/*
 * Opens a dialog for choosing a send animation, either a built-in one or a GIF imported from disk.
 * Built-in picks go straight to onSelect with a null file. The add path runs a file chooser,
 * prepares the GIF on a SwingWorker, and returns the prepared file on the event thread. A shared
 * importing flag blocks further picks while preparation runs, and stillCurrent is checked again
 * before any callback fires.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.io.File
import javax.swing.JButton
import javax.swing.JFileChooser
import javax.swing.JPanel
import javax.swing.SwingWorker
import javax.swing.filechooser.FileNameExtensionFilter

fun showSendAnimationPicker(
  parent: Component,
  selected: PalSendAnimationSelection,
  stillCurrent: () -> Boolean,
  onSelect: (PalSendAnimationSelection, File?) -> Unit,
) {
  val owner = secondaryDialogOwner(parent)
  // Without an owner the size falls back to 780 by 700.
  val shell = secondaryDialog(
    parent,
    "Анимация отправки",
    owner?.width ?: 780,
    owner?.height ?: 700,
    false,
    false,
  )
  shell.dialog.rootPane.putClientProperty("drabenor.whiteDialogs", true)
  shell.content.background = Color.WHITE
  shell.content.putClientProperty("drabenor.appearance.fixedColors", true)
  // Set before the worker starts and cleared in done(), so both panel callbacks ignore clicks
  // while an import is in flight.
  var importing = false
  // Declared lateinit because the onAdd lambda refers to the panel it is being passed to. The
  // lambda runs only on a click, after construction.
  lateinit var picker: SendAnimationPickerPanel
  picker = SendAnimationPickerPanel(
    selected = selected,
    onAdd = {
      if (importing || !stillCurrent()) return@SendAnimationPickerPanel
      val chooser = JFileChooser()
      chooser.dialogTitle = "Добавить свою анимацию"
      chooser.fileFilter = FileNameExtensionFilter("GIF", "gif")
      chooser.isAcceptAllFileFilterUsed = false
      if (chooser.showOpenDialog(shell.dialog) != JFileChooser.APPROVE_OPTION) return@SendAnimationPickerPanel
      importing = true
      picker.addButton.isEnabled = false
      picker.status.text = "Добавляю анимацию…"
      val source = chooser.selectedFile
      object : SwingWorker<Result<File>, Unit>() {
        override fun doInBackground(): Result<File> =
          DesktopAppearanceSettings.prepareSendAnimation(source!!)

        override fun done() {
          importing = false
          // Failures of the worker itself are folded into the prepared result.
          val result = runCatching { get() }.getOrElse { Result.failure(it) }
          // When the dialog is gone or the selection is no longer current, any prepared file goes
          // to discardPreparedImage and nothing is selected.
          if (!shell.dialog.isDisplayable || !stillCurrent()) {
            result.getOrNull()?.let(DesktopAppearanceSettings::discardPreparedImage)
            return
          }
          // Re-enabled only on the still-current path, so a failed import can be retried.
          picker.addButton.isEnabled = true
          result.onSuccess { prepared ->
            onSelect(PalSendAnimationSelection("custom", prepared), prepared)
            shell.dispose()
          }.onFailure { failure ->
            picker.status.text = failure.message ?: "Не удалось открыть GIF"
          }
        }
      }.execute()
    },
    onSelect = { selection ->
      if (!importing && stillCurrent()) {
        onSelect(selection, null)
        shell.dispose()
      }
    },
  )
  shell.content.add(
    JPanel(BorderLayout()).apply {
      background = Color.WHITE
      add(JButton("←  Назад").apply {
        font = palFont(14)
        foreground = Color(0x1376D5)
        isContentAreaFilled = false
        isBorderPainted = false
        // Back closes the dialog without calling onSelect.
        addActionListener { shell.dispose() }
      }, BorderLayout.WEST)
      add(label("Анимация отправки", 19, Color(0x14243B)), BorderLayout.CENTER)
    },
    BorderLayout.NORTH,
  )
  shell.content.add(picker, BorderLayout.CENTER)
  shell.open()
}
