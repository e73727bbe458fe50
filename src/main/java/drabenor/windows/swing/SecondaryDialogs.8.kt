package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JTextArea
import javax.swing.JTextField
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot

/**
 * Lists the profiles on this computer and keeps the list current while the dialog is open.
 */
fun showAccountSwitcherDialog(parent: Component, controller: DesktopController, snapshot: DesktopSnapshot) {
    val dialog = secondaryDialog(parent, "Аккаунты на компьютере", 500, 510)
    var latest = snapshot
    // Each render's returned fingerprint is passed to the next render.
    var renderedFingerprint: Any? = null
    val list = pagePanel()
    val error = label("", 12, PalColors.DANGER)
    val addButton = primaryButton("Добавить профиль") {
        // While the controller is busy the button does nothing; otherwise this dialog is disposed
        // before the add-profile dialog opens.
        if (!controller.busy) { dialog.dispose(); showAddDesktopAccountDialog(parent, controller) }
    }.apply {
        name = "addDesktopProfile"
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 46)
    }
    dialog.body.add(list)
    dialog.body.add(vGap(8))
    dialog.body.add(error)
    dialog.body.add(Box.createVerticalGlue())
    dialog.body.add(addButton)
    // Re-render the account list on every controller update; unsubscribed when the dialog closes.
    val subscription = controller.addListener { value ->
        latest = value
        fun render() {
            val fingerprint = showAccountSwitcherRender(latest, addButton, error, renderedFingerprint, list, controller, dialog, parent, value)
            renderedFingerprint = fingerprint
        }
        render()
    }
    dialog.dialog.addWindowListener(object : WindowAdapter() {
        // The subscription is closed once the window is disposed, so controller updates stop
        // reaching this dialog.
        override fun windowClosed(event: WindowEvent?) = subscription.close()
    })
    dialog.open()
}

fun showAddDesktopAccountDialog(parent: Component, controller: DesktopController) {
    // No dialog opens while the controller is busy.
    if (controller.busy) return
    val dialog = secondaryDialog(parent, "Добавить профиль", 500, 500)
    val handleField = JTextField()
    val passwordField = JPasswordField()
    val error = label(" ", 11, PalColors.DANGER, bold = true)
    // Declared late because the password field's Enter handler captures beginLogin before the
    // button exists; it is assigned before the dialog opens.
    lateinit var submit: JButton
    fun beginLogin() = showAddDesktopAccountDialog_beginLogin(handleField, passwordField, error, submit, controller, dialog)
    dialog.body.add(label("Вход в существующий профиль", 19, PalColors.INK, bold = true))
    dialog.body.add(vGap(7))
    dialog.body.add(wrapText("После успешного входа профиль появится в меню под логотипом ПалКонт.", 12, PalColors.MUTED, 2).apply { maximumSize = Dimension(Int.MAX_VALUE, 42) })
    dialog.body.add(vGap(18))
    dialog.body.add(label("DrabeNor ID", 11, PalColors.MUTED, bold = true))
    dialog.body.add(vGap(5))
    dialog.body.add(handleField.apply { font = palFont(14); maximumSize = Dimension(Int.MAX_VALUE, 44); putClientProperty("JTextField.placeholderText", "@логин"); putClientProperty("FlatLaf.style", "arc: 20; margin: 6,12,6,12") })
    dialog.body.add(vGap(13))
    dialog.body.add(label("Пароль", 11, PalColors.MUTED, bold = true))
    dialog.body.add(vGap(5))
    // Pressing Enter in the password field submits, like the button.
    dialog.body.add(passwordField.apply { font = palFont(14); maximumSize = Dimension(Int.MAX_VALUE, 44); putClientProperty("FlatLaf.style", "arc: 20; margin: 6,12,6,12"); addActionListener { beginLogin() } })
    dialog.body.add(vGap(8))
    dialog.body.add(error)
    dialog.body.add(Box.createVerticalGlue())
    submit = primaryButton("Войти и добавить") { beginLogin() }.apply {
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 46)
    }
    dialog.body.add(submit)
    dialog.open()
}
