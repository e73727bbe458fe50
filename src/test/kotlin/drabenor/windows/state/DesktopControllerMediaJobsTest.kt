/*
 * Sends media between two people through their DesktopControllers and checks what the receiving
 * side sees: that a recorded WAV arrives marked as voice, that a downloaded file counts in the
 * media cache until it is cleared, and that a selected avatar reaches another person's view of the
 * profile. twoPeople builds two signed-in controllers and a direct chat through signedInTogether
 * and directWith. sendAndAwait sends a file with no text and returns the single attachment once
 * the other side's conversation list shows it. withFolder gives each test a temporary folder that
 * is removed afterwards.
 */
package drabenor.windows.state

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.io.path.createTempDirectory
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalPublicProfile
import drabenor.windows.model.isVoiceMessage

/** Voice messages, the media cache and avatars between two people through their controllers, against the stand-in. */
class DesktopControllerMediaJobsTest {
    @BeforeTest
    fun standIn() = assumeStandIn()

    /** Two signed-in people with a direct chat opened by the first; [block] gets both controllers and the chat. */
    private fun twoPeople(block: (DesktopController, DesktopController, PalConversation) -> Unit) =
        signedInTogether("vera", "gleb") { _, first, receiver, second -> block(first, second, first.directWith(receiver)) }

    /**
     * Sends with empty text. The wait is on the receiving controller's conversation list, so it
     * does not depend on the chat being opened there. single() requires the message to carry
     * exactly one attachment.
     */
    private fun DesktopController.sendAndAwait(other: DesktopController, chat: PalConversation, file: File): PalAttachment {
        sendMessage("", listOf(file), targetConversation = chat)
        return other.awaitSnapshot(what = "file message") { s ->
            s.conversations.any { it.id == chat.id && it.lastMessage?.attachments?.isNotEmpty() == true }
        }.conversations.first { it.id == chat.id }.lastMessage!!.attachments.single()
    }

    /**
     * The folder is deleted in finally, so files survive neither a passing nor a failing test.
     */
    private fun withFolder(block: (File) -> Unit) {
        val folder = createTempDirectory("media-jobs").toFile()
        try {
            block(folder)
        } finally {
            folder.deleteRecursively()
        }
    }

    @Test
    fun `a recorded voice message arrives as a voice message`() = withFolder { folder ->
        // The recorder's file name (VoiceMessageRecorder) is what marks an audio file as voice.
        val voice = File(folder, "Голосовое_${System.currentTimeMillis()}.wav")
        // 8000 Hz, 16-bit, mono, signed, little-endian PCM, so one frame is 2 bytes.
        val format = AudioFormat(8_000f, 16, 1, true, false)
        // 16000 zero bytes are 8000 frames of 2 bytes, which at 8000 frames per second is one
        // second of silence written as WAVE.
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(ByteArray(16_000)), format, 8_000), AudioFileFormat.Type.WAVE, voice)
        twoPeople { first, second, chat ->
            val attachment = first.sendAndAwait(second, chat, voice)
            // On failure the message shows the attachment's name and MIME type, which
            // isVoiceMessage was judged from.
            assertTrue(attachment.isVoiceMessage(), "${attachment.name} ${attachment.mimeType}")
        }
    }

    @Test
    fun `a downloaded file counts in the media cache until the cache is cleared`() = withFolder { folder ->
        val note = File(folder, "заметка.txt").apply { writeText("кэш ".repeat(500)) }
        twoPeople { first, second, chat ->
            val attachment = first.sendAndAwait(second, chat, note)
            // cacheSummary answers through a callback, so the helper waits on the snapshot until
            // result is set. Each call is a fresh query of the receiving controller's cache.
            fun summary(): Pair<Long, Int> {
                var result: Pair<Long, Int>? = null
                second.cacheSummary { result = it }
                second.awaitSnapshot(what = "cache summary") { result != null }
                return result!!
            }
            val before = summary()
            var downloaded: File? = null
            // The receiver downloads the file; the callback gives the local File.
            second.requestMediaFile(attachment) { downloaded = it }
            second.awaitSnapshot(what = "download") { downloaded != null }
            val after = summary()
            // Both values of the pair must grow after the download, for example from (0, 0) to
            // something larger than both.
            assertTrue(after.first > before.first && after.second > before.second, "$before -> $after")
            second.clearMediaCache()
            // The notice message is the only signal that clearing finished before the summary is
            // asked for again.
            second.awaitSnapshot(what = "cache cleared") { it.noticeMessage == "Кэш медиа очищен" }
            // After clearing, both values of the pair must be back to zero.
            assertEquals(0L to 0, summary())
        }
    }

    @Test
    fun `an uploaded and selected avatar shows on the other side`() = withFolder { folder ->
        val owner = registerAccount("zlata")
        val visitor = registerAccount("egor")
        // Two 32×32 PNGs that are black except for pixel (0, 0), which gets a different colour in
        // each, so the two uploads differ in content.
        val pictures = listOf(0x3366CC, 0xCC6633).mapIndexed { index, rgb ->
            File(folder, "avatar$index.png").also { file ->
                ImageIO.write(BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, rgb) }, "png", file)
            }
        }
        TestVault().use { ownerStore ->
            TestVault().use { visitorStore ->
                signedInController(ownerStore, owner).use { first ->
                    signedInController(visitorStore, visitor).use { second ->
                        pictures.forEach { picture ->
                            var uploaded: Boolean? = null
                            // Each upload must finish, with uploaded no longer null, and succeed
                            // before the next one starts.
                            first.uploadProfileAvatar(picture) { ok, _ -> uploaded = ok }
                            first.awaitSnapshot(what = "avatar upload") { uploaded != null }
                            assertEquals(true, uploaded)
                        }
                        var gallery: drabenor.windows.model.PalAvatarGallery? = null
                        first.profileAvatars { value, _ -> gallery = value }
                        first.awaitSnapshot(what = "avatar gallery") { gallery != null }
                        // After two uploads at least one gallery item is not the active avatar,
                        // and its id is the one that gets selected.
                        val chosen = gallery!!.items.first { it.id != gallery!!.activeAvatarId }.id!!
                        var selected: Boolean? = null
                        first.selectProfileAvatar(chosen) { ok, _ -> selected = ok }
                        // Selection counts as done only when the own session's user shows the
                        // chosen avatar id.
                        first.awaitSnapshot(what = "avatar selected") { selected == true && it.session?.user?.avatar?.id == chosen }
                        var seen: PalPublicProfile? = null
                        // The visitor reads the owner's public profile from the server, so the
                        // assertion checks what another person sees and not the owner's local
                        // state.
                        second.publicProfile(owner.session.user) { profile, _ -> seen = profile }
                        second.awaitSnapshot(what = "profile seen") { seen != null }
                        assertEquals(chosen, seen!!.user.avatar.id)
                    }
                }
            }
        }
    }
}
