/*
 * Pairs a component with cleanup that runs when closed.
 */
package drabenor.windows.swing

import javax.swing.JComponent

class PaidTrendContentView(val component: JComponent, private val dispose: () -> Unit) : AutoCloseable {
    override fun close() = dispose()
}
