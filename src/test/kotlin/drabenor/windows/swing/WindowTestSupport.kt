/*
 * Shared helpers for the window tests: blocking calls on the Swing event thread, component-tree
 * searches, a polling wait with a deadline, and a main window scoped to one block.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.awt.event.WindowEvent
import javax.swing.JDialog
import javax.swing.SwingUtilities
import kotlin.test.assertTrue
import org.json.JSONArray
import org.json.JSONObject

import drabenor.windows.state.DesktopController

/* What the window tests share: running on the event thread, finding components, waiting for the window, the main window. */

internal fun <T> onEdt(block: () -> T): T {
    // runCatching carries any exception back from the event thread, and getOrThrow rethrows it on
    // the caller's thread as it was thrown, rather than wrapped by invokeAndWait.
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
}

/**
 * Lists every component below this one, depth first, each parent before its children.
 */
internal fun Container.descendants(): List<Component> =
    components.flatMap { child -> listOf(child) + ((child as? Container)?.descendants() ?: emptyList()) }

internal inline fun <reified T : Component> Container.find(accept: (T) -> Boolean = { true }): List<T> =
    descendants().filterIsInstance<T>().filter(accept)

/** The objects of a server reply's "items" page. */
internal fun JSONObject.items(): List<JSONObject> = (optJSONArray("items") ?: JSONArray()).let { a -> (0 until a.length()).map(a::getJSONObject) }

internal fun awaitUi(what: String, timeoutMillis: Long = 30_000, check: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    // Evaluates the check on the event thread every 50 ms; once the deadline passes with the check
    // still false, the assertion fails the test.
    while (!onEdt(check)) {
        assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for $what")
        Thread.sleep(50)
    }
}

/** The main window of [controller], shown as Main shows it; closed afterwards with every dialog left open. */
internal fun withMainWindow(controller: DesktopController, block: (DrabeNorFrame) -> Unit) {
    val frame = onEdt { DrabeNorFrame(controller).apply { isVisible = true } }
    try {
        block(frame)
    } finally {
        // First disposes every displayable dialog, then sends the frame a closing event as a
        // user's close would, and then disposes the frame.
        onEdt {
            Window.getWindows().filter { it is JDialog && it.isDisplayable }.forEach(Window::dispose)
            frame.dispatchEvent(WindowEvent(frame, WindowEvent.WINDOW_CLOSING))
            frame.dispose()
        }
    }
}
