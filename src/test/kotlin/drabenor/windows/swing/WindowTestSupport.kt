package drabenor.windows.swing

import java.awt.Component
import java.awt.Container
import javax.swing.SwingUtilities
import kotlin.test.assertTrue

/* What the window tests share: running on the event thread, finding components, waiting for the window. */

internal fun <T> onEdt(block: () -> T): T {
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
}

internal fun Container.descendants(): List<Component> =
    components.flatMap { child -> listOf(child) + ((child as? Container)?.descendants() ?: emptyList()) }

internal inline fun <reified T : Component> Container.find(accept: (T) -> Boolean = { true }): List<T> =
    descendants().filterIsInstance<T>().filter(accept)

internal fun awaitUi(what: String, timeoutMillis: Long = 30_000, check: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!onEdt(check)) {
        assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for $what")
        Thread.sleep(50)
    }
}
