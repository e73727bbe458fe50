/*
 * Two signed-in accounts test squads and addressed messages from end to end. In the first test,
 * one account creates a squad over the HTTP API and invites the other, who accepts through the
 * real main window; both accounts' server lists are then checked. In the second test, one account
 * sends a mention in a direct chat, and the other's controller state is polled until the addressed
 * counter and the focus request appear. Server calls go through ark, and UI steps run on the Swing
 * event thread through onEdt. Because every result arrives asynchronously, each step is awaited
 * with awaitUi or awaitSnapshot.
 */
package drabenor.windows.swing

import java.awt.Container
import java.awt.GraphicsEnvironment
import java.util.UUID
import javax.swing.AbstractButton
import javax.swing.JLabel
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assumptions.assumeFalse

import drabenor.windows.model.RootDestination
import drabenor.windows.state.DesktopController
import drabenor.windows.state.TestAccount
import drabenor.windows.state.ark
import drabenor.windows.state.assumeStandIn
import drabenor.windows.state.awaitSnapshot
import drabenor.windows.state.signedInTogether

/** The squad panel's requests and the "@" navigation of addressed messages, two people against the stand-in. */
class SquadJobsTest {
    @BeforeTest
    fun standIn() = assumeStandIn()

    /**
     * Runs the block with both accounts signed in, passed in this order: the first account, its
     * controller, the second account, its controller.
     */
    private fun together(block: (TestAccount, DesktopController, TestAccount, DesktopController) -> Unit) = signedInTogether("squa", "squb", block)

    /**
     * Collects label texts depth first from the whole component tree, so a condition can match
     * text nested in any panel. A JLabel is itself a Container, so its children are visited too.
     */
    private fun texts(container: Container): List<String> = container.components.flatMap { child ->
        listOfNotNull((child as? JLabel)?.text) + ((child as? Container)?.let(::texts) ?: emptyList())
    }

    @Test
    fun `a squad made by one person is joined by the invited other and both are its members`() = together { anna, first, boris, second ->
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display (DISPLAY unset)")
        // The body of the squad profile editor (BlogProfileEditorPanel) for a new squad.
        val handle = "sq" + UUID.randomUUID().toString().filter(Char::isLetterOrDigit).take(12).lowercase()
        // The random handle is "sq" plus the first 12 letters and digits of a UUID, lower-cased,
        // so each run makes a new squad rather than meeting one from an earlier run.
        first.ark("/api/v1/blogs", "POST", JSONObject().put("squadMode", true).put("squadId", JSONObject.NULL)
            .put("creationId", UUID.randomUUID().toString()).put("ratingPolicy", "team").put("handle", handle).put("title", "Горный сквад")
            .put("description", "").put("kind", "personal").put("presentation", "showcase").put("composition", "immersive")
            .put("accentHex", "#087AF5").put("inheritTheme", true).put("reactionsEnabled", true).put("phone", "").put("websiteUrl", "")
            .put("links", JSONArray()))
        // The POST's reply is unused; the id is read back from the creator's list instead, and
        // single fails the test unless exactly one entry is a squad the creator belongs to.
        val squad = first.ark("/api/v1/squads/mine?offset=0&limit=100").items().single { it.optBoolean("isSquad") && it.optBoolean("member") }
        val squadId = squad.getString("id")
        first.ark("/api/v1/squads/$squadId/invitations", "POST", JSONObject().put("userId", boris.userId))

        // single also asserts that exactly one invitation is pending for the invitee.
        val invite = second.ark("/api/v1/squads/invitations?offset=0&limit=100").items().single()
        assertEquals("Горный сквад", invite.getString("title"))
        // The member accepts in Сквад ▸ Мой сквад: the list lists the squad, and the panel beside it shows its people.
        withMainWindow(second) { frame ->
            fun button(text: String) = frame.find<AbstractButton> { it.text == text && it.isShowing }
            onEdt { second.selectDestination(RootDestination.BLOGS) }
            // Each button is clicked only after it is showing, because the destination and the tab
            // build their content asynchronously; an earlier lookup would find nothing.
            awaitUi("Мой сквад") { button("Мой сквад").isNotEmpty() }
            onEdt { button("Мой сквад").single().doClick() }
            awaitUi("the invitation") { button("Принять").isNotEmpty() }
            onEdt { button("Принять").single().doClick() }
            // Acceptance counts as shown when the list pane has a conversation button bearing the
            // squad title and the workspace panel's texts include both handles.
            awaitUi("the squad in the list and its people") {
                frame.find<ExploreListPane>().single().find<ConversationButton> { "Горный сквад" in texts(it) }.isNotEmpty() &&
                    texts(frame.find<SquadWorkspacePanel>().single()).containsAll(listOf(anna.handle, boris.handle))
            }
            // Once accepted, the invitation no longer appears among the invitee's pending ones.
            assertTrue(second.ark("/api/v1/squads/invitations?offset=0&limit=100").items().isEmpty())
            // Both sides must agree: each sees itself as a member, a member count of 2, and a
            // member list whose user ids are exactly the two accounts.
            for (controller in listOf(first, second)) {
                val mine = controller.ark("/api/v1/squads/mine?offset=0&limit=100").items().single { it.getString("id") == squadId }
                assertTrue(mine.optBoolean("member"))
                assertEquals(2, mine.getInt("memberCount"))
                val members = controller.ark("/api/v1/squads/$squadId/members?offset=0&limit=100").items()
                assertEquals(setOf(anna.userId, boris.userId), members.map { it.getJSONObject("user").getString("id") }.toSet())
            }
        }
    }

    @Test
    fun `a mention makes the other's conversation show one addressed message and the @ button focuses it`() = together { _, first, boris, second ->
        var opened = false
        first.startDirectConversation(boris.session.user) { opened = true }
        // The callback sets opened, and the wait also needs an active conversation, so the chat
        // read here is the one just opened.
        val chat = first.awaitSnapshot(what = "direct chat") { opened && it.activeConversation != null }.activeConversation!!
        first.sendMessage("Привет", targetConversation = chat)
        // The plain greeting goes first, so the receiver's count of 1 below shows that only the
        // mention, which starts with @ and the other's handle, is counted.
        first.sendMessage("@${boris.handle} глянь маршрут", targetConversation = chat)
        // Waits until an @ message whose id does not begin with "local:" is in the snapshot, so
        // the id compared with the focus request later is not a local one.
        val sent = first.awaitSnapshot(what = "delivered") { s -> s.messages.any { it.text.startsWith("@") && !it.id.startsWith("local:") } }
            .messages.first { it.text.startsWith("@") }

        val listed = second.awaitSnapshot(what = "addressed count") { s -> s.conversations.any { it.id == chat.id && it.addressedUnread == 1 } }
        second.openConversation(listed.conversations.first { it.id == chat.id })
        // The next-addressed step is taken only after opening the chat has filled the queue with
        // exactly one entry.
        second.awaitSnapshot(what = "addressed queue") { it.addressedNavigationCount == 1 }
        second.openNextAddressedMessage()
        // The jump must request focus on the mention's id, inside the same conversation.
        val focus = second.awaitSnapshot(what = "focus") { it.messageFocusRequest?.messageId == sent.id }.messageFocusRequest!!
        assertEquals(chat.id, focus.conversationId)
    }
}
