package drabenor.windows.state

import drabenor.windows.data.DesktopNetworkRoute
import drabenor.windows.data.DesktopTransport

// Routes reported by a transport that has since been replaced are ignored.
internal fun DesktopController.applyNetworkRoute(
    startedTransport: DesktopTransport,
    route: DesktopNetworkRoute
) {
    // Identity, not equality, decides whether the transport is still the current one.
    if (transport !== startedTransport) return
    lastNetworkRoute = route
    api?.syncNetworkRouteNotice(webSocket)
}
