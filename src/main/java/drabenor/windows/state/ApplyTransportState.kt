/*
 * Accepts a transport state only from the transport that is still current, publishes it, and
 * schedules reconnection when it is blocked.
 */
package drabenor.windows.state

import drabenor.windows.data.DesktopTransport
import drabenor.windows.model.TransportPhase
import drabenor.windows.model.TransportState

internal fun DesktopController.applyTransportState(startedTransport: DesktopTransport, state: TransportState) {
    // Identity check, so a state from a replaced transport is dropped.
    if (transport !== startedTransport) return
    transportState = state
    publish()
    if (state.phase == TransportPhase.BLOCKED) scheduleTransportReconnect()
}
