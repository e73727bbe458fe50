/*
 * Holds the main window body as a card layout that switches between the conversation workspace and
 * the explore panel. The switch follows the destination in each rendered snapshot. The latest
 * snapshot is kept so search focus and the settings dialog can act on it between renders. Before a
 * card is shown, the other side is deactivated.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.CardLayout
import javax.swing.JPanel
import drabenor.windows.model.RootDestination
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot

internal class AppPanel(
    private val controller: DesktopController
) : JPanel(BorderLayout()) {
    private val bodyCards = CardLayout()
    private val body = JPanel(bodyCards)
    private val conversationWorkspace = ConversationWorkspace(controller) { showSettings() }
    private val explore = ExplorePanel(controller) { showSettings() }
    private var snapshot: DesktopSnapshot? = null
    /**
     * Starts empty, so the first showBody call always switches cards.
     */
    private var visibleBody = ""

    init {
        background = PalColors.SURFACE
        body.add(conversationWorkspace, "conversation")
        body.add(explore, "explore")
        add(body, BorderLayout.CENTER)
    }

    fun isConversationShowing(id: String): Boolean = conversationWorkspace.isConversationShowing(id)

    fun render(value: DesktopSnapshot) {
        snapshot = value
        renderStandardWorkspace(value)
    }

    /**
     * Returns false when nothing has been rendered yet or the destination is not chats or
     * channels, leaving the caller to handle the search request itself.
     */
    fun focusRootSearch(): Boolean {
        val destination = snapshot?.destination ?: return false
        if (destination !in setOf(RootDestination.CHATS, RootDestination.CHANNELS)) return false
        conversationWorkspace.focusSearch()
        return true
    }

    private fun renderStandardWorkspace(value: DesktopSnapshot) {
        when (value.destination) {
            RootDestination.CHATS, RootDestination.CHANNELS -> {
                // The explore panel is deactivated before the conversation card is shown; the
                // other branch similarly turns off conversation search.
                explore.deactivate()
                showBody("conversation")
                conversationWorkspace.render(value)
            }
            else -> {
                conversationWorkspace.deactivateSearch()
                showBody("explore")
                explore.render(value)
            }
        }
    }

    private fun showBody(name: String) {
        // Repeated renders for the same card skip the card switch, revalidation and repaint.
        if (visibleBody == name) return
        visibleBody = name
        bodyCards.show(body, name)
        body.revalidate()
        body.repaint()
    }

    private fun showSettings() {
        // Does nothing until the first snapshot has been rendered.
        val value = snapshot ?: return
        showSettingsDialog(this, controller, value)
    }
}
