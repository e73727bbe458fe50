/*
 * Shows a dialog for creating a new contact or editing `original`, bound to the controller session
 * that is active when it opens. Save reads the panel's value, locks the controls and calls
 * `controller.saveBookContact`. Its callback either hands the result to `onSaved` and closes, or
 * shows the error message. Callbacks and controller notifications are ignored once the dialog has
 * closed or the session has changed. A controller listener closes the dialog when the session no
 * longer matches, and `windowClosed` marks the dialog closed and drops that listener.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.WindowConstants
import drabenor.windows.model.WindowsImportedContact
import drabenor.windows.state.DesktopContactBookResult
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

fun showContactEditor(
    parent: Component,
    controller: DesktopController,
    original: WindowsImportedContact? = null,
    focusService: String? = null,
    onSaved: (DesktopContactBookResult) -> Unit,
) {
    val capturedSession = controller.session ?: return
    // With no session, or no fence to capture, nothing is shown.
    val fence = DesktopSessionFence.capture(capturedSession) ?: return
    val shell = secondaryDialog(
        parent,
        if (original == null) "Новый контакт" else "Изменить контакт",
        600,
        635,
        false,
        true,
    )
    val panel = ContactEditorPanel(original)
    var closed = false
    var saving = false
    // The real handler is attached below, because it needs `cancel` and `isCurrent`.
    val save = primaryButton("Сохранить") {}
    val cancel = outlinedButton("Отмена") {
        if (!saving) shell.dispose()
    }

    // True while the dialog is open and the same session is still active.
    fun isCurrent() = !closed && fence.matches(controller.session)

    save.addActionListener {
        // Both Enter and Ctrl+Enter click this button, so `saving` blocks a second submit while
        // one is in flight.
        if (!isCurrent() || saving) return@addActionListener
        // Null means validation failed, and the panel has already shown why.
        val value = panel.value() ?: return@addActionListener
        saving = true
        save.isEnabled = false
        cancel.isEnabled = false
        panel.working(true)
        panel.error.foreground = PalColors.MUTED
        panel.error.text = "Сохраняем контакт…"
        // Results that arrive after the dialog closed or the session changed are dropped. The
        // controls are not re-enabled then, because the dialog is gone or stale.
        controller.saveBookContact(original, value) { result, message ->
            if (!isCurrent()) return@saveBookContact
            saving = false
            save.isEnabled = true
            cancel.isEnabled = true
            panel.working(false)
            if (result != null) {
                onSaved(result)
                shell.dispose()
            } else {
                panel.error.foreground = PalColors.DANGER
                panel.error.text = message ?: "Не удалось сохранить контакт"
            }
        }
    }

    shell.content.add(
        JPanel(BorderLayout()).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(18, 22, 12, 22)
            add(label(if (original == null) "Новый контакт" else "Изменить контакт", 23, PalColors.INK, true))
        },
        BorderLayout.NORTH,
    )
    shell.content.add(scrollPane(panel.apply { border = BorderFactory.createEmptyBorder(0, 22, 10, 22) }), BorderLayout.CENTER)
    shell.content.add(
        JPanel(FlowLayout(FlowLayout.RIGHT, 10, 12)).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(0, 12, 4, 12)
            add(cancel)
            add(save)
        },
        BorderLayout.SOUTH,
    )
    shell.dialog.rootPane.defaultButton = save
    // Ctrl+Enter also saves, including from the phones text area, where plain Enter adds a new
    // line.
    bind(shell.dialog.rootPane, "control ENTER") { save.doClick() }

    // Closing goes through `windowClosing`, so the window cannot be closed while a save is
    // running.
    shell.dialog.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
    val subscription = controller.addListener {
        if (!isCurrent()) shell.dispose()
    }
    shell.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosing(e: WindowEvent) {
            if (!saving) shell.dispose()
        }

        override fun windowClosed(e: WindowEvent) {
            // Late save callbacks and listener calls check `closed` and do nothing. Closing the
            // subscription stops further notifications.
            closed = true
            subscription.close()
        }
    })
    shell.openAfterShown { panel.focus(focusService) }
}
