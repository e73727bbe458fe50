/*
 * Opens the registration dialog and holds small helpers for styling its fields and picking
 * provider icons. showRegistrationDialog asks the controller for a session and does nothing when
 * there is none. showRegistrationWindow builds a fixed-size secondary dialog and mounts a
 * RegistrationPanel on it. It sends activation and close events to the panel, lets ESCAPE dispose
 * the dialog, and starts the panel only after the dialog is shown.
 */
package drabenor.windows.swing

import com.formdev.flatlaf.extras.FlatSVGIcon

import java.awt.Component
import java.awt.Desktop
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.net.URI

import javax.swing.Icon
import javax.swing.JCheckBox
import javax.swing.JTextField

import drabenor.windows.model.RegistrationPhoneProvider
import drabenor.windows.state.DesktopController
import drabenor.windows.state.RegistrationSession

fun showRegistrationDialog(parent: Component, controller: DesktopController) {
    val flow = controller.registrationSession() ?: return
    showRegistrationWindow(parent, flow)
}

internal fun showRegistrationWindow(
    parent: Component,
    flow: RegistrationSession,
    openLink: (String) -> Boolean = { value ->
        runCatching {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(value))
                true
            } else {
                false
            }
        }.getOrDefault(false)
    }
) {
    val shell =
        secondaryDialog(
            parent,
            "Регистрация в ПалКонт",
            width = 720,
            height = 740,
            resizable = false
        )
    shell.dialog.minimumSize = Dimension(610, 600)
    val panel = RegistrationPanel(flow, openLink, shell::dispose)
    shell.content.add(panel)
    // windowActivated fires each time the dialog becomes the active window. windowClosed fires
    // after dispose, so ESCAPE and the panel's own dispose callback both reach panel.close.
    shell.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowActivated(event: WindowEvent) {
            panel.returnedToApp()
        }

        override fun windowClosed(event: WindowEvent) {
            panel.close()
        }
    })
    bind(shell.dialog.rootPane, "ESCAPE", shell::dispose)
    shell.openAfterShown(panel::start)
}

internal fun entryField(placeholder: String): JTextField =
    JTextField().also { entryStyle(it, placeholder) }

internal fun entryStyle(field: JTextField, placeholder: String) {
    field.font = palFont(15)
    field.preferredSize = Dimension(270, 42)
    // The maximum width is unbounded and the height fixed at 42, so box layouts stretch the field
    // sideways only.
    field.maximumSize = Dimension(Int.MAX_VALUE, 42)
    // FlatLaf reads this client property and shows the text while the field is empty.
    field.putClientProperty("JTextField.placeholderText", placeholder)
}

internal fun legalBox(text: String): JCheckBox =
    JCheckBox(text).apply {
        font = palFont(14)
        isOpaque = false
    }

internal fun registrationProviderIcon(provider: RegistrationPhoneProvider): Icon? =
    when (provider) {
        // The two raster icons return null if loading throws. The third is built directly as a
        // 30x30 SVG icon.
        RegistrationPhoneProvider.VK -> runCatching { loadImage("brand_vk.png", 30) }.getOrNull()
        RegistrationPhoneProvider.MAX -> runCatching { loadImage("brand_max.png", 30) }.getOrNull()
        RegistrationPhoneProvider.MTS -> FlatSVGIcon("icons/brand_mts_id.svg", 30, 30)
    }
