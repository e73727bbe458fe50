package drabenor.windows.swing

import java.awt.Component

import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

internal fun showCreateStoryDialog(
    parent: Component,
    controller: DesktopController,
    initialVip: Boolean = false,
) {
    // Without a session, only a notice is shown. Otherwise the composer is fenced to this account.
    val account = controller.session ?: run {
        controller.showNotice("Сначала войдите в ПалКонт")
        return
    }
    StoryComposer(parent, controller, initialVip, DesktopSessionFence.capture(account)).choose()
}
