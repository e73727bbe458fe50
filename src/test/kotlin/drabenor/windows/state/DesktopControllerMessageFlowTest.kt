/*
 * Checks message flows between two people in a direct chat made by twoPeople: saving messages to
 * the Favourites system conversation, read marks on a chat that is open, thread replies, and link
 * detection in text. Each test works from messages returned by sent and from copies the other
 * controller sees through opened. awaitSnapshot polls either side until the server's effect is
 * visible.
 */
package drabenor.windows.state

import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalTextEntity

/** Messages between two people through their controllers: Favourites, read marks, thread replies and links. */
class DesktopControllerMessageFlowTest {
    @BeforeTest
    fun standIn() = assumeStandIn()

    private fun twoPeople(first: String, second: String, block: (DesktopController, DesktopController, PalConversation) -> Unit) =
        signedInTogether(first, second) { _, one, b, two -> block(one, two, one.directWith(b)) }

    @Test
    fun `selected messages saved to Избранное arrive there as quotes`() = twoPeople("faina", "fedor") { me, _, chat ->
        val first = me.sent("Код домофона 17", chat)
        val second = me.sent("Подъезд 2", chat)
        var result: Pair<Boolean, String?>? = null
        // Two messages are saved in one call, and the result pair must be success with no error.
        me.saveMessagesToFavorites(listOf(first, second)) { ok, error -> result = ok to error }
        me.awaitSnapshot(what = "saved") { result != null }
        assertEquals(true to null, result)
        me.openSystemConversation("favorites")
        // Only messages that carry a sourceQuote are counted, so the wait passes once both saved
        // copies are present.
        val favorites = me.awaitSnapshot(what = "Избранное with both") { s -> s.messages.count { it.sourceQuote != null } == 2 }
        // The quotes keep the order in which the messages were given.
        assertEquals(listOf("Код домофона 17", "Подъезд 2"), favorites.messages.mapNotNull { it.sourceQuote?.text })
    }

    @Test
    fun `a message arriving in the open chat is read at once`() = twoPeople("galina", "gordey") { sender, reader, chat ->
        reader.opened(chat, sender.sent("Ты тут?", chat))
        val message = sender.sent("Зайду в пять", chat)
        reader.awaitSnapshot(what = "arrived in the open chat") { s -> s.messages.any { it.id == message.id } }
        // The longer timeouts leave room for the read mark to travel back to the sender.
        sender.awaitSnapshot(what = "read mark", timeoutMillis = 20_000) { s -> s.messages.any { it.id == message.id && it.read } }
        // The reader's list entry for the chat must show no unread messages.
        reader.awaitSnapshot(what = "no badge", timeoutMillis = 20_000) { s -> s.conversations.first { it.id == chat.id }.unread == 0 }
    }

    @Test
    fun `a thread reply stays in its thread, and the root counts it`() = twoPeople("inna", "igor") { me, _, chat ->
        val root = me.sent("План на выходные", chat)
        var delivered = false
        // The load callback sets delivered, which the wait below needs alongside the count.
        me.sendMessage("Я за", threadRootId = root.id, targetConversation = chat, load = { delivered = true })
        val after = me.awaitSnapshot(what = "reply counted on the root") { s ->
            delivered && s.messages.any { it.id == root.id && it.threadSummary?.replyCount == 1 }
        }
        // The reply must not appear among the chat's main messages.
        assertTrue(after.messages.none { it.text == "Я за" })
        // The conversation's last message stays the root, so a thread reply does not replace it in
        // the list.
        assertEquals(root.id, after.conversations.first { it.id == chat.id }.lastMessage?.id)
    }

    @Test
    fun `a link in a message's text comes back as a link`() = twoPeople("zlata", "zakhar") { me, other, chat ->
        val seen = other.opened(chat, me.sent("Программа: https://example.org/plan.", chat))
        // The 11 characters before the URL put it at offset 11. The URL itself is 24 characters
        // long, and the trailing full stop is not included in the entity.
        assertEquals(listOf(PalTextEntity("link", 11, 24, "https://example.org/plan")), seen.entities)
    }
}
