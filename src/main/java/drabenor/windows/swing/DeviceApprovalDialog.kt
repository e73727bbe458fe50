/*
 * Shows a modal confirm-or-reject prompt for a device asking to sign in and reports the choice to
 * DesktopController. showIncomingDeviceApprovalDialog builds the dialog only for a current prompt
 * and closes it once open returns. open registers the presentation, runs a one-second expiry timer
 * while the dialog blocks, and ends the presentation in finally. A controller listener disposes
 * the window once the prompt stops being current.
 */
package drabenor.windows.swing

import java.awt.Component
import javax.swing.JOptionPane
import javax.swing.Timer
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopDeviceApprovalPrompt

internal class DeviceApprovalDialog(
    parent: Component,
    private val controller: DesktopController,
    private val prompt: DesktopDeviceApprovalPrompt,
) : AutoCloseable {
    private val approval = prompt.approval
    private val platform = approval.platform.ifBlank { "неизвестная платформа" }
    private val choices = arrayOf("Подтвердить", "Отклонить")
    /**
     * The second choice, rejection, is the initial selection.
     */
    internal val pane = JOptionPane(
        "Устройство «${approval.requestingDeviceName}» ($platform) запрашивает вход в ваш аккаунт.\n\n" +
            "Подтверждайте только собственное устройство.",
        JOptionPane.WARNING_MESSAGE,
        JOptionPane.YES_NO_OPTION,
        null,
        choices,
        choices[1],
    )
    internal val window = pane.createDialog(parent, "Подтверждение входа ПалКонт")
    private val expiryTimer = Timer(1_000) { controller.expireIncomingDeviceApproval() }
    private val subscription = controller.addListener {
        if (!controller.isIncomingDeviceApprovalCurrent(prompt)) window.dispose()
    }

    fun open() {
        if (!controller.beginDeviceApprovalPresentation(prompt)) return
        expiryTimer.start()
        try {
            window.isVisible = true
            // Closing the window, or disposal by the listener, leaves a value other than the first
            // choice, which counts as rejection.
            controller.decideIncomingDeviceApproval(prompt, pane.value == choices[0])
        } finally {
            expiryTimer.stop()
            controller.endDeviceApprovalPresentation(prompt)
        }
    }

    @Throws(Exception::class)
    override fun close() {
        expiryTimer.stop()
        subscription.close()
        window.dispose()
    }
}

internal fun showIncomingDeviceApprovalDialog(
    parent: Component,
    controller: DesktopController,
    prompt: DesktopDeviceApprovalPrompt,
) {
    if (!controller.isIncomingDeviceApprovalCurrent(prompt)) return
    DeviceApprovalDialog(parent, controller, prompt).use(DeviceApprovalDialog::open)
}
