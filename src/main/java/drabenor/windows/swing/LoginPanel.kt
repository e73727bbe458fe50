/*
 * Builds the sign-in screen: a brand panel on the left and a form column on the right, then
 * repaints the form from each DesktopSnapshot it is given. Every button forwards to
 * DesktopController: password login, device approval, QR login, passkey, cancelling a wait, or
 * retrying the transport. Click handlers read the text fields only when clicked. The controls
 * never change themselves, so the owner must call render whenever the snapshot changes. The only
 * state the panel keeps is the last QR challenge id it displayed, so each challenge opens one
 * dialog.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridBagLayout
import java.awt.GridLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import drabenor.windows.model.TransportPhase
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot

/**
 * GridLayout(1, 2) gives two equal columns, filled in the order components are added, so the brand
 * panel comes first and appears on the left.
 */
class LoginPanel(
    private val controller: DesktopController,
) : JPanel(GridLayout(1, 2)) {
    private val handle = JTextField()
    private val password = JPasswordField()
    /**
     * The password's char array is turned into a String only at click time, so the controller gets
     * whatever is typed at that moment.
     */
    private val submit = primaryButton("Войти") { controller.login(handle.text, String(password.password)) }
    private val deviceApproval = flatButton("Подтвердить вход на другом устройстве", LineIcon(Glyph.LOCK, PalColors.BLUE, 17)) {
        controller.requestDeviceApprovalLogin(handle.text)
    }
    private val qrLogin = flatButton("Войти по QR-коду") {
        // Unlike deviceApproval, this passes an empty handle and true as the second argument, so
        // no typed login is needed.
        controller.requestDeviceApprovalLogin("", true)
    }
    private val passkey = flatButton("Войти с passkey", LineIcon(Glyph.LOCK, PalColors.BLUE, 17)) {
        controller.loginWithPasskey(this)
    }
    private val cancelDeviceApproval = flatButton("Отменить ожидание") {
        controller.cancelDeviceApprovalLogin()
    }
    private val approvalStatus = label("Ожидаю подтверждение на доверенном устройстве…", 12, PalColors.BLUE, true)
    private val transport = label("Подключение…", 12, PalColors.BLUE, true)
    private val retry = flatButton("Повторить", LineIcon(Glyph.REFRESH, PalColors.DANGER, 18)) { controller.retryTransport() }
    /**
     * Holds the challenge id of the last QR dialog opened. It is null until the first one, and
     * render compares against it so a repeated snapshot does not open the dialog again.
     */
    private var displayedQrChallenge: String? = null

    init {
        background = PalColors.SURFACE
        add(LoginBrandPanel())
        add(JPanel(GridBagLayout()).apply {
            background = PalColors.SURFACE
            // GridBagLayout with a single unconstrained child keeps it at its preferred 410x540
            // size and centres it, so the form does not stretch when the window grows.
            val form = ScrollableColumn().apply { preferredSize = Dimension(410, 540) }
            form.add(label("ПалКонт", 14, PalColors.BLUE, true))
            form.add(vGap(9))
            form.add(label("Добро пожаловать", 28, PalColors.INK, true))
            form.add(vGap(7))
            form.add(label("Войдите в существующий аккаунт ПалКонт", 15, PalColors.MUTED))
            form.add(vGap(28))
            form.add(label("Логин", 12, PalColors.MUTED, true))
            form.add(vGap(6))
            handle.apply {
                preferredSize = Dimension(410, 46)
                // Setting maximumSize to preferredSize stops any layout that honours maximum sizes
                // from stretching the field past 410x46.
                maximumSize = preferredSize
                font = palFont(14)
                putClientProperty("JTextField.placeholderText", "например, alex")
                putClientProperty("FlatLaf.style", "arc: 22; margin: 6,12,6,12")
            }
            form.add(handle)
            form.add(vGap(14))
            form.add(label("Пароль", 12, PalColors.MUTED, true))
            form.add(vGap(6))
            password.apply {
                preferredSize = Dimension(410, 46)
                maximumSize = preferredSize
                font = palFont(14)
                putClientProperty("FlatLaf.style", "arc: 22; margin: 6,12,6,12")
            }
            form.add(password)
            form.add(vGap(19))
            submit.preferredSize = Dimension(410, 48)
            submit.maximumSize = submit.preferredSize
            form.add(submit)
            form.add(vGap(8))
            deviceApproval.apply {
                alignmentX = Component.CENTER_ALIGNMENT
                preferredSize = Dimension(410, 38)
                maximumSize = preferredSize
            }
            form.add(deviceApproval)
            passkey.apply {
                alignmentX = Component.CENTER_ALIGNMENT
                preferredSize = Dimension(410, 38)
                maximumSize = preferredSize
            }
            form.add(passkey)
            qrLogin.apply {
                alignmentX = Component.CENTER_ALIGNMENT
                preferredSize = Dimension(410, 36)
                maximumSize = preferredSize
            }
            form.add(qrLogin)
            approvalStatus.alignmentX = Component.CENTER_ALIGNMENT
            form.add(approvalStatus)
            cancelDeviceApproval.alignmentX = Component.CENTER_ALIGNMENT
            form.add(cancelDeviceApproval)
            form.add(vGap(10))
            val secondaryActions = JPanel(GridLayout(1, 2, 8, 0)).apply {
                isOpaque = false
                alignmentX = Component.LEFT_ALIGNMENT
                preferredSize = Dimension(410, 36)
                maximumSize = preferredSize
                // Inside apply, plain this is the inner JPanel, so this@LoginPanel is needed to
                // parent the dialog to the login panel.
                add(flatButton("Создать аккаунт") { showRegistrationDialog(this@LoginPanel, controller) }.apply {
                    foreground = PalColors.BLUE
                    margin = Insets(3, 4, 3, 4)
                })
                add(flatButton("Восстановить доступ") { showRecoveryDialog(this@LoginPanel, controller) }.apply {
                    foreground = PalColors.BLUE
                    margin = Insets(3, 4, 3, 4)
                })
            }
            form.add(secondaryActions)
            form.add(vGap(4))
            form.add(JPanel(GridLayout(1, 2, 8, 0)).apply {
                isOpaque = false
                maximumSize = Dimension(410, 36)
                add(flatButton("Тарифы ПалКонт") { showTariffsDialog(this@LoginPanel, controller) })
                add(languageButton())
            })
            form.add(vGap(12))
            form.add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                isOpaque = false
                add(JLabel(LineIcon(Glyph.LOCK, PalColors.GREEN, 17)))
                add(hGap(8))
                add(transport)
                add(hGap(12))
                add(retry)
            })
            // The glue takes up the spare height, which pushes the version label to the bottom of
            // the column.
            form.add(Box.createVerticalGlue())
            form.add(label("ПалКонт для Windows · предварительная версия 0.3.128", 11, PalColors.MUTED).apply { alignmentX = Component.CENTER_ALIGNMENT })
            add(form)
        })
        // Enter in the password field submits the form
        password.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "login")
        // Enter goes through submit.doClick, so it uses the same handler as a mouse click. The
        // default button model ignores presses while submit is disabled, so Enter does nothing
        // while render has the button switched off.
        password.actionMap.put("login", object : AbstractAction() {
            override fun actionPerformed(event: ActionEvent?) = submit.doClick()
        })
    }

    /**
     * requestFocusInWindow has no effect unless the field is showing and focusable, so this should
     * be called after the panel is visible.
     */
    fun focusSignIn() {
        handle.requestFocusInWindow()
    }

    fun render(snapshot: DesktopSnapshot) {
        // Initialising blocks only the buttons. For example, with busy false, initializing true
        // and waiting false, submit is disabled but handle and password stay enabled, so the user
        // can already type.
        submit.isEnabled = !snapshot.busy && !snapshot.initializing && !snapshot.deviceApprovalWaiting
        handle.isEnabled = !snapshot.busy && !snapshot.deviceApprovalWaiting
        password.isEnabled = !snapshot.busy && !snapshot.deviceApprovalWaiting
        // Visibility follows whether the feature is available and no wait is in progress, while
        // enablement follows busy and initializing. A hidden button can therefore still be
        // enabled.
        deviceApproval.isVisible = snapshot.deviceApprovalAvailable && !snapshot.deviceApprovalWaiting
        deviceApproval.isEnabled = !snapshot.busy && !snapshot.initializing
        qrLogin.isVisible = snapshot.deviceQrApprovalAvailable && !snapshot.deviceApprovalWaiting
        qrLogin.isEnabled = !snapshot.busy && !snapshot.initializing
        // A dialog opens only while a wait is in progress and the request carries a QR payload.
        // For example, snapshots with challenge id a, then a, then b open two dialogs. invokeLater
        // shows the dialog after this render pass returns, rather than in the middle of updating
        // the controls.
        snapshot.outgoingDeviceApproval
            ?.takeIf { it.qrPayload != null && snapshot.deviceApprovalWaiting }
            ?.also { request ->
                if (displayedQrChallenge != request.challengeId) {
                    displayedQrChallenge = request.challengeId
                    SwingUtilities.invokeLater { showDeviceQrLoginDialog(this, controller, request) }
                }
            }
        passkey.isVisible = snapshot.passkeyAvailable && !snapshot.deviceApprovalWaiting
        passkey.isEnabled = !snapshot.busy && !snapshot.initializing
        approvalStatus.isVisible = snapshot.deviceApprovalWaiting
        cancelDeviceApproval.isVisible = snapshot.deviceApprovalWaiting
        cancelDeviceApproval.isEnabled = snapshot.deviceApprovalWaiting
        // ACTIVE shows green and BLOCKED shows the danger colour; every other phase shows blue.
        // The transport detail text is shown as given.
        val active = snapshot.transportState.phase == TransportPhase.ACTIVE
        transport.foreground = if (active) PalColors.GREEN else if (snapshot.transportState.phase == TransportPhase.BLOCKED) PalColors.DANGER else PalColors.BLUE
        transport.text = snapshot.transportState.detail
        // Retry is offered only in the BLOCKED phase, where the status text is drawn in the danger
        // colour.
        retry.isVisible = snapshot.transportState.phase == TransportPhase.BLOCKED
        // While busy, the button text changes to the in-progress wording, and the button is
        // disabled by the first line of this method.
        submit.text = if (snapshot.busy) "Вход…" else "Войти"
    }
}
