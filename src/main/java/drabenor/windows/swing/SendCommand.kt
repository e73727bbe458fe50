package drabenor.windows.swing

/**
 * Lets panel.send be passed wherever a () -> Unit action is expected.
 */
private class SendCommand(
    private val panel: MessageSharePanel
) : () -> Unit {
    override fun invoke() {
        panel.send()
    }
}
