/*
 * Shows a notice when another device asks to sign in, with a button that opens the approval
 * dialog. On construction the panel clears expired requests and subscribes to the controller. Each
 * snapshot it receives is rendered only if it still matches the controller's current session and
 * request; render then sets visibility, the text, the button's enabled state and a one-second
 * expiry timer. close() unsubscribes once and leaves the panel hidden and inert.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension

import javax.swing.BorderFactory
import javax.swing.Timer

import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopDeviceApprovalPrompt
import drabenor.windows.state.DesktopSnapshot

class PendingDeviceApprovalPanel(
    private val controller: DesktopController,
    private val showPrompt: (Component, DesktopController, DesktopDeviceApprovalPrompt) -> Unit = ::showIncomingDeviceApprovalDialog
) : ScrollableColumn(), AutoCloseable {
    private var closed = false
    /**
     * The prompt captured by the last render that was accepted; the button acts on this one and no
     * later request.
     */
    private var displayedPrompt: DesktopDeviceApprovalPrompt? = null
    internal val details = wrapText("", 12, PalColors.MUTED, 3)
    internal val reviewButton = outlinedButton("Просмотреть запрос") {
        val prompt = displayedPrompt
        // Expiring first, then checking that the captured prompt is still current, keeps a request
        // that expired or was replaced after rendering from opening a dialog.
        controller.expireIncomingDeviceApproval()
        if (!closed && prompt != null && controller.isIncomingDeviceApprovalCurrent(prompt)) {
            showPrompt(this, controller, prompt)
        }
    }
    /**
     * Checks for expiry once per second, but only while the panel is visible (see render).
     */
    private val expiryTimer = Timer(1_000) { controller.expireIncomingDeviceApproval() }
    private val subscription: AutoCloseable

    init {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        border = BorderFactory.createEmptyBorder(16, 0, 0, 0)
        add(label("Запрос входа на другом устройстве", 14, PalColors.INK, true))
        add(vGap(6))
        add(details)
        add(vGap(8))
        reviewButton.alignmentX = Component.LEFT_ALIGNMENT
        reviewButton.maximumSize = Dimension(Int.MAX_VALUE, 40)
        add(reviewButton)
        // Clears stale requests before the listener is registered.
        controller.expireIncomingDeviceApproval()
        subscription = controller.addListener(::render)
    }

    /**
     * Lets the width stretch while the height stays at the preferred value.
     */
    override fun getMaximumSize() = Dimension(Int.MAX_VALUE, preferredSize.height)

    private fun render(state: DesktopSnapshot) {
        // Once the panel is closed, nothing is captured, so displayedPrompt becomes null.
        val prompt = if (closed) null else controller.captureIncomingDeviceApproval()
        // Drops a snapshot whose session or request no longer equals the controller's current
        // values, so an outdated state cannot overwrite newer display.
        if (state.session != controller.session || state.incomingDeviceApproval != controller.incomingDeviceApproval) return
        displayedPrompt = prompt
        val approval = state.incomingDeviceApproval
        isVisible = !closed && state.session != null && approval != null
        details.text = when {
            !isVisible -> ""
            state.deviceApprovalDecisionBusy -> "Отправляю решение…"
            else -> "Устройство «${approval!!.requestingDeviceName}» ожидает подтверждения входа."
        }
        reviewButton.isEnabled =
            isVisible && prompt != null && !state.deviceApprovalDecisionBusy && !state.deviceApprovalPromptOpen
        if (isVisible) expiryTimer.start() else expiryTimer.stop()
        revalidate()
        repaint()
    }

    override fun close() {
        // A repeated close does nothing, so the subscription is closed at most once.
        if (closed) return
        closed = true
        expiryTimer.stop()
        subscription.close()
        displayedPrompt = null
        reviewButton.isEnabled = false
        isVisible = false
    }
}
