/*
 * Opens the avatar gallery for the current session, and returns without any window when there is
 * no session; Escape and the panel's own callback both close the dialog through dispose.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent


import drabenor.windows.state.DesktopController

fun showProfileAvatarGallery(parent: Component, controller: DesktopController) {
    val account = controller.session ?: return
    val shell = secondaryDialog(parent, "Мои ПалЛики", 860, 650, false)
    shell.dialog.minimumSize = Dimension(690, 500)
    val panel = ProfileAvatarGalleryPanel(controller, account) { shell.dispose() }
    shell.content.add(panel, BorderLayout.CENTER)
    shell.dialog.addWindowListener(
        object : WindowAdapter() {
            // Runs panel.close() once the window has closed, whether Escape, the panel's callback
            // or any other route closed it.
            override fun windowClosed(event: WindowEvent) {
                panel.close()
            }
        },
    )
    shell.content.bind("ESCAPE") { shell.dispose() }
    shell.openAfterShown(panel::load)
}
