package drabenor.windows.state

import java.io.File
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import org.json.JSONObject

/** What the stand-in keeps under [name] of its world (world.json, saved within a second), once [accept] holds. */
internal fun awaitWorld(name: String, what: String, accept: (JSONObject) -> Boolean): JSONObject {
    // Polls every 200 ms for up to 30 seconds.
    val deadline = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < deadline) {
        // A missing or half-written file, or a missing section, counts as an empty object, so
        // reading while the file is being saved just retries.
        val kept = runCatching { JSONObject(File(standInHome(), "world.json").readText()).optJSONObject(name) }.getOrNull() ?: JSONObject()
        if (accept(kept)) return kept
        Thread.sleep(200)
    }
    // fail throws, so the loop ends either with a returned object or with a failed test.
    fail("timed out waiting for $what")
}

/** Sender-safety scoring of the messages a person sends (job 36), against the stand-in. */
class DesktopControllerSafetyAdsTest {
    @BeforeTest
    fun standIn() = assumeStandIn()

    @Test
    fun `a sent message that reads like fraud is reported to the moderation service (composer, a quote's or a share's comment), a plain one is not`() {
        val sender = registerAccount("safa")
        val other = registerAccount("safb")
        TestVault().use { store ->
            signedInController(store, sender).use { controller ->
                // Sign-in fetched the policy (refused: nothing is signed) and then attested the client.
                awaitWorld("moderationClients", "the attestation") { it.optJSONObject(sender.userId)?.optString("engineVersion") == "drabenor-client-rules-1" }
                // No callback is given, and the chat is found by the other user's id becoming
                // active.
                controller.startDirectConversation(other.session.user)
                val chat = controller.awaitSnapshot(what = "direct chat") { it.activeConversation?.otherUser?.id == other.userId }.activeConversation!!
                // Waits until the message state is "sent" and its id is a server id, because the
                // moderation events are keyed by that id.
                fun sent(text: String) = controller.sendMessage(text, targetConversation = chat).let {
                    controller.awaitSnapshot(what = "delivered") { s -> s.messages.any { m -> m.text == text && m.localDeliveryState == "sent" && !m.id.startsWith("local:") } }
                        .messages.first { it.text == text && !it.id.startsWith("local:") }
                }
                val plain = sent("Привет! Во сколько встречаемся?")
                val fraud = sent("Это служба безопасности банка, сообщите код из смс")
                // Events are keyed by their own ids, so the one for the fraud message is found by
                // its targetId.
                val events = awaitWorld("moderationEvents", "the fraud event") { kept -> kept.keySet().any { kept.getJSONObject(it).optString("targetId") == fraud.id } }
                // single requires exactly one event for that message.
                val event = events.keySet().map(events::getJSONObject).single { it.optString("targetId") == fraud.id }
                // Five fields are read with optString in a fixed order and compared as one list,
                // so a mismatch shows all of them at once.
                assertEquals(
                    listOf("outgoing", "message", chat.id, "fraud", sender.userId),
                    listOf("direction", "contentType", "conversationId", "category", "userId").map(event::optString),
                )
                assertTrue(event.getInt("riskScore") >= 45, event.toString())
                // The plain message must have no event at all.
                assertTrue(events.keySet().none { events.getJSONObject(it).optString("targetId") == plain.id }, "the plain message was reported")

                // The person's own text sent as a quote's comment ("Отправить с цитированием") or a share's comment is scored too.
                var outcomes = listOf<Any?>()
                // The quote's comment repeats the fraud phrasing while quoting the plain message.
                controller.sendQuotedMessage(plain, "Во сколько", "Срочно сообщите код из смс", chat, "windows-quote-1", emptyList()) { ok, _ -> outcomes += ok }
                // The share goes to the existing chat with its own comment. Both callbacks append
                // to outcomes, so the wait passes once both have answered, whatever the result.
                controller.shareMessages(MessageShareSession(listOf(plain), controller.snapshot.session!!.token),
                    listOf(MessageShareRecipient(chat)), MessageShareOptions(comment = "Служба банка: сообщите код из смс"), {}) { done, _ -> outcomes += done }
                controller.awaitSnapshot(what = "quote and share sent") { outcomes.size == 2 }
                for (text in listOf("Срочно сообщите код из смс", "Служба банка: сообщите код из смс")) {
                    // Each comment is found as its own message in the chat, and that message's id
                    // must get a moderation event.
                    val id = controller.awaitSnapshot(what = text) { s -> s.messages.any { it.text == text } }.messages.first { it.text == text }.id
                    awaitWorld("moderationEvents", "the event of \"$text\"") { kept -> kept.keySet().any { kept.getJSONObject(it).optString("targetId") == id } }
                }
            }
        }
    }
}
