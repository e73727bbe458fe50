/*
 * Drives the conversation composer and message views through real Swing components while each
 * test's controller exchanges messages with the server. Each test registers fresh accounts, then
 * nests a TestVault and a signed-in controller in use blocks so they close in reverse order, and
 * opens a direct chat. It then alternates UI work run on the event thread through onEdt with
 * polling through awaitUi or awaitSnapshot, until the components or the controller's snapshot
 * reach the expected state. Tests that depend on focus or a popup skip on a headless JVM, while
 * the bold-text test needs only a bare JTextPane and no controller.
 */
package drabenor.windows.swing

import java.awt.GraphicsEnvironment
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.nio.file.Files
import javax.imageio.ImageIO
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JTextPane
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertSame
import org.json.JSONObject
import org.junit.jupiter.api.Assumptions.assumeFalse

import drabenor.windows.model.PalTextEntity
import drabenor.windows.state.TestVault
import drabenor.windows.state.assumeStandIn
import drabenor.windows.state.awaitSnapshot
import drabenor.windows.state.directWith
import drabenor.windows.state.registerAccount
import drabenor.windows.state.signedInController

/** The composer and the open conversation's header, driven as a person does, against the stand-in. */
class ComposerAndMessagesJobsTest {
    @BeforeTest
    fun standIn() = assumeStandIn()

    @Test
    fun `the composer keeps the focus after a send, text typed at once is the next message, and a right-click on it opens its menu`() {
        // Focus ownership and a showing popup need a real display, so on a headless JVM the
        // assumption skips the test instead of failing it.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display (DISPLAY unset)")
        val anna = registerAccount("ksenia")
        val boris = registerAccount("kirill")
        TestVault().use { store ->
            signedInController(store, anna).use { controller ->
                withMainWindow(controller) { frame ->
                    controller.directWith(boris)
                    // The composer is found by its component name, and waiting until it is showing
                    // covers the time the direct chat takes to open and render.
                    awaitUi("composer") { frame.find<JTextPane> { it.name == "conversationComposer" && it.isShowing }.isNotEmpty() }
                    // single() fails the test if the window ever holds two composers, so every
                    // later step acts on exactly this pane.
                    val editor = onEdt { frame.find<JTextPane> { it.name == "conversationComposer" }.single() }
                    onEdt { editor.requestFocusInWindow() }
                    // requestFocusInWindow only asks for the focus, so the wait confirms the
                    // editor really owns it before typing; the assertSame below depends on that
                    // starting point.
                    awaitUi("composer focused") { editor.isFocusOwner }
                    // Typing, clicking send and typing again happen in one event-thread block, so
                    // nothing queued by the send can run between the click and the second text.
                    onEdt {
                        editor.replaceSelection("Первое")
                        frame.find<MessageComposerField>().single().send.doClick()
                        // Typed at once after the send: the next message, not glued to the one sent.
                        editor.replaceSelection("Второе")
                    }
                    // it !== editor excludes the composer itself, so only a history text pane
                    // holding the first message counts.
                    awaitUi("the message in the history") { frame.find<JTextPane> { it !== editor && it.text == "Первое" && it.isShowing }.isNotEmpty() }
                    // A delivered copy has the state "sent" and an id no longer starting with
                    // "local:", so this waits past the locally numbered copy.
                    controller.awaitSnapshot(what = "delivered") { s -> s.messages.any { it.text == "Первое" && it.localDeliveryState == "sent" && !it.id.startsWith("local:") } }
                    // The empty block runs only after the UI work queued before it, so the two
                    // checks below see the composer as the send left it.
                    onEdt { }
                    assertEquals("Второе", onEdt { editor.text })
                    assertSame(editor, onEdt { KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner })

                    // The popup trigger comes with the press here; the release on the same spot must leave the menu open.
                    onEdt {
                        val at = System.currentTimeMillis()
                        // Press and release share one timestamp and the point (12, 10); the eighth
                        // argument marks only the press as popup trigger, and the release carries
                        // no button mask because the button is up again.
                        editor.dispatchEvent(MouseEvent(editor, MouseEvent.MOUSE_PRESSED, at, InputEvent.BUTTON3_DOWN_MASK, 12, 10, 1, true, MouseEvent.BUTTON3))
                        editor.dispatchEvent(MouseEvent(editor, MouseEvent.MOUSE_RELEASED, at, 0, 12, 10, 1, false, MouseEvent.BUTTON3))
                    }
                    awaitUi("the composer's menu") {
                        // A popup may sit in a window of its own or inside a window's layered
                        // pane, so every window and all its descendants are searched.
                        Window.getWindows().flatMap { listOf(it) + it.descendants() }
                            .any { it is JPopupMenu && it.name == "message.text.selection" && it.isShowing }
                    }
                }
            }
        }
    }

    @Test
    fun `text typed after a bold message was cleared away is plain`() = onEdt {
        // What the draft binding does after a send (and the pane on a switch): empty the editor, then apply no entities.
        val editor = JTextPane()
        editor.text = "жирный"
        // The bold entity covers offsets 0 to 6, the whole six-letter word, so every character is
        // bold before the text is cleared.
        applyTextEntities(editor, listOf(PalTextEntity("bold", 0, 6)))
        // Selecting the bold run before clearing leaves the caret at bold text, the state in which
        // the pane's input attributes could carry bold into what is typed next.
        editor.select(0, 6)
        editor.text = ""
        applyTextEntities(editor, emptyList())
        // replaceSelection inserts with the pane's current input attributes, so any bold left over
        // would come back as an entity from extractTextEntities.
        editor.replaceSelection("обычный")
        assertEquals(emptyList(), extractTextEntities(editor))
    }

    @Test
    fun `the pinned bar goes away when switching to a chat with nothing pinned`() {
        val anna = registerAccount("lidia")
        val boris = registerAccount("lev")
        TestVault().use { store ->
            signedInController(store, anna).use { controller ->
                controller.directWith(boris)
                // addNotify makes the pane displayable without putting it in a window, so it
                // renders and can be searched off screen.
                val pane = onEdt { ConversationDetailPane(controller).apply { addNotify() } }
                // The handle returned by addListener is closed by use when the block ends, so the
                // pane stops receiving snapshots before the controller is closed.
                onEdt { controller.addListener(pane::render) }.use {
                    controller.sendMessage("Встреча в 10", targetConversation = controller.snapshot.activeConversation)
                    // Waits for the copy whose id doesn't start with "local:", and pins that copy
                    // rather than one still carrying a local id.
                    val message = controller.awaitSnapshot(what = "delivered") { s -> s.messages.any { it.text == "Встреча в 10" && !it.id.startsWith("local:") } }
                        .messages.first { it.text == "Встреча в 10" }
                    // The completion callback is ignored; the pinned bar becoming visible is the
                    // signal that the pin took effect.
                    controller.setMessagePinned(message, true) {}
                    fun bar() = pane.find<JPanel> { it.name == "pinnedMessageBar" }.single()
                    awaitUi("pinned bar") { bar().isVisible }
                    controller.openSystemConversation("favorites")
                    // The favorites chat counts as open once the active conversation has no other
                    // user and isn't of kind "direct", which sets it apart from the direct chat
                    // opened before.
                    controller.awaitSnapshot(what = "Избранное open") { it.activeConversation?.otherUser == null && it.activeConversation?.kind != "direct" }
                    // Matching the pane's conversation id with the active one ensures the pane has
                    // rendered the switch, so the hidden bar belongs to the new chat and not to an
                    // earlier render.
                    awaitUi("no pinned bar in Избранное") { pane.conversationId == controller.snapshot.activeConversation?.id && !bar().isVisible }
                }
            }
        }
    }

    @Test
    fun `a message's background is drawn in its bubble once the picture has arrived`() {
        val anna = registerAccount("maria")
        val boris = registerAccount("mark")
        val picture = Files.createTempFile("background", ".png").toFile()
        // A 40×40 PNG filled solid red, uploaded below as the message background.
        ImageIO.write(BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB).apply { createGraphics().apply { color = java.awt.Color.RED; fillRect(0, 0, 40, 40) } }, "png", picture)
        TestVault().use { store ->
            signedInController(store, anna).use { controller ->
                controller.directWith(boris)
                var uploaded: JSONObject? = null
                // The callback stores the JSON reply of the upload, whose "id" later names the
                // background when sending.
                controller.arkUpload("/api/v1/me/message-backgrounds", picture) { value, _ -> uploaded = value }
                // awaitSnapshot only serves as a poll here: the predicate ignores the snapshot and
                // waits for the upload callback to have run.
                controller.awaitSnapshot(what = "background uploaded") { uploaded != null }
                val pane = onEdt { ConversationDetailPane(controller).apply { addNotify() } }
                onEdt { controller.addListener(pane::render) }.use {
                    controller.sendMessage("С подложкой", targetConversation = controller.snapshot.activeConversation, textBackgroundId = uploaded!!.getString("id"))
                    controller.awaitSnapshot(what = "delivered with its background") { s -> s.messages.any { it.text == "С подложкой" && it.textBackground != null } }
                    // bubble() returns the bubble panel holding a text pane with this message's
                    // text, or null while no bubble is rendered.
                    fun bubble() = pane.find<PalMessageBubblePanel> { b -> b.find<JTextPane> { it.text == "С подложкой" }.isNotEmpty() }.singleOrNull()
                    // The bubble's own colour is blue-grey; the red picture under its white wash makes it red.
                    awaitUi("the red background in the bubble") {
                        val image = BufferedImage(120, 40, BufferedImage.TYPE_INT_ARGB)
                        bubble()?.apply { setSize(120, 40); paint(image.createGraphics()) }
                        // A fresh ARGB image is all zeros, so while bubble() is null the pixel at
                        // (14, 34) has red 0 and the wait goes on; once painted at 120×40 it
                        // passes when red exceeds blue by more than 40, e.g. red 200 against blue
                        // 150.
                        java.awt.Color(image.getRGB(14, 34), true).let { it.red > it.blue + 40 }
                    }
                    assertNotNull(bubble())
                }
            }
        }
        // The picture is deleted only after the vault and the controller have been closed.
        picture.delete()
    }
}
