// Stand-in (not part of the product): the client moderation service. It signs nothing, so it gives
// no policy; it keeps each person's attestation and the events their app reports.
package standin

import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.server.routing.Route
import org.json.JSONObject

fun moderationAdRoutes(route: Route, server: StandInServer) = with(route) {
    val world = server.world

    // ---- client moderation: no signed policy, the attestation and the reported events ----------

    api(server, Get, "/api/v1/moderation/client/policy") { JSONObject() }

    api(server, Post, "/api/v1/moderation/client/attestation") {
        synchronized(world) {
            world.root("moderationClients").put(userId, JSONObject(body.toString()).put("receivedAt", now()))
            world.changed()
        }
        JSONObject().put("ok", true)
    }

    api(server, Post, "/api/v1/moderation/client/events") {
        val events = body.optJSONArray("events")?.objects().orEmpty()
        synchronized(world) {
            events.forEach { event ->
                world.root("moderationEvents").put(event.text("eventId").ifEmpty { newId() }, JSONObject(event.toString()).put("userId", userId).put("receivedAt", now()))
            }
            world.changed()
        }
        JSONObject().put("accepted", events.size)
    }
}
