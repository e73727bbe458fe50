// Stand-in (not part of the product): forum topics of a group on the stand-in server. A group has
// topics switched off until its owner or an admin switches them on; the page then lists no topics
// (creating topics is not served), as the app's parseConversationTopicPage reads it.
package standin

import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Put
import io.ktor.server.routing.Route
import org.json.JSONArray
import org.json.JSONObject

fun topicRoutes(route: Route, server: StandInServer) = with(route) {
    val world = server.world

    fun page(conversation: JSONObject, userId: String): JSONObject {
        val manage = world.canManage(conversation, userId)
        val membersCanCreate = conversation.optBoolean("topicsMembersCanCreate", true)
        return JSONObject()
            .put("enabled", conversation.optBoolean("topicsEnabled", false))
            .put("membersCanCreate", membersCanCreate)
            .put("canCreate", false)
            .put("canConfigure", manage)
            .put("topics", JSONArray())
            .put("nextCursor", JSONObject.NULL)
    }

    api(server, Get, "/api/v1/conversations/{conversationId}/topics") {
        synchronized(world) { page(world.requireMember(path("conversationId"), userId), userId) }
    }

    api(server, Put, "/api/v1/conversations/{conversationId}/topics/settings") {
        synchronized(world) {
            val conversation = world.requireMember(path("conversationId"), userId)
            if (!world.canManage(conversation, userId)) forbidden()
            conversation.put("topicsEnabled", body.optBoolean("enabled"))
            conversation.put("topicsMembersCanCreate", body.optBoolean("membersCanCreate", true))
            page(conversation, userId)
        }
    }
}
