// Stand-in (not part of the product): joins the stand-in server's paths; the tabs this stand-in
// does not serve yet answer empty lists, any other /api/ path the contract's 404.
package standin

import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import org.json.JSONArray
import org.json.JSONObject

fun apiRoutes(route: Route, server: StandInServer) = with(route) {
    accountRoutes(this, server)
    conversationRoutes(this, server)
    attachmentRoutes(this, server)
    moreRoutes(this, server)
    deviceApprovalRoutes(this, server)
    storyRoutes(this, server)
    mailRoutes(this, server)
    communityRoutes(this, server)
    topicRoutes(this, server)
    mediaRoutes(this, server)
    accountExtraRoutes(this, server)
    palCityTariffRoutes(this, server)
    storeRoutes(this, server)
    arkRoutes(this, server)
    squadRoutes(this, server)
    botRoutes(this, server)
    moderationAdRoutes(this, server)
    val world = server.world

    api(server, Get, "/api/v1/search/global") {
        val q = (query("q") ?: query("query") ?: "").trim().removePrefix("@").lowercase()
        synchronized(world) {
            val users = searchUsers(world, q, userId).map { views.user(it, userId) }
            val conversations = if (q.isEmpty()) emptyList() else world.conversations.objects().filter {
                it.optString("kind") in setOf("group", "channel") && it.text("system") != STORY_COMMENTS &&
                    (world.memberOf(it, userId) != null || it.has("publicHandle")) &&
                    (it.optString("title").lowercase().contains(q) || it.optString("publicHandle").lowercase().contains(q))
            }.map { views.conversation(it, userId) }
            JSONObject().put("users", JSONArray(users)).put("conversations", JSONArray(conversations))
        }
    }

    // Tabs without content on this stand-in: empty pages in the shapes the app's parsers read.
    val empty = mapOf(
        "/api/v1/trends" to JSONObject().put("items", JSONArray()).put("hasMore", false).put("nextOffset", 0)
            .put("revision", "0".repeat(64)),
        "/api/v1/live/config" to JSONObject().put("enabled", false),
        "/api/v1/me/custom-emojis" to JSONObject().put("items", JSONArray()).put("emojis", JSONArray()),
    )
    empty.forEach { (path, body) -> api(server, Get, path, authenticated = path.startsWith("/api/v1/public/").not()) { JSONObject(body.toString()) } }

    route("/api/{...}") {
        handle {
            server.dispatch(call, authenticated = false, multipart = true) {
                throw ApiError(404, "Метод не поддерживается стендом", "not_found")
            }
        }
    }
}
