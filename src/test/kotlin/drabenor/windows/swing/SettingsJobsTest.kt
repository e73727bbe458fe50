package drabenor.windows.swing

import java.awt.Component
import java.awt.Container
import java.awt.GraphicsEnvironment
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.util.prefs.Preferences
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.text.JTextComponent
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Assumptions.assumeFalse

import drabenor.windows.localization.DesktopLanguage
import drabenor.windows.state.DesktopController
import drabenor.windows.state.TestAccount
import drabenor.windows.state.TestVault
import drabenor.windows.state.assumeStandIn
import drabenor.windows.state.awaitSnapshot
import drabenor.windows.state.registerAccount
import drabenor.windows.state.signedInController
import drabenor.windows.state.withStandInClient

/** The jobs of the settings and of the main window's global layer, through the screens, against the stand-in. */
class SettingsJobsTest {
    @BeforeTest
    fun standIn() = assumeStandIn()

    /**
     * The client's user preferences node. The language, appearance and notification keys are
     * checked here and restored after each test.
     */
    private val windowsPreferences: Preferences get() = Preferences.userRoot().node("ru/drabenor/windows")

    /**
     * For each descendant, takes the first non-null text of a label, text component or button, so
     * button captions count here too.
     */
    private fun Container.texts(): List<String> = descendants().mapNotNull {
        (it as? JLabel)?.text ?: (it as? JTextComponent)?.text ?: (it as? AbstractButton)?.text
    }

    /** The main window of a signed-in person, shown as Main shows it; closed (with its controller) afterwards. */
    private fun withFrame(account: TestAccount, block: (DrabeNorFrame, DesktopController) -> Unit) {
        // The main window needs a display, so window tests are skipped when the environment is
        // headless.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display (DISPLAY unset)")
        TestVault().use { store ->
            signedInController(store, account).use { controller ->
                withMainWindow(controller) { frame ->
                    awaitUi("main window") { frame.find<AppPanel>().any(Component::isShowing) }
                    block(frame, controller)
                }
            }
        }
    }

    /**
     * Sends a synthetic single left click at (x, y) in the component's own coordinates, dispatched
     * straight to the component.
     */
    private fun click(component: Component, x: Int, y: Int) =
        component.dispatchEvent(MouseEvent(component, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1))

    /** Picks a language in the language dialog as a person does: a click on its row. */
    private fun chooseLanguage(frame: JFrame, tag: String) {
        onEdt { showLanguageDialog(frame.rootPane) }
        // Waits for a showing dialog that contains a LanguagePanel.
        awaitUi("language dialog") { Window.getWindows().any { it.isShowing && it is JDialog && it.find<LanguagePanel>().isNotEmpty() } }
        onEdt {
            @Suppress("UNCHECKED_CAST")
            val list = Window.getWindows().filter { it.isShowing && it is JDialog }.flatMap { (it as JDialog).find<JList<*>>() }
                .single { it.model.size > 0 && it.model.getElementAt(0) is DesktopLanguage } as JList<DesktopLanguage>
            val index = (0 until list.model.size).single { list.model.getElementAt(it).tag == tag }
            // The row is scrolled into view before its bounds are read. The click lands 5 pixels
            // inside the row's top-left corner, so it hits that row.
            list.ensureIndexIsVisible(index)
            val cell = list.getCellBounds(index, index)
            click(list, cell.x + 5, cell.y + 5)
        }
    }

    @Test
    fun `choosing a language translates the main window's navigation (Arabic right to left), and Russian brings it back`() {
        val account = registerAccount("lang")
        withFrame(account) { frame, _ ->
            fun navigation() = frame.find<MainSectionNavigation>(Component::isShowing).single().find<AbstractButton>().map { it.text }
            try {
                assertTrue("Чаты" in onEdt { navigation() })
                chooseLanguage(frame, "ar")
                // Arabic must translate the navigation captions and also turn the content pane's
                // orientation right to left.
                awaitUi("Arabic navigation, right to left") { "الدردشات" in navigation() && !frame.contentPane.componentOrientation.isLeftToRight }
                // The choice is stored: a fresh read of the preferences store gives it back.
                windowsPreferences.sync()
                // sync makes this read come from the stored preferences rather than only from this
                // process's view of them.
                assertEquals("ar", windowsPreferences.get("interface_language", null))
                chooseLanguage(frame, "ru")
                awaitUi("Russian navigation, left to right") { "Чаты" in navigation() && frame.contentPane.componentOrientation.isLeftToRight }
            } finally {
                // Runs even on failure. Removing the key drops the stored language, but a window
                // already switched to Arabic stays as it is.
                windowsPreferences.remove("interface_language")
                windowsPreferences.flush()
            }
        }
    }

    @Test
    fun `appearance and notification choices are saved and read back by the settings pages`() {
        fun ours(key: String) = key.startsWith("appearance.") || key.startsWith("notifications.")
        // Keeps the appearance and notification keys that existed before the test, with their
        // values, for the finally block to restore.
        val before = windowsPreferences.keys().filter(::ours).associateWith { windowsPreferences.get(it, null) }
        try {
            val panel = onEdt { DesktopAppearancePanel(JLabel(), onGallery = {}) }
            onEdt {
                // The header and font buttons, and the chosen send animation, only take effect
                // once the apply button is pressed.
                panel.find<AbstractButton> { it.name == "appearance.header.mint" }.single().doClick()
                panel.find<AbstractButton> { it.name == "appearance.font.serif" }.single().doClick()
                panel.selectSendAnimation(PalSendAnimationSelection("04-kiss"))
                panel.find<AbstractButton> { it.name == "appearance.apply" }.single().doClick()
            }
            assertTrue("Оформление сохранено" in onEdt { panel.texts() })
            // A settings page opened later reads the stored choice.
            val reopened = onEdt { DesktopAppearancePanel(JLabel(), onGallery = {}) }
            onEdt {
                assertTrue(reopened.find<AbstractButton> { it.name == "appearance.header.mint" }.single().isSelected)
                assertTrue(reopened.find<AbstractButton> { it.name == "appearance.font.serif" }.single().isSelected)
            }
            windowsPreferences.sync()
            val stored = DesktopAppearanceSettings.load()
            // load must read back all three choices: header preset, interface font and send
            // animation id.
            assertEquals(Triple(DesktopHeaderPreset.MINT, DesktopInterfaceFont.SERIF, "04-kiss"), Triple(stored.headerPreset, stored.interfaceFont, stored.sendAnimation.id))
            // The send button plays the chosen animation from now on.
            assertEquals("04-kiss", DesktopAppearanceSettings.currentSendAnimation.id)

            // Only messages and showPreview are turned off. The next check expects enabled and
            // calls still true after the save.
            DesktopNotificationSettings.save(DesktopNotificationSettings.load().copy(messages = false, showPreview = false))
            windowsPreferences.sync()
            val notifications = DesktopNotificationSettings.load()
            assertEquals(false to false, notifications.messages to notifications.showPreview)
            assertEquals(true to true, notifications.enabled to notifications.calls)
        } finally {
            // Removes every appearance and notification key, puts back the earlier values,
            // flushes, and reapplies the stored palette on the EDT.
            windowsPreferences.keys().filter(::ours).forEach(windowsPreferences::remove)
            before.forEach(windowsPreferences::put)
            windowsPreferences.flush()
            onEdt { DesktopAppearanceSettings.applyStoredPalette() }
        }
    }

    @Test
    fun `a message from another person notifies, and the notification opens its conversation`() {
        val anna = registerAccount("note")
        val boris = registerAccount("send")
        withFrame(anna) { frame, controller ->
            val chat = withStandInClient { client ->
                client.directConversation(boris.session.token, anna.userId).also {
                    client.sendMessage(boris.session.token, it.id, "Ты дома?", clientId = "note-${it.id}")
                }
            }
            // Waits until anna's snapshot carries a notification for that conversation.
            val notification = controller.awaitSnapshot(what = "notification") { it.notification?.conversationId == chat.id }.notification!!
            assertEquals("Ты дома?", notification.preview)
            // What a click on the notification does (DrabeNorFrame.openNotification for a message).
            onEdt { controller.openNotificationTarget(notification) {} }
            awaitUi("conversation open in the window") { frame.find<AppPanel>().single().isConversationShowing(chat.id) }
            awaitUi("message shown") { frame.find<JTextComponent> { it.isShowing && it.text == "Ты дома?" }.isNotEmpty() }
            assertEquals(null, controller.snapshot.notification)
        }
    }

    @Test
    fun `the Telegram import screen shows the stand-in's state`() {
        val account = registerAccount("tgim")
        TestVault().use { store ->
            signedInController(store, account).use { controller ->
                val panel = onEdt { TelegramImportPanel(controller, controller.session!!.token).apply { start() } }
                try {
                    awaitUi("import screen") { "Источники" in panel.texts() }
                    val shown = onEdt { panel.texts() }
                    // The whole list of shown texts is the failure message, so a mismatch prints
                    // what was on screen.
                    assertTrue("1. Выгрузите данные из Telegram" in shown, shown.toString())
                    assertTrue("Источников для переноса пока нет." in shown, shown.toString())
                    assertTrue("Стенд не подключён к Telegram: источники не появятся." in shown, shown.toString())
                } finally {
                    onEdt { panel.close() }
                }
            }
        }
    }

    @Test
    fun `links to a conversation and to a person open them in the signed-in window`() {
        val anna = registerAccount("link")
        val boris = registerAccount("prof")
        // The conversation exists before the window opens, so the link points at a real chat.
        val chat = withStandInClient { client -> client.directConversation(boris.session.token, anna.userId) }
        withFrame(anna) { frame, controller ->
            onEdt { frame.handleExternalRequest("drabenor://c/${chat.id}") }
            controller.awaitSnapshot(what = "conversation from the link") { it.activeConversation?.id == chat.id }
            awaitUi("conversation open in the window") { frame.find<AppPanel>().single().isConversationShowing(chat.id) }

            // A web link to the person's handle must open a Профиль dialog whose texts include
            // that handle.
            onEdt { frame.handleExternalRequest("https://drabenor.ru/u/@${boris.handle}") }
            awaitUi("profile of @${boris.handle}") {
                Window.getWindows().any { window ->
                    window.isShowing && window is JDialog && window.title == "Профиль" && window.texts().any { boris.handle in it }
                }
            }
        }
    }
}
