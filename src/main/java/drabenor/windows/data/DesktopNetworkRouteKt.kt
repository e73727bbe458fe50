/*
 * Tracks the network route the server reports. The same AtomicReference feeds an HTTP header and a
 * WebSocket notice.
 */
@file:JvmName("DesktopNetworkRouteKt")

package drabenor.windows.data

import java.util.concurrent.atomic.AtomicReference

import okhttp3.Request
import okhttp3.WebSocket

import org.json.JSONObject

fun acceptNetworkRoute(message: JSONObject, state: AtomicReference<DesktopNetworkRoute>): DesktopNetworkRoute? {
    // Only successful startup or network_route messages are considered.
    if (message.optString("type") !in setOf("startup", "network_route") || !message.optBoolean("ok")) return null
    val route = DesktopNetworkRoute.fromWire(message.optString("networkRoute"))
    // getAndSet stores the route before comparing, so repeating the current route returns null and
    // only a change is returned.
    if (route == DesktopNetworkRoute.UNKNOWN || state.getAndSet(route) == route) return null
    return route
}

fun Request.Builder.networkRouteHeader(transport: TransportConnection): Request.Builder = apply {
    // UNKNOWN has no wire value, so the header is removed instead of being sent.
    transport.networkRoute.get().wireValue
        ?.let { header("X-DrabeNor-Network-Route", it) }
        ?: removeHeader("X-DrabeNor-Network-Route")
}

fun TransportConnection.syncNetworkRouteNotice(webSocket: WebSocket?): Boolean {
    val route = networkRoute.get()
    if (route == DesktopNetworkRoute.UNKNOWN || webSocket == null) return false
    return webSocket.send(
        JSONObject()
            .put("type", "network.route.changed")
            .put("external", route == DesktopNetworkRoute.EXTERNAL_VPN)
            .toString()
    )
}
