/*
 * Covers message actions between two people in a direct chat: poll votes and voter lists,
 * reactions and pins, forwarding to a third account, drafts that survive a controller restart, and
 * global search by handle. twoPeople creates both signed-in controllers and the chat through
 * signedInTogether and directWith. The tests then use sent and opened, which give a delivered
 * message and the same message as the other controller sees it. Asynchronous callbacks set local
 * variables that awaitSnapshot predicates read, which orders each step after the one before.
 */
package drabenor.windows.state

import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

import drabenor.windows.data.DesktopStoredDraft
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalGlobalSearchState
import drabenor.windows.model.PalPollDraft
import drabenor.windows.model.PalPollVotersPage
import drabenor.windows.model.PalSearchScope

/** What people do with messages (polls, reactions, forwarding, pins, drafts, search) through their controllers. */
class DesktopControllerMessageActionsTest {
    @BeforeTest
    fun standIn() = assumeStandIn()

    /** Runs [block] with two signed-in people who share a direct chat. */
    private fun twoPeople(first: String, second: String, block: (DesktopController, DesktopController, TestAccount, PalConversation) -> Unit) =
        signedInTogether(first, second) { _, one, b, two -> block(one, two, b, one.directWith(b)) }

    @Test
    fun `a poll is voted on and its voters are listed`() = twoPeople("polina", "petr") { author, voter, voterAccount, chat ->
        author.sendMessage("", poll = PalPollDraft("Куда едем?", listOf("В лес", "На море"), publicVoters = true), targetConversation = chat)
        // The poll is taken only once its delivery state is "sent", so the id used below is the
        // server's.
        val poll = author.awaitSnapshot(what = "poll delivered") { s -> s.messages.any { it.poll != null && it.localDeliveryState == "sent" } }
            .messages.first { it.poll != null }
        val seen = voter.opened(chat, poll)
        // Options are found by text in the voter's own copy, because votePoll needs that copy and
        // the option id as the voter sees it.
        val sea = seen.poll!!.options.first { it.text == "На море" }
        voter.votePoll(seen, sea.id) {}
        // The vote counts once the voter's copy reports myOptionId as the chosen option.
        voter.awaitSnapshot(what = "vote counted") { s -> s.messages.any { it.id == poll.id && it.poll?.myOptionId == sea.id } }
        var voters: PalPollVotersPage? = null
        // Page 0 of the voters for that option must hold exactly the one voter account.
        author.pollVoters(poll, sea.id, 0) { page, _ -> voters = page }
        author.awaitSnapshot(what = "voters") { voters != null }
        assertEquals(listOf(voterAccount.userId), voters!!.users.map { it.id })
    }

    @Test
    fun `a reaction and a pin are seen by the other person`() = twoPeople("raisa", "roman") { author, reader, _, chat ->
        val message = author.sent("Фото с концерта", chat)
        // The reader reacts on their opened copy, and the author must see a count of exactly 1 for
        // that emoji.
        reader.toggleReaction(reader.opened(chat, message), "👍") {}
        // Waiting for the author to see the reaction before pinning keeps the two effects from
        // overlapping.
        author.awaitSnapshot(what = "reaction seen") { s -> s.messages.any { m -> m.id == message.id && m.reactions.any { it.emoji == "👍" && it.count == 1 } } }
        author.setMessagePinned(message, true) {}
        reader.awaitSnapshot(what = "pin seen") { s -> s.messages.any { it.id == message.id && it.pinned } }
    }

    @Test
    fun `a message forwarded to a third person arrives there`() = twoPeople("stepan", "svetlana") { sender, _, _, chat ->
        val third = registerAccount("semyon")
        val message = sender.sent("Адрес: Садовая, 5", chat)
        TestVault().use { store ->
            signedInController(store, third).use { receiver ->
                var finished: List<String>? = null
                // A share session built from the message and the sender's token goes to one
                // recipient given by user rather than by conversation. onProgress is ignored, and
                // the final callback lists what was done.
                sender.shareMessages(
                    MessageShareSession(listOf(message), sender.snapshot.session!!.token),
                    listOf(MessageShareRecipient(user = third.session.user)),
                    MessageShareOptions(),
                    onProgress = {},
                ) { done, _ -> finished = done }
                sender.awaitSnapshot(what = "shared") { finished != null }
                // One recipient must give exactly one entry in the finished list.
                assertEquals(1, finished!!.size)
                // The receiver has no chat with the sender beforehand, so the forward must create
                // or reveal a conversation whose other user is the sender and whose last message
                // has the text.
                receiver.awaitSnapshot(what = "forward arrived") { s ->
                    s.conversations.any { it.otherUser?.id == sender.snapshot.session!!.user.id && it.lastMessage?.text == "Адрес: Садовая, 5" }
                }
            }
        }
    }

    @Test
    fun `a draft stays with its conversation across a restart`() {
        val me = registerAccount("darya")
        val other = registerAccount("denis")
        TestVault().use { store ->
            val chat = signedInController(store, me).use { controller ->
                controller.directWith(other).also { chat ->
                    val fence = DesktopSessionFence.capture(controller.snapshot.session!!)
                    // The draft is saved under the chat id with a fence captured from the current
                    // session, and the controller is closed when use ends.
                    controller.saveMessageDraft(chat.id, DesktopStoredDraft("Не забыть билеты"), fence)
                }
            }
            // A new controller started from the same vault must restore the session before a fence
            // can be captured from it.
            startedController(store.vault()).use { restarted ->
                val fence = DesktopSessionFence.capture(restarted.awaitSnapshot(what = "restored") { it.session != null }.session!!)
                val loaded = mutableListOf<DesktopStoredDraft?>()
                restarted.loadMessageDraft(chat.id, fence) { loaded += it }
                // An id that matches no conversation is loaded too, to compare against the real
                // one.
                restarted.loadMessageDraft("other-${chat.id}", fence) { loaded += it }
                restarted.awaitSnapshot(what = "drafts loaded") { loaded.size == 2 }
                // The unknown id yields a draft with empty text, not null, since it?.text gives ""
                // here. The real chat gets back its saved text.
                assertEquals(listOf("Не забыть билеты", ""), loaded.map { it?.text })
            }
        }
    }

    @Test
    fun `global search finds a person by handle`() {
        val me = registerAccount("artem")
        val wanted = registerAccount("arina")
        TestVault().use { store ->
            signedInController(store, me).use { controller ->
                var final: PalGlobalSearchState? = null
                // Intermediate states that are still loading are skipped, so final holds only the
                // finished answer.
                controller.searchGlobal(wanted.handle, PalSearchScope.ALL) { state -> if (!state.loading) final = state }
                controller.awaitSnapshot(what = "search answered") { final != null }
                // On failure the message lists the handles that were found and any error, to show
                // why the wanted user was missing.
                assertTrue(final!!.results.users.any { it.id == wanted.userId }, "found: ${final!!.results.users.map { it.handle }} ${final!!.errorMessage}")
            }
        }
    }
}
