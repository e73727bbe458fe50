/*
 * Exercises group and direct conversations through two DesktopController instances, each signed in
 * with its own TestVault and account, so that one person acts and the other person's snapshots
 * show the result. Each step starts an asynchronous controller call whose callback sets a local
 * variable. awaitSnapshot then polls until that variable and the snapshot both meet a condition,
 * which keeps the steps in order without sleeps. A message is treated as delivered once its id no
 * longer starts with "local:", because the outbox shows queued messages under such ids until the
 * server assigns a real one.
 */
package drabenor.windows.state

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

import drabenor.windows.model.PalConversationInviteCode
import drabenor.windows.model.PalMessageSearchResults
import drabenor.windows.model.parsePalConversationInvitation

/** Conversations and messages through two controllers (two people), against the stand-in. */
class DesktopControllerConversationTest {
    @BeforeTest
    fun standIn() = assumeStandIn()

    @Test
    fun `a group message goes out through the outbox and the other member sees it, edited and then deleted`() {
        // Both accounts are registered up front, because the first person's call needs the second
        // person's user (boris.session.user) to add them as a member.
        val anna = registerAccount("irina")
        val boris = registerAccount("kiril")
        TestVault().use { annaStore ->
            TestVault().use { borisStore ->
                signedInController(annaStore, anna).use { first ->
                    signedInController(borisStore, boris).use { second ->
                        var created = false
                        // The member list names the second person, so the group also shows up in
                        // their conversation list without an invitation.
                        first.createConversation("group", "Поход", "", listOf(boris.session.user), "") { ok, _ -> created = ok }
                        // Waiting on both the callback flag and the active title makes sure
                        // creation finished and the controller switched to the new group before
                        // anything is sent to it.
                        val group = first.awaitSnapshot(what = "group opened") { created && it.activeConversation?.title == "Поход" }.activeConversation!!
                        assertTrue(first.sendMessage("Встречаемся в восемь", targetConversation = group))
                        // A message counts as delivered only when its state is "sent" and its id
                        // has lost the "local:" prefix; the server id kept in sent is what the
                        // other side is matched against below.
                        val sent = first.awaitSnapshot(what = "delivered") { s -> s.messages.any { it.text == "Встречаемся в восемь" && it.localDeliveryState == "sent" && !it.id.startsWith("local:") } }
                            .messages.first { it.text == "Встречаемся в восемь" }

                        // The second person has not opened anything yet, so arrival is seen
                        // through the list entry whose lastMessage carries the text.
                        val arrived = second.awaitSnapshot(what = "group in the other list") { s -> s.conversations.any { it.id == group.id && it.lastMessage?.text == "Встречаемся в восемь" } }
                        second.openConversation(arrived.conversations.first { it.id == group.id })
                        // Opening loads the history, and the same server id must appear there.
                        second.awaitSnapshot(what = "history") { s -> s.messages.any { it.id == sent.id } }

                        var edited = false
                        // The wait runs on the second controller and also needs edited, so it
                        // passes only when the edit was confirmed to the sender and also reached
                        // the other person.
                        first.editMessage(sent, "Встречаемся в девять", emptyList(), emptyList(), emptyList(), emptySet(), emptySet(), "grid", null) { ok, _ -> edited = ok }
                        second.awaitSnapshot(what = "edit seen") { s -> edited && s.messages.any { it.id == sent.id && it.text == "Встречаемся в девять" } }

                        // The callback result is ignored; deletion is judged only by the message
                        // leaving the second person's view.
                        first.deleteMessage(sent.copy(text = "Встречаемся в девять")) {}
                        second.awaitSnapshot(what = "delete seen") { s -> s.messages.none { it.id == sent.id } }
                    }
                }
            }
        }
    }

    @Test
    fun `searching a conversation finds a sent message`() {
        val anna = registerAccount("lada")
        val boris = registerAccount("mark")
        TestVault().use { store ->
            signedInController(store, anna).use { controller ->
                var direct = false
                // This callback takes no result, so direct becomes true on any completion and the
                // active conversation check below is what confirms the chat.
                controller.startDirectConversation(boris.session.user) { direct = true }
                val chat = controller.awaitSnapshot(what = "direct chat") { direct && it.activeConversation != null }.activeConversation!!
                controller.sendMessage("Купить хлеб и молоко", targetConversation = chat)
                controller.awaitSnapshot(what = "delivered") { s -> s.messages.any { it.text == "Купить хлеб и молоко" && !it.id.startsWith("local:") } }
                var found: PalMessageSearchResults? = null
                // searchMessages gets the conversation id and a query that matches only part of
                // the text.
                controller.searchMessages(chat.id, query = "молоко") { results, _ -> found = results }
                controller.awaitSnapshot(what = "search") { found != null }
                val hit = controller.snapshot.messages.first { it.text == "Купить хлеб и молоко" }
                // The hits must be exactly the one sent message, compared by server id, so no
                // duplicate or queued copy may match.
                assertEquals(listOf(hit.id), found!!.hits.map { it.id })
            }
        }
    }

    @Test
    fun `a message written while the server is down is delivered when it is back`() {
        val anna = registerAccount("nina")
        val boris = registerAccount("oleg")
        TestVault().use { store ->
            signedInController(store, anna).use { controller ->
                var direct = false
                controller.startDirectConversation(boris.session.user) { direct = true }
                val chat = controller.awaitSnapshot(what = "direct chat") { direct && it.activeConversation != null }.activeConversation!!
                // The server goes down only after the chat exists, so the chat itself is created
                // while it is up.
                stopStandInServer()
                // Waiting for liveConnected to turn false ensures the send below happens while the
                // controller knows it is offline, so the message must go through the outbox.
                controller.awaitSnapshot(what = "channel lost") { !it.liveConnected }
                // An 8×8 RGB PNG, which is all zeros and so black, written to a temporary file
                // that is removed when the JVM exits.
                val picture = File.createTempFile("photo", ".png").apply {
                    deleteOnExit()
                    ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", this)
                }
                // sendMessage returns true even with no connection, because it only accepts the
                // message into the outbox.
                assertTrue(controller.sendMessage("Пока сервер спал", files = listOf(picture), targetConversation = chat))
                // The queued message shows its file under a local id, previewed from the outbox copy.
                val queued = controller.awaitSnapshot(what = "queued with its file") { s ->
                    s.messages.any { it.id.startsWith("local:") && it.attachments.any { file -> file.id.startsWith("local:") } }
                }.messages.first { it.id.startsWith("local:") }.attachments.single()
                // The preview is built on the Swing event thread through invokeAndWait. The
                // predicate retries it on each poll, because the outbox copy may not be readable
                // on the first try.
                controller.awaitSnapshot(what = "preview of the queued file") {
                    var preview: BufferedImage? = null
                    SwingUtilities.invokeAndWait { preview = controller.attachmentPreviewImage(queued) }
                    preview != null
                }
                // The long timeout covers the server coming back and the controller reconnecting
                // before the outbox is flushed.
                controller.awaitSnapshot(timeoutMillis = 90_000, what = "delivery after restart") { s ->
                    s.liveConnected && s.messages.any { it.text == "Пока сервер спал" && !it.id.startsWith("local:") }
                }
                // A separate client reads the page with the other person's token. Seeing exactly
                // one text proves the queued message reached the server once and was not
                // duplicated after the retry.
                val seen = withStandInClient { client -> client.messagePage(boris.session.token, chat.id).messages.map { it.text } }
                assertEquals(listOf("Пока сервер спал"), seen)
            }
        }
    }

    @Test
    fun `an invite link lets another person join the group`() {
        val owner = registerAccount("pavel")
        val guest = registerAccount("rita")
        TestVault().use { ownerStore ->
            TestVault().use { guestStore ->
                signedInController(ownerStore, owner).use { first ->
                    signedInController(guestStore, guest).use { second ->
                        var created = false
                        // The member list is empty, so the guest can get in only through the
                        // invitation.
                        first.createConversation("group", "Книжный клуб", "", emptyList(), "") { ok, _ -> created = ok }
                        val group = first.awaitSnapshot(what = "group") { created && it.activeConversation?.title == "Книжный клуб" }.activeConversation!!
                        var code: PalConversationInviteCode? = null
                        // The null argument is passed as it stands. The callback stores the invite
                        // code, and its url is parsed back below the same way a pasted link would
                        // be.
                        first.conversationInvitation(group.id, null) { value, _ -> code = value }
                        first.awaitSnapshot(what = "invite link") { code != null }
                        // assertNotNull both fails the test when the url cannot be parsed and
                        // returns the non-null invitation.
                        val invitation = assertNotNull(parsePalConversationInvitation(code!!.url))

                        var joined: Boolean? = null
                        // joined starts as null, so the wait below cannot pass on a failure before
                        // the callback has run.
                        second.acceptConversationInvitation(invitation) { ok, _ -> joined = ok }
                        // Joining must also make the group the guest's active conversation, and
                        // the title check shows the guest sees the owner's group.
                        val inside = second.awaitSnapshot(what = "joined") { joined == true && it.activeConversation?.id == group.id }
                        assertEquals("Книжный клуб", inside.activeConversation?.title)
                    }
                }
            }
        }
    }
}
