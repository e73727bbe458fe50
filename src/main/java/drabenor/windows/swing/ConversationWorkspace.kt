/*
 * Hosts the conversation list on the west and a card-switched detail area in the center, which
 * shows the conversation pane, the mail panel or an Ark services workspace. The list pane's
 * callbacks switch cards through showMail, showArkPage and showConversation, and each of these
 * clears the reader host first. render pushes every snapshot to both panes and returns to the
 * conversation card when the destination leaves chats.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Dimension
import javax.swing.JPanel
import drabenor.windows.model.RootDestination
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot

internal class ConversationWorkspace(
    private val controller: DesktopController,
    onSettings: () -> Unit,
) : JPanel(BorderLayout()) {
    private val detailCards = CardLayout()
    private val detailHost = JPanel(detailCards)
    private val readerHost = WorkspaceReaderHost(detailHost)
    private val detail = TopicConversationPane(controller)
    private val mail = MailWorkspacePanel(controller) { showConversation() }
    private val listPane = ConversationListPane(
        controller,
        onSettings,
        { showMail() },
        { page -> showArkPage(page) },
        { showConversation() },
    )
    /**
     * At most one Ark workspace is held at a time, and it is closed before it is replaced or
     * dropped.
     */
    private var arkWorkspace: ArkServicesWorkspace? = null
    private var mailOpen = false
    /**
     * Starts at -1, so on the first render a non-negative snapshot revision counts as a change.
     */
    private var mediaRevision = -1L

    init {
        background = PalColors.SURFACE
        listPane.preferredSize = Dimension(365, 100)
        add(listPane, BorderLayout.WEST)
        detailHost.add(detail, "conversation")
        detailHost.add(mail, "mail")
        add(readerHost, BorderLayout.CENTER)
    }

    fun render(snapshot: DesktopSnapshot) {
        readerHost.resetScope(listOf(snapshot.session?.token, snapshot.destination, snapshot.activeConversation?.id))
        listPane.render(snapshot)
        detail.render(snapshot)
        if (mediaRevision != snapshot.mediaRevision) { mediaRevision = snapshot.mediaRevision; arkWorkspace?.let(::refreshMedia) }
        // Mail and Ark views only make sense under chats, so leaving that destination while either
        // one is open switches back to the conversation card.
        if (snapshot.destination != RootDestination.CHATS && (mailOpen || arkWorkspace != null)) {
            showConversation()
        }
    }
    fun focusSearch() = listPane.focusSearch()
    fun isConversationShowing(id: String): Boolean = detail.isOrdinaryConversationShowing(id)
    fun deactivateSearch() {
        readerHost.clear()
        listPane.deactivateSearch()
    }
    private fun showMail() {
        readerHost.clear()
        arkWorkspace?.close()
        arkWorkspace = null
        mailOpen = true
        detailCards.show(detailHost, "mail")
        mail.open()
    }
    /**
     * Each call builds a fresh workspace under the same "ark" card name, after closing the
     * previous one.
     */
    private fun showArkPage(page: ArkWorkspacePage) {
        readerHost.clear()
        mailOpen = false
        arkWorkspace?.close()
        val workspace = ArkServicesWorkspace(controller, page, { showConversation() }, true)
        arkWorkspace = workspace
        detailHost.add(workspace, "ark")
        detailCards.show(detailHost, "ark")
        detailHost.revalidate()
        detailHost.repaint()
    }
    /**
     * Resets every auxiliary view: mail is deactivated, the Ark workspace is closed and released,
     * and the list pane leaves auxiliary mode.
     */
    private fun showConversation() {
        readerHost.clear()
        mailOpen = false
        mail.deactivate()
        arkWorkspace?.close()
        arkWorkspace = null
        listPane.leaveAuxiliaryMode()
        detailCards.show(detailHost, "conversation")
        detailHost.revalidate()
        detailHost.repaint()
    }
}
