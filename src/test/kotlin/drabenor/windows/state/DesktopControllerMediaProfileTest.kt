/*
 * Checks file transfer and profile edits between two people, each with their own TestVault and
 * signed-in DesktopController. One person acts, and the other person's controller is polled with
 * awaitSnapshot until the result shows up. Callbacks write into local variables that the wait
 * predicates read, which keeps the steps in order. The file test deletes its temporary folder in
 * finally.
 */
package drabenor.windows.state

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

import drabenor.windows.model.PalPublicProfile

/** Files and profiles between two people through their controllers, against the stand-in. */
class DesktopControllerMediaProfileTest {
    @BeforeTest
    fun standIn() = assumeStandIn()

    @Test
    fun `a file sent through the outbox is downloaded by the other person`() {
        val sender = registerAccount("sofia")
        val receiver = registerAccount("timur")
        val folder = createTempDirectory("outbox-file").toFile()
        // Text content is used so the downloaded file can be compared byte for byte with readText.
        val note = File(folder, "список.txt").apply { writeText("яблоки, груши") }
        try {
            TestVault().use { senderStore ->
                TestVault().use { receiverStore ->
                    signedInController(senderStore, sender).use { first ->
                        signedInController(receiverStore, receiver).use { second ->
                            var direct = false
                            // The callback takes no result, so it only signals completion; the
                            // active conversation check confirms the chat.
                            first.startDirectConversation(receiver.session.user) { direct = true }
                            val chat = first.awaitSnapshot(what = "direct chat") { direct && it.activeConversation != null }.activeConversation!!
                            // The message has empty text and one file and goes through the
                            // sender's outbox.
                            first.sendMessage("", listOf(note), targetConversation = chat)
                            // The receiver never opens the chat; arrival is seen in its
                            // conversation list as a last message with an attachment.
                            val arrived = second.awaitSnapshot(what = "file message") { s ->
                                s.conversations.any { it.id == chat.id && it.lastMessage?.attachments?.isNotEmpty() == true }
                            }
                            val attachment = arrived.conversations.first { it.id == chat.id }.lastMessage!!.attachments.single()
                            var downloaded: File? = null
                            // requestMediaFile downloads the attachment and hands back the local
                            // file, and its content must match what was written.
                            second.requestMediaFile(attachment) { downloaded = it }
                            second.awaitSnapshot(what = "download") { downloaded != null }
                            assertEquals("яблоки, груши", downloaded!!.readText())
                        }
                    }
                }
            }
        } finally {
            folder.deleteRecursively()
        }
    }

    @Test
    fun `a profile edit shows on the other side`() {
        val owner = registerAccount("uliana")
        val visitor = registerAccount("fedor")
        TestVault().use { ownerStore ->
            TestVault().use { visitorStore ->
                signedInController(ownerStore, owner).use { first ->
                    signedInController(visitorStore, visitor).use { second ->
                        var saved: Boolean? = null
                        // The two booleans are passed as they stand. saved starts as null, so the
                        // wait cannot pass until the callback reports success.
                        first.updatePublicProfile("Ульяна Книжная", "Читаю по вечерам", false, true) { ok, _ -> saved = ok }
                        // The wait also needs the own session's display name to change, so the
                        // local copy is refreshed before the visitor looks.
                        first.awaitSnapshot(what = "profile saved") { saved == true && it.session?.user?.displayName == "Ульяна Книжная" }
                        var seen: PalPublicProfile? = null
                        second.publicProfile(owner.session.user) { profile, _ -> seen = profile }
                        second.awaitSnapshot(what = "profile seen") { seen != null }
                        // Name and bio are compared together as one pair.
                        assertEquals("Ульяна Книжная" to "Читаю по вечерам", seen!!.user.displayName to seen!!.user.bio)
                    }
                }
            }
        }
    }
}
