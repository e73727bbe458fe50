/*
 * Waits, then reopens the live update connection only if reconnecting is still needed.
 */
package drabenor.windows.state

import kotlinx.coroutines.delay

internal suspend fun DesktopController.runLiveReconnect(
    delayMillis: Long,
    expectedGeneration: Long
) {
    delay(delayMillis)
    // Cleared before the checks so that no reconnect appears pending afterwards.
    liveReconnectJob = null
    // Skips the reconnect if the generation changed, the connection is already up, there is no
    // session or client, or a transport reconnect is running.
    if (expectedGeneration == webSocketGeneration &&
        !liveConnected &&
        session != null &&
        api != null &&
        transportReconnectJob?.isActive != true
    ) {
        connectLiveUpdates()
    }
}
