/*
 * Opens an undecorated 620×650 dialog that lists who voted in a poll, but only when the message
 * has a poll with public voters; otherwise nothing opens.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import drabenor.windows.model.PalMessage
import drabenor.windows.state.DesktopController

internal fun showPollVotersDialog(parent: Component, controller: DesktopController, message: PalMessage) {
    val poll = message.poll
    if (poll?.publicVoters != true) return
    val shell = secondaryDialog(
        parent = parent,
        title = "Участники голосования",
        width = 620,
        height = 650,
        decorated = false,
    )
    val content = PollVotersPanel(
        controller = controller,
        message = message,
    )
    shell.content.add(content, BorderLayout.CENTER)
    closeMessageDialogOnAccountChange(shell.dialog, controller)
    // The dialog is also closed when the account changes, and closing it closes the panel so that
    // responses arriving later are dropped. The first page loads only after the dialog is shown.
    shell.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent?) {
            content.close()
        }
    })
    shell.openAfterShown { content.load() }
}
