/*
 * Covers stories and contact import with controllers that are signed in. In the story test, the
 * author first opens a direct chat with the friend so that the friend's story list includes the
 * author's story. The friend then reacts through the story's comment thread, and the author reads
 * the reaction count. The contacts test writes a one-card vCard with the friend's phone, imports
 * it, matches its phone hashes on the server and opens a chat with the match. Temporary folders
 * are removed in finally blocks even when a check fails.
 */
package drabenor.windows.state

import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.io.path.createTempDirectory
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.json.JSONArray
import org.json.JSONObject

import drabenor.windows.data.parseMessage
import drabenor.windows.model.PalContactMatch
import drabenor.windows.swing.parseVCardContacts

/** Stories and the phone book through the controller, against the stand-in. */
class DesktopControllerStoriesContactsTest {
    @BeforeTest
    fun standIn() = assumeStandIn()

    @Test
    fun `a posted story is seen by a person the author talks with, who reacts to it`() {
        val author = registerAccount("vasilisa")
        val friend = registerAccount("vlad")
        val folder = createTempDirectory("story").toFile()
        // A blank 64×48 RGB image written with ImageIO gives createStory a readable picture.
        val photo = File(folder, "закат.png").also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }
        try {
            TestVault().use { authorStore ->
                TestVault().use { friendStore ->
                    signedInController(authorStore, author).use { first ->
                        signedInController(friendStore, friend).use { second ->
                            var direct = false
                            // The direct chat links the two users before the story is posted.
                            first.startDirectConversation(friend.session.user) { direct = true }
                            first.awaitSnapshot(what = "direct chat") { direct }
                            var posted: Pair<Boolean, String?>? = null
                            first.createStory(photo, "Закат над рекой", false, "story-${UUID.randomUUID()}", JSONArray()) { ok, error -> posted = ok to error }
                            // Waiting for the author's own story means the list was refreshed
                            // after posting.
                            first.awaitSnapshot(what = "story posted") { posted != null && it.stories.any { s -> s.mine } }
                            assertEquals(true to null, posted)
                            second.refreshStoriesAsync()
                            // single() requires the friend to see exactly one story.
                            val seen = second.awaitSnapshot(what = "story seen") { it.stories.isNotEmpty() }.stories.single()
                            assertEquals(Triple(author.userId, "Закат над рекой", false), Triple(seen.owner.id, seen.caption, seen.mine))

                            var thread: JSONObject? = null
                            second.arkObject("/api/v1/stories/${seen.id}/comments/thread", "POST", JSONObject()) { value, _ -> thread = value }
                            second.awaitSnapshot(what = "story thread") { thread != null }
                            var reacted = false
                            // The reaction goes on the thread's root message, parsed with the same
                            // function as any other message.
                            second.toggleReaction(parseMessage(thread!!.getJSONObject("rootMessage")), "❤️") { reacted = true }
                            second.awaitSnapshot(what = "reaction") { reacted }
                            var statistics: JSONObject? = null
                            first.arkObject("/api/v1/stories/${seen.id}/statistics") { value, _ -> statistics = value }
                            first.awaitSnapshot(what = "story statistics") { statistics != null }
                            // The friend's single reaction gives a count of one.
                            assertEquals(1, statistics!!.getInt("reactionCount"))
                        }
                    }
                }
            }
        } finally {
            folder.deleteRecursively()
        }
    }

    @Test
    fun `a vCard contact is matched on the server and a chat with them starts`() {
        val me = registerAccount("kira")
        val friend = registerAccount("klim")
        val folder = createTempDirectory("contacts").toFile()
        val card = File(folder, "друзья.vcf").apply {
            // Lines end in CRLF as vCard text does; the TEL line carries the phone the friend
            // registered with.
            writeText("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Клим Соседов\r\nTEL;TYPE=CELL:${friend.phone}\r\nEND:VCARD\r\n")
        }
        try {
            TestVault().use { store ->
                signedInController(store, me).use { controller ->
                    var book: DesktopContactBookResult? = null
                    controller.importBookContacts(parseVCardContacts(listOf(card))) { result, _ -> book = result }
                    controller.awaitSnapshot(what = "contacts imported") { book != null }
                    val contact = book!!.book.contacts.single { it.name == "Клим Соседов" }
                    var matches: Map<String, PalContactMatch>? = null
                    // Only the contact's hashed numbers are sent for matching.
                    controller.matchContacts(contact.phoneHashes) { found, _ -> matches = found }
                    controller.awaitSnapshot(what = "matched") { matches != null }
                    // Exactly one registered user matches the card.
                    val match = matches!!.values.single()
                    assertEquals(friend.userId, match.user.id)
                    controller.startDirectConversation(match.user)
                    controller.awaitSnapshot(what = "direct chat") { it.activeConversation?.otherUser?.id == friend.userId }
                }
            }
        } finally {
            folder.deleteRecursively()
        }
    }
}
