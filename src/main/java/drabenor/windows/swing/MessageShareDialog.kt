/*
 * Opens the share dialog for the given messages, holding a MessageSharePanel bound to the current
 * session token. The panel's completion callback runs onShared and then disposes the dialog. The
 * close button and Escape dispose the dialog only while nothing is sending. Once the dialog is
 * closed, windowClosed calls panel.close, whichever way disposal happened.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.WindowConstants
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.state.DesktopController
import drabenor.windows.state.MessageShareSession

internal fun showMessageShareDialog(
    parent: Component,
    controller: DesktopController,
    sources: List<PalMessage>,
    conversations: List<PalConversation>,
    onShared: () -> Unit = {}
) {
    // Without a session, no dialog is created.
    val account = controller.session ?: return
    val shell = secondaryDialog(parent, "Поделиться", 880, 710, false, true)
    shell.dialog.minimumSize = Dimension(740, 550)
    val panel = MessageSharePanel(
        controller,
        MessageShareSession(sources, account.token),
        conversations
    ) {
        onShared()
        shell.dispose()
    }
    shell.content.add(panel, BorderLayout.CENTER)
    // The close button is handled by the listener below instead of closing the dialog
    // automatically.
    shell.dialog.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
    shell.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosing(event: WindowEvent) {
            if (!panel.sending) shell.dispose()
        }

        override fun windowClosed(event: WindowEvent) {
            panel.close()
        }
    })
    bind(shell.dialog.rootPane, "ESCAPE") {
        if (!panel.sending) shell.dispose()
    }
    shell.openAfterShown {
        panel.focusSearch()
    }
}
