/*
 * Accepts a JSON route update only when its type is "route", ok is true and node, transportProfile
 * and assertion are all non-blank, and turns it into an active transport state; otherwise it
 * returns null.
 */
package drabenor.windows.data

import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import drabenor.windows.model.TransportPhase
import drabenor.windows.model.TransportState

/** Validates one transport route update and retains an active session assertion. */
fun acceptTransportRoute(
    update: JSONObject,
    assertion: AtomicReference<String>,
): TransportState? {
    val route = update.optString("node")
    val profile = update.optString("transportProfile")
    val route_assertion = update.optString("assertion")
    if (update.optString("type") != "route" || !update.optBoolean("ok") ||
        route.isBlank() || profile.isBlank() || route_assertion.isBlank()
    ) return null
    // The assertion is stored only after every check passed, so a rejected update never replaces
    // the one other holders of this reference read.
    assertion.set(route_assertion)
    return TransportState(
        TransportPhase.ACTIVE,
        "Защищённый канал активен",
        route,
        profile,
    )
}
