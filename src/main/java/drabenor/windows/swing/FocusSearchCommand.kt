/*
 * Adapts the panel's focusSearch call into a no-argument function value.
 */
package drabenor.windows.swing

private class FocusSearchCommand(
    private val panel: MessageSharePanel
) : () -> Unit {
    override fun invoke() {
        panel.focusSearch()
    }
}
