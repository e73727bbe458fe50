// Stand-in (not part of the product): the client moderation service (it signs nothing, so it gives
// no policy; it keeps each person's attestation and the events their app reports) and a plain ad
// source that serves the ads kept in ads.json of the state folder and records their impressions
// and clicks.
package standin

import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.server.routing.Route
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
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

    // ---- ads: ads.json of the state folder ({"ads":[creative, …]}), served in turn ------------

    val adsFile = File(server.state.root, "ads.json")
    fun ads() = runCatching { JSONObject(adsFile.readText()).optJSONArray("ads")?.objects() }.getOrNull().orEmpty()
    val served = AtomicInteger()

    api(server, Get, "/api/v1/ads/next") {
        val ads = ads()
        JSONObject().put("ad", if (ads.isEmpty()) JSONObject.NULL else ads[Math.floorMod(served.getAndIncrement(), ads.size)])
    }

    api(server, Post, "/api/v1/ads/{adId}/events") {
        val ad = ads().firstOrNull { it.text("id") == path("adId") } ?: notFound("Объявление не найдено")
        synchronized(world) {
            world.root("adEvents").put(newId(), JSONObject().put("adId", ad.text("id")).put("campaignId", body.text("campaignId"))
                .put("type", body.text("type")).put("conversationId", body.text("conversationId")).put("userId", userId).put("at", now()))
            world.changed()
        }
        JSONObject().put("ok", true)
    }
}
