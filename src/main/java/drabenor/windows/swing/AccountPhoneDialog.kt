/*
 * Shows the dialog for adding or changing the signed-in account's phone number, hosting an
 * AccountPhonePanel built from the controller's phone-link flow. When there is no flow, it shows
 * an information message and opens no dialog. While the dialog is open, it watches the controller
 * and closes itself if the session token changes. It tells the panel each time the window is
 * activated, and on close it releases both the panel and the controller listener.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Desktop
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.net.URI
import javax.swing.JOptionPane
import javax.swing.JTextField
import drabenor.windows.localization.UiDialogs
import drabenor.windows.state.DesktopController

internal fun showAccountPhoneDialog(
    parent: Component,
    controller: DesktopController,
    onDone: () -> Unit
) {
    // A null flow ends the call here, after the message, so no dialog or listener is created.
    val states = controller.accountPhoneLink() ?: run {
        UiDialogs.showMessageDialog(
            parent,
            "Подключитесь к ПалКонт, чтобы подтвердить номер.",
            "Телефон",
            JOptionPane.INFORMATION_MESSAGE
        )
        return
    }
    // The session is captured once so the listener below can compare tokens; if both tokens are
    // null, they compare equal and the dialog stays open.
    val account = controller.session
    val shell = secondaryDialog(
        parent,
        if (states.changing) "Изменить номер телефона" else "Добавить телефон",
        650,
        620,
        false
    )
    shell.dialog.minimumSize = Dimension(570, 560)
    // Completion runs the caller's callback first and then disposes the dialog, which triggers the
    // windowClosed cleanup below.
    val panel = AccountPhonePanel(
        flow = states,
        openProvider = ::openAccountPhoneBrowser,
        onDone = {
            onDone()
            shell.dispose()
        }
    )
    shell.content.add(panel)
    // Close the dialog once the signed-in account changes.
    val subscription = controller.addListener { snapshot ->
        if (snapshot.session?.token != account?.token) shell.dispose()
    }
    shell.dialog.addWindowListener(object : WindowAdapter() {
        // Runs every time the dialog becomes the active window again, including when the user
        // returns from another application.
        override fun windowActivated(event: WindowEvent?) {
            panel.returnedToApp()
        }

        // Every way of closing leads here (Escape, completion or the account listener), so it is
        // the single place where the panel and the subscription are closed.
        override fun windowClosed(event: WindowEvent?) {
            panel.close()
            subscription.close()
        }
    })
    shell.dialog.rootPane.bind("ESCAPE") { shell.dispose() }
    shell.openAfterShown(panel::start)
}

/**
 * Returns true only if the platform supports browsing and browse did not throw; any exception,
 * such as a malformed URI, is turned into false.
 */
private fun openAccountPhoneBrowser(url: String): Boolean = runCatching {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(URI(url))
        true
    } else false
}.getOrDefault(false)

/**
 * Height is fixed at 42 while the width may stretch; the placeholder is only shown by
 * look-and-feels that read this client property.
 */
internal fun JTextField.phoneFieldStyle(placeholder: String) {
    font = palFont(15)
    preferredSize = Dimension(440, 42)
    maximumSize = Dimension(Int.MAX_VALUE, 42)
    putClientProperty("JTextField.placeholderText", placeholder)
}
