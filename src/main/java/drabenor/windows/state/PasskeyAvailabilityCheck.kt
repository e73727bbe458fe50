/*
 * Returns whether the controller's passkey broker reports itself available.
 */
package drabenor.windows.state

internal class PasskeyAvailabilityCheck(
    private val controller: DesktopController,
) {
    suspend fun run() = controller.passkeyBroker.isAvailable
}
