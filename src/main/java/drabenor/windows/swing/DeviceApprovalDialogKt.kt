@file:JvmName("DeviceApprovalDialogKt")

package drabenor.windows.swing

import java.awt.Component

import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopDeviceApprovalPrompt

internal fun showIncomingDeviceApprovalDialog(
    parent: Component,
    controller: DesktopController,
    prompt: DesktopDeviceApprovalPrompt,
) {
    // Returns before building any UI for a stale prompt; use always releases the timer, listener
    // and window.
    if (!controller.isIncomingDeviceApprovalCurrent(prompt)) return
    DeviceApprovalDialog(parent, controller, prompt).use(DeviceApprovalDialog::open)
}
