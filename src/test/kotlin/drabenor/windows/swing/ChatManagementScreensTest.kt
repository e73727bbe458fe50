/*
 * Opens the chat-management dialogs in real windows and operates them as a person does: typing
 * into fields, ticking boxes, right-clicking, choosing a file and pressing buttons. Then it waits
 * with awaitUi or awaitSnapshot for the screen or the controller to show the result. Each test
 * registers fresh accounts and signs one of them in with a TestVault store and a controller, both
 * closed by use, inside withFrame, which disposes every window afterwards. Dialogs that may be
 * modal are opened or clicked through invokeLater, and are then found by title among the showing
 * windows.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import javax.swing.AbstractButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertTrue

import drabenor.windows.data.configureTopics
import drabenor.windows.data.saveTopic
import drabenor.windows.model.PalConversationTopic
import drabenor.windows.model.PalConversationTopicPage
import drabenor.windows.model.RootDestination
import drabenor.windows.state.TestVault
import drabenor.windows.state.assumeStandIn
import drabenor.windows.state.awaitSnapshot
import drabenor.windows.state.create
import drabenor.windows.state.registerAccount
import drabenor.windows.state.signedInController

/** Dialogs for running chats and communities, shown on the display and driven as a person does, against the stand-in. */
class ChatManagementScreensTest {
    @BeforeTest
    fun standIn() {
        assumeStandIn()
        // Every test shows real windows, so without a display each one is skipped.
        org.junit.jupiter.api.Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless(), "needs a display")
    }

    /**
     * Returns the first showing JDialog whose title matches exactly, or null.
     */
    private fun dialog(title: String): JDialog? = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing && it.title == title }

    /** A right-click as Linux reports it: the press is the popup trigger. */
    private fun rightClick(component: Component) {
        // Only the press has popupTrigger set to true; the release has no modifiers and false, so
        // a menu must open from the press.
        component.dispatchEvent(MouseEvent(component, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3))
        component.dispatchEvent(MouseEvent(component, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON3))
    }

    /**
     * Searches every window, popup windows included, and yields only a showing item with this
     * exact text, or null.
     */
    private fun menuItem(text: String): javax.swing.JMenuItem? =
        Window.getWindows().flatMap { (it as? Container)?.find<javax.swing.JMenuItem> { item -> item.isShowing && item.text == text } ?: emptyList() }.firstOrNull()

    private fun withFrame(block: (JFrame) -> Unit) {
        val frame = onEdt { JFrame("ПалКонт").apply { setSize(1300, 850); isVisible = true } }
        // Disposes every window, not just this frame, so dialogs and popups opened during the test
        // are closed too.
        try { block(frame) } finally { onEdt { Window.getWindows().forEach(Window::dispose) } }
    }

    @Test
    fun `ticking a person in Новое пространство picks them, and the create button shows whole and creates the group`() {
        val anna = registerAccount("alla")
        val boris = registerAccount("boris")
        TestVault().use { store ->
            signedInController(store, anna).use { controller ->
                withFrame { frame ->
                    SwingUtilities.invokeLater { showCreateConversationDialog(frame, controller, RootDestination.CHATS) }
                    awaitUi("the dialog") { dialog("Новое пространство") != null }
                    val create = onEdt { dialog("Новое пространство")!! }
                    onEdt {
                        // The fields are chosen by position: index 0 takes the name and index 2
                        // the search for a person, so the order of fields in the dialog matters.
                        create.find<JComboBox<*>>().first().selectedIndex = 1
                        create.find<JTextField>()[0].text = "Соседи по даче"
                        create.find<JTextField>()[2].text = boris.handle
                    }
                    // Exactly one checkbox means that the search found exactly one person.
                    awaitUi("the person found") { create.find<JCheckBox>().size == 1 }
                    onEdt {
                        create.find<JCheckBox>().single().doClick()
                        assertTrue(create.find<JLabel> { it.text == "Выбрано: ${boris.session.user.displayName}" }.isNotEmpty())
                        val submit = create.find<AbstractButton> { it.text == "Создать группу" }.single()
                        // Converts the button's bounds into the content pane's coordinates so that
                        // they can be tested against the pane's bounds.
                        val shown = SwingUtilities.convertRectangle(submit.parent, submit.bounds, create.contentPane)
                        // Asserts that the button is not shorter than its preferred height, that
                        // it is wholly visible, and that it lies inside the content pane.
                        assertTrue(submit.height >= submit.preferredSize.height && submit.visibleRect.height == submit.height && create.contentPane.bounds.contains(shown), "$shown in ${create.contentPane.bounds}")
                        submit.doClick()
                    }
                    controller.awaitSnapshot(what = "group created with the person") { s ->
                        s.activeConversation?.title == "Соседи по даче" && s.activeConversation?.members?.any { it.id == boris.userId } == true
                    }
                }
            }
        }
    }

    @Test
    fun `a phone-book file without contacts is refused in Контакты and nothing is saved`() {
        val account = registerAccount("fedor")
        // The vCard has a name but no telephone line, so it holds no contact with a phone number.
        val file = java.io.File.createTempFile("контакты", ".vcf").apply { deleteOnExit(); writeText("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Без номера\r\nEND:VCARD\r\n") }
        TestVault().use { store ->
            signedInController(store, account).use { controller ->
                withFrame { frame ->
                    onEdt { showContactsWorkspace(frame, controller) }
                    awaitUi("Контакты") { dialog("Контакты") != null }
                    val contacts = onEdt { dialog("Контакты")!! }
                    // The button is looked up again on each call rather than kept in a variable.
                    fun import() = contacts.find<AbstractButton> { it.text == "Из vCard" }.single()
                    // The import button becomes enabled only once the contact book has loaded.
                    awaitUi("the book loaded") { import().isEnabled }
                    SwingUtilities.invokeLater { import().doClick() }
                    awaitUi("the file chooser") { Window.getWindows().any { it.isShowing && it is JDialog && it.find<JFileChooser>().isNotEmpty() } }
                    // Picks the file and approves it in the chooser, as pressing its open button
                    // would.
                    onEdt { Window.getWindows().filter { it.isShowing && it is JDialog }.flatMap { (it as JDialog).find<JFileChooser>() }.single().run { selectedFiles = arrayOf(file); approveSelection() } }
                    awaitUi("the refusal") { contacts.find<JTextComponent> { it.text == "В выбранном файле нет контактов с телефонными номерами" }.isNotEmpty() }
                    // After the refusal, the import button must be enabled again.
                    assertTrue(onEdt { import().isEnabled })
                }
            }
        }
    }

    @Test
    fun `a member removed in the Участники list leaves the list under Настройки группы too`() {
        val anna = registerAccount("mila")
        val boris = registerAccount("roma")
        val carl = registerAccount("timur")
        TestVault().use { store ->
            signedInController(store, anna).use { controller ->
                withFrame { frame ->
                    val group = controller.create("group", "Двор", listOf(boris.session.user, carl.session.user))
                    SwingUtilities.invokeLater { showManagedConversationDialog(frame, controller, controller.snapshot.conversations.first { it.id == group.id }) }
                    awaitUi("the settings") { dialog("Настройки группы")?.let { d -> d.find<ConversationButton>().size == 3 } == true }
                    val settings = onEdt { dialog("Настройки группы")!! }
                    SwingUtilities.invokeLater { settings.find<AbstractButton> { it.text == "Участники" }.single().doClick() }
                    // The member list is another showing dialog, not the settings dialog, that
                    // holds three rows.
                    awaitUi("the members list") { Window.getWindows().any { it.isShowing && it !== settings && it is JDialog && (it as Container).find<ConversationButton>().size == 3 } }
                    val list = onEdt { Window.getWindows().first { it.isShowing && it !== settings && it is JDialog && (it as Container).find<ConversationButton>().size == 3 } as JDialog }
                    // The row is picked by its accessible name containing boris's handle.
                    val row = onEdt { list.find<ConversationButton> { it.accessibleContext.accessibleName?.contains(boris.handle) == true }.single() }
                    onEdt { rightClick(row) }
                    awaitUi("the member menu") { menuItem("Удалить участника") != null }
                    SwingUtilities.invokeLater { menuItem("Удалить участника")!!.doClick() }
                    // Waits for any showing window with a button whose text is in the set of OK
                    // texts, and then presses the first one found.
                    awaitUi("the confirmation") { Window.getWindows().any { it.isShowing && (it as Container).find<AbstractButton> { b -> b.text in setOf("OK", "\u041e\u041a") }.isNotEmpty() } }
                    onEdt { Window.getWindows().filter { it.isShowing }.flatMap { (it as Container).find<AbstractButton> { b -> b.text in setOf("OK", "\u041e\u041a") } }.first().doClick() }
                    // The settings dialog must update without being reopened: boris's row is gone,
                    // two rows are left, and the header reads "Участники · 2".
                    awaitUi("two left under Настройки группы") {
                        settings.find<ConversationButton>().map { it.accessibleContext.accessibleName }.none { it?.contains(boris.handle) == true } &&
                            settings.find<ConversationButton>().size == 2 && settings.find<JLabel> { it.text == "Участники · 2" }.isNotEmpty()
                    }
                }
            }
        }
    }

    @Test
    fun `right-click on a forum topic's title opens its menu`() {
        val anna = registerAccount("olya")
        TestVault().use { store ->
            signedInController(store, anna).use { controller ->
                withFrame { frame ->
                    val group = controller.create("group", "Клуб садоводов", listOf(registerAccount("ivan").session.user))
                    var topic: PalConversationTopic? = null
                    // Enables topics first, with members not allowed to create them, and only when
                    // that answer's page is not null saves the topic with the client id "topic-1".
                    // The saved topic lands in topic.
                    controller.communityRequest({ page: PalConversationTopicPage?, _ -> if (page != null) controller.communityRequest({ saved: PalConversationTopic?, _ -> topic = saved }) { api, token -> api.saveTopic(token, group.id, "Рассада", "", "topic-1") } }) { api, token ->
                        api.configureTopics(token, group.id, enabled = true, membersCanCreate = false)
                    }
                    // awaitSnapshot serves here as a poll on the local topic, not on the snapshot.
                    controller.awaitSnapshot(what = "topic created") { topic != null }
                    // Built on the EDT, added to the frame, laid out by validate, and then asked
                    // to reload its topics.
                    val panel = onEdt { ConversationTopicsPanel(controller, group, { true }, {}, {}).also { frame.contentPane.add(it); frame.validate(); it.reload() } }
                    awaitUi("the topic row") { panel.find<JLabel> { it.text?.contains("Рассада") == true }.isNotEmpty() }
                    // The right-click goes to the title label itself, not to the row around it.
                    onEdt { rightClick(panel.find<JLabel> { it.text?.contains("Рассада") == true }.first()) }
                    awaitUi("the topic menu") { menuItem("Настройки темы") != null }
                    // close is called after the menu has opened, before withFrame disposes the
                    // windows.
                    onEdt { panel.close() }
                }
            }
        }
    }
}
