/*
 * Starts the desktop app through main with a display, waits for the login panel, signs in a
 * freshly registered account through the form, then waits for the conversation list. Every look at
 * the Swing tree goes through onEdt, and each wait polls with await, so the test thread never
 * touches components directly.
 */
package drabenor.windows

import java.awt.Component
import java.awt.Container
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.event.WindowEvent
import javax.swing.JButton
import javax.swing.JPasswordField
import javax.swing.JTextField
import javax.swing.SwingUtilities
import kotlin.test.fail
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Test

import drabenor.windows.data.SessionVault
import drabenor.windows.localization.DesktopI18n
import drabenor.windows.state.assumeStandIn
import drabenor.windows.state.registerAccount
import drabenor.windows.swing.ConversationListPane
import drabenor.windows.swing.DrabeNorFrame
import drabenor.windows.swing.LoginPanel

/**
 * The start the README gives: Main with the stand-in settings (surefire passes those run.sh passes)
 * on a display (.ci/run starts Xvfb), then a person signs in on the login screen.
 */
class MainStartTest {
    @Test
    fun `Main opens the login screen and a sign-in reaches the conversation list`() {
        assumeStandIn()
        // A headless JVM skips the test rather than failing it, since main needs a window.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display (DISPLAY unset)")
        val account = registerAccount("start")
        // The test JVM's preferences belong to the tests: start signed out, like a new installation.
        SessionVault().clear()

        main(emptyArray())
        // Only a showing frame counts, so a frame that is still being built is waited for.
        val frame = await("main window") { Frame.getFrames().filterIsInstance<DrabeNorFrame>().firstOrNull { it.isShowing } }
        try {
            val login = await("login screen") { frame.find<LoginPanel>()?.takeIf { it.isShowing } }
            val submit = await("sign-in button") { login.find<JButton> { it.text == DesktopI18n.text("Войти") && it.isEnabled } }
            onEdt {
                // JPasswordField extends JTextField, so it has to be excluded to reach the handle
                // field.
                login.find<JTextField> { it !is JPasswordField }!!.text = account.handle
                login.find<JPasswordField>()!!.text = account.password
                submit.doClick()
            }
            await("conversation list") { frame.find<ConversationListPane>()?.takeIf { it.isShowing } }
        } finally {
            // Runs even after a failed wait, so the window gets its closing event either way.
            onEdt { frame.dispatchEvent(WindowEvent(frame, WindowEvent.WINDOW_CLOSING)) }
        }
    }

    /**
     * Polls the probe on the event thread every 100 ms for up to 60 s and returns its first
     * non-null value.
     */
    private fun <T : Any> await(what: String, probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            onEdt(probe)?.let { return it }
            Thread.sleep(100)
        }
        fail("timed out waiting for the $what")
    }

    private fun <T> onEdt(block: () -> T): T {
        var result: Result<T>? = null
        // runCatching keeps an exception thrown on the event thread from being lost, and
        // getOrThrow rethrows it on the test thread.
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    private inline fun <reified T : Component> Component.find(noinline accept: (T) -> Boolean = { true }): T? =
        findIn(this, T::class.java, accept)

    private fun <T : Component> findIn(component: Component, type: Class<T>, accept: (T) -> Boolean): T? {
        // Searches depth-first, checking the component itself before its children, and returns the
        // first match.
        if (type.isInstance(component) && accept(type.cast(component))) return type.cast(component)
        return (component as? Container)?.components?.firstNotNullOfOrNull { findIn(it, type, accept) }
    }
}
