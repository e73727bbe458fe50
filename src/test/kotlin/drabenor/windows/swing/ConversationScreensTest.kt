/*
 * Exercises the conversation list and the open conversation pane without showing a window, using
 * two signed-in controllers, one per account, each with its own TestVault. Panes are built on the
 * event thread and subscribed to their controller through addListener for the length of a use
 * block. They are then driven by dispatching Swing events or by calling the components' own
 * buttons and transfer handler. Results are checked from both sides: awaitUi polls the panes,
 * while awaitSnapshot on the other person's controller confirms what arrived there.
 */
package drabenor.windows.swing

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import javax.swing.JLabel
import javax.swing.JTextPane
import javax.swing.TransferHandler
import kotlin.test.BeforeTest
import kotlin.test.Test

import drabenor.windows.state.TestVault
import drabenor.windows.state.assumeStandIn
import drabenor.windows.state.awaitSnapshot
import drabenor.windows.state.registerAccount
import drabenor.windows.state.signedInController

/** The conversation column and the open conversation, driven as a person does, against the stand-in (no window shown). */
class ConversationScreensTest {
    @BeforeTest
    fun standIn() = assumeStandIn()

    @Test
    fun `a conversation another person creates shows up in the list and opens on a click`() {
        val anna = registerAccount("vera")
        val boris = registerAccount("gleb")
        TestVault().use { annaStore ->
            TestVault().use { borisStore ->
                signedInController(annaStore, anna).use { controller ->
                    signedInController(borisStore, boris).use { other ->
                        var opened = false
                        // Only the last callback is observed, recording that the pane asked to
                        // open a conversation; the other three are left empty.
                        val pane = onEdt { ConversationListPane(controller, {}, {}, {}, { opened = true }) }
                        onEdt { controller.addListener(pane::render) }.use {
                            // The other controller creates the group with the first account's user
                            // as a member; its result callback is ignored because the row
                            // appearing in the list is the proof.
                            other.createConversation("group", "Субботник", "", listOf(anna.session.user), "") { _, _ -> }
                            // A row is a ConversationButton containing a label with the group's
                            // title, looked up anew on each call.
                            fun row() = pane.find<ConversationButton> { button -> button.find<JLabel> { it.text == "Субботник" }.isNotEmpty() }
                            awaitUi("the new group in the list") { row().isNotEmpty() }
                            onEdt {
                                val button = row().single()
                                // Only a left-button press at (5, 5) is dispatched, with no
                                // release or click event, so opening has to follow from the press
                                // alone.
                                button.dispatchEvent(MouseEvent(button, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1))
                            }
                            // The open callback and the controller's active conversation must both
                            // agree, so one without the other keeps the wait going.
                            controller.awaitSnapshot(what = "group opened") { opened && it.activeConversation?.title == "Субботник" }
                        }
                    }
                }
            }
        }
    }

    @Test
    fun `text typed and a file dropped into the composer reach the other person`() {
        val anna = registerAccount("zoya")
        val boris = registerAccount("ilya")
        // The picture sits in a fresh temporary directory so it can carry a fixed file name, which
        // the receiving side checks as the attachment name.
        val picture = Files.createTempDirectory("composer").resolve("sunrise.png").toFile()
        // The 40×30 image is left unpainted; here it only has to be a readable PNG.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture)
        TestVault().use { annaStore ->
            TestVault().use { borisStore ->
                signedInController(annaStore, anna).use { controller ->
                    signedInController(borisStore, boris).use { other ->
                        controller.startDirectConversation(boris.session.user)
                        // The pane is built only after the direct chat is active, so its composer
                        // belongs to that chat.
                        controller.awaitSnapshot(what = "direct chat") { it.activeConversation?.otherUser?.id == boris.userId }
                        val pane = onEdt { ConversationDetailPane(controller).apply { addNotify() } }
                        onEdt { controller.addListener(pane::render) }.use {
                            val editor = onEdt { pane.find<JTextPane> { it.name == "conversationComposer" }.single() }
                            val send = onEdt { pane.find<MessageComposerField>().single().send }
                            onEdt {
                                editor.replaceSelection("Привет, как дела?")
                                send.doClick()
                            }
                            // Arrival is checked on the other person's controller, through the
                            // last message of any of their conversations.
                            other.awaitSnapshot(what = "text received") { s -> s.conversations.any { it.lastMessage?.text == "Привет, как дела?" } }
                            awaitUi("the composer emptied") { editor.text.isEmpty() }
                            // Exactly one text pane besides the composer must hold the text, so
                            // the sent message is neither missing nor shown twice.
                            awaitUi("the message in the history") { pane.find<JTextPane> { it !== editor && it.text == "Привет, как дела?" }.size == 1 }

                            // The file goes through the editor's own TransferHandler with a
                            // TransferSupport built from files(), the path a drop takes, without a
                            // real drag.
                            onEdt { editor.transferHandler.importData(TransferHandler.TransferSupport(editor, files(picture))) }
                            awaitUi("a pending tile with its thumbnail") {
                                // The draft is ready once there is one attachment tile, a preview
                                // keyed by the file's absolute path and an enabled send button.
                                pane.find<DraftAttachmentTile>().size == 1 && picture.absolutePath in pane.pendingFilePreviews && send.isEnabled
                            }
                            onEdt { send.doClick() }
                            // The tile leaving the pane shows the draft was cleared once the
                            // attachment was sent.
                            awaitUi("the tile gone after sending") { pane.find<DraftAttachmentTile>().isEmpty() }
                            other.awaitSnapshot(what = "file received") { s ->
                                s.conversations.any { c -> c.lastMessage?.attachments?.any { it.name == "sunrise.png" } == true }
                            }
                        }
                    }
                }
            }
        }
        // The whole temporary directory is removed, picture included.
        picture.parentFile.deleteRecursively()
    }

    /**
     * files() offers only the file-list flavor and returns the given files as a List whatever
     * flavor is asked for.
     */
    private fun files(vararg values: File) = object : Transferable {
        override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
        override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
        override fun getTransferData(flavor: DataFlavor): Any = values.toList()
    }
}
