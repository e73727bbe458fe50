package drabenor.windows.swing

import java.awt.Component
import java.awt.GraphicsEnvironment
import java.awt.Window
import java.util.prefs.Preferences
import javax.swing.AbstractButton
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.JPasswordField
import javax.swing.SwingUtilities
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.Assumptions.assumeFalse

import drabenor.windows.localization.DesktopI18n
import drabenor.windows.model.PalDeviceSession
import drabenor.windows.state.TestVault
import drabenor.windows.state.assumeStandIn
import drabenor.windows.state.awaitSnapshot
import drabenor.windows.state.registerAccount
import drabenor.windows.state.signedInController
import drabenor.windows.state.startedController

/** The sign-in screen and what leads back to it, through the main window, against the stand-in. */
class SignInScreensTest {
    @BeforeTest
    fun standIn() {
        assumeStandIn()
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display (DISPLAY unset)")
    }

    /**
     * Returns the first showing dialog with this title that accept also takes. Two boxes can share
     * a title, as the two Удаление аккаунта boxes do.
     */
    private fun showingDialog(title: String, accept: (JDialog) -> Boolean = { true }): JDialog? =
        Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing && it.title == title && accept(it) }

    /** Answers a message box as a person does: its first button (OK). */
    private fun pressOk(title: String, accept: (JDialog) -> Boolean = { true }, fill: (JDialog) -> Unit = {}) {
        awaitUi("dialog «$title»") { showingDialog(title, accept) != null }
        onEdt {
            val dialog = showingDialog(title, accept)!!
            fill(dialog)
            // fill runs first, for example to type a password. Then the first button of the
            // dialog's option pane is pressed.
            dialog.find<JOptionPane>().single().find<JButton>().first().doClick()
        }
    }

    @Test
    fun `a deleted account closes Settings and leaves the sign-in screen`() {
        val account = registerAccount("ilya")
        TestVault().use { store ->
            signedInController(store, account).use { controller ->
                withMainWindow(controller) { frame ->
                    awaitUi("main window") { frame.find<AppPanel>().any(Component::isShowing) }
                    // Queued so this thread is not held while Settings opens.
                    SwingUtilities.invokeLater { showSettingsDialog(frame, controller, controller.snapshot) }
                    awaitUi("settings") { showingDialog("Настройки ПалКонт") != null }
                    // Opens the Данные и хранилище section; the delete button is then taken only
                    // while it is showing.
                    onEdt { showingDialog("Настройки ПалКонт")!!.find<AbstractButton> { it.text.orEmpty().contains("Данные и хранилище") }.first().doClick() }
                    val delete = onEdt { showingDialog("Настройки ПалКонт")!!.find<AbstractButton> { it.text == "Управление удалением аккаунта" && it.isShowing }.single() }
                    SwingUtilities.invokeLater { delete.doClick() }
                    // The boxes come in order: the confirmation, then the box with a password
                    // field, then the result box without one.
                    pressOk("Удалить аккаунт?")
                    pressOk("Удаление аккаунта", { it.find<JPasswordField>().isNotEmpty() }) { it.find<JPasswordField>().single().text = account.password }
                    pressOk("Удаление аккаунта", { it.find<JPasswordField>().isEmpty() })
                    awaitUi("sign-in screen") { frame.find<LoginPanel>().any(Component::isShowing) }
                    // After deletion, Settings must be gone and the sign-in screen shown.
                    assertEquals(null, onEdt { showingDialog("Настройки ПалКонт") })
                }
            }
        }
    }

    @Test
    fun `a session ended from another device closes Settings on this one and leaves the sign-in screen`() {
        val account = registerAccount("ivan")
        // Two vaults give two separate devices signed in to the same account.
        TestVault().use { firstStore ->
            TestVault().use { secondStore ->
                signedInController(firstStore, account).use { first ->
                    signedInController(secondStore, account).use { second ->
                        withMainWindow(second) { frame ->
                            SwingUtilities.invokeLater { showSettingsDialog(frame, second, second.snapshot) }
                            awaitUi("settings") { showingDialog("Настройки ПалКонт") != null }
                            // Settings ▸ Устройства ▸ "Завершить" on the first device, for this device's (the latest) session.
                            var sessions: List<PalDeviceSession>? = null
                            first.loadDeviceSessions { value, _ -> sessions = value }
                            first.awaitSnapshot(what = "device sessions") { sessions != null }
                            var revoked: Boolean? = null
                            // The newest session that is not first's own is taken as second's,
                            // since second signed in after first.
                            first.revokeDeviceSession(sessions!!.filter { !it.current }.maxBy { it.createdAt }.id) { ok, _ -> revoked = ok }
                            first.awaitSnapshot(what = "session ended") { revoked == true }
                            // After refresh, second must show the sign-in screen and close
                            // Settings.
                            second.refresh()
                            awaitUi("sign-in screen") { frame.find<LoginPanel>().any(Component::isShowing) }
                            awaitUi("settings closed") { showingDialog("Настройки ПалКонт") == null }
                            // Second keeps no stored session and no vault token, while first stays
                            // signed in.
                            assertEquals(false, second.snapshot.hasStoredSession)
                            assertEquals(null, secondStore.vault().tokenFor(account.userId))
                            assertEquals(account.userId, first.snapshot.session?.user?.id)
                        }
                    }
                }
            }
        }
    }

    @Test
    fun `the sign-in button follows a language switch made after another language was shown`() {
        val preferences = Preferences.userRoot().node("ru/drabenor/windows")
        TestVault().use { store ->
            startedController(store.vault()).use { controller ->
                withMainWindow(controller) { frame ->
                    try {
                        awaitUi("sign-in screen") { frame.find<LoginPanel>().any(Component::isShowing) }
                        // Arabic chosen (in Settings, then signed out): the sign-in screen is drawn in Arabic.
                        onEdt { applyDesktopLanguage("ar"); frame.render(controller.snapshot) }
                        // Matched against the translation of Войти in the current language, so the
                        // button is found whatever language is applied.
                        fun signIn() = frame.find<LoginPanel>().single().find<JButton> { it.text == DesktopI18n.text("Войти") }
                        assertEquals(1, onEdt { signIn().size })
                        // English chosen on the sign-in screen.
                        onEdt { applyDesktopLanguage("en") }
                        assertEquals("Sign in", onEdt { signIn().single().text })
                    } finally {
                        // Puts the interface back in Russian and removes the stored language key,
                        // then flushes.
                        onEdt { applyDesktopLanguage("ru") }
                        preferences.remove("interface_language")
                        preferences.flush()
                    }
                }
            }
        }
    }
}
