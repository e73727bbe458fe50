// Stand-in (not part of the product): running a group or channel on the stand-in server: member
// lists by section, bans, and join requests for spaces whose join policy asks for approval.
package standin

import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.server.routing.Route
import org.json.JSONArray
import org.json.JSONObject

private const val C = "/api/v1/conversations/{conversationId}"

fun communityRoutes(route: Route, server: StandInServer) = with(route) {
    val world = server.world

    fun memberView(conversation: JSONObject, id: String, viewerId: String): JSONObject {
        val member = world.memberOf(conversation, id)
        return server.views.userById(id, viewerId)
            .put("role", member?.optString("role", "member") ?: "member")
            .put("adminPermissions", JSONArray(world.permissions(conversation, id).sorted()))
            .put("adminAnonymous", member?.optBoolean("anonymous") ?: false)
    }

    /** A page of user ids as the app's parseManagedMemberPage reads it; the cursor is an offset. */
    fun Request.page(conversation: JSONObject, ids: List<String>): JSONObject {
        val q = (query("q") ?: "").trim().removePrefix("@").lowercase()
        val matching = ids.filter { id ->
            q.isEmpty() || world.userById(id)?.let { it.optString("handle").lowercase().contains(q) || it.optString("displayName").lowercase().contains(q) } == true
        }
        val offset = query("cursor")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = (query("limit")?.toIntOrNull() ?: 50).coerceIn(1, 100)
        val slice = matching.drop(offset).take(limit)
        return JSONObject()
            .put("members", JSONArray(slice.map { memberView(conversation, it, userId) }))
            .put("nextCursor", if (offset + slice.size < matching.size) (offset + slice.size).toString() else JSONObject.NULL)
            .put("totalCount", matching.size)
    }

    api(server, Get, "$C/administration/members") {
        synchronized(world) {
            val conversation = world.requireMember(path("conversationId"), userId)
            if (!world.canManage(conversation, userId)) forbidden()
            val ids = when (query("section") ?: "members") {
                "admins" -> world.memberIds(conversation).filter { world.memberOf(conversation, it)?.optString("role") in setOf("owner", "admin") }
                "blocked" -> conversation.obj("bans").keySet().toList()
                "requests" -> conversation.obj("joinRequests").keySet().toList()
                "restricted" -> emptyList()
                else -> world.memberIds(conversation)
            }
            page(conversation, ids)
        }
    }

    api(server, Get, "$C/participants") {
        synchronized(world) {
            val conversation = world.requireMember(path("conversationId"), userId)
            page(conversation, world.memberIds(conversation))
        }
    }

    api(server, Delete, "$C/bans/{userId}") {
        val id = path("conversationId")
        synchronized(world) {
            val conversation = world.requireMember(id, userId)
            if ("ban_members" !in world.permissions(conversation, userId)) forbidden()
            conversation.obj("bans").remove(path("userId"))
            world.changed()
        }
        JSONObject().put("ok", true)
    }

    for (method in listOf(Get, Post, Delete)) {
        api(server, method, "$C/join-request") {
            val id = path("conversationId")
            val pending = synchronized(world) {
                val conversation = world.conversation(id)?.takeIf { it.has("publicHandle") || world.memberOf(it, userId) != null }
                    ?: notFound("Пространство не найдено")
                val requests = conversation.obj("joinRequests")
                when (method) {
                    Post -> {
                        if (conversation.obj("bans").has(userId)) forbidden("Вы заблокированы в этом пространстве")
                        if (world.memberOf(conversation, userId) == null) requests.put(userId, now())
                    }
                    Delete -> requests.remove(userId)
                }
                world.changed()
                requests.has(userId)
            }
            if (method == Post && pending) {
                val admins = synchronized(world) {
                    world.conversation(id)?.let { c -> world.memberIds(c).filter { world.canManage(c, it) } }.orEmpty()
                }
                admins.forEach {
                    server.live.publish(it, JSONObject().put("type", "conversation.changed").put("conversationId", id).put("reason", "join_request"))
                }
            }
            JSONObject().put("pending", pending)
        }
    }

    api(server, Post, "$C/join-requests/{userId}") {
        val id = path("conversationId")
        val target = path("userId")
        val approve = body.optBoolean("approve")
        synchronized(world) {
            val conversation = world.requireMember(id, userId)
            if ("invite_members" !in world.permissions(conversation, userId)) forbidden()
            if (conversation.obj("joinRequests").remove(target) == null) notFound("Заявка не найдена")
            if (approve) world.addMember(conversation, target)
            world.changed()
        }
        if (approve) {
            val members = synchronized(world) { world.memberIds(world.conversation(id)!!) }
            server.live.publishEach(members) { memberId ->
                JSONObject().put("type", "conversation.changed").put("conversationId", id).put("reason", "member_joined")
                    .put("conversation", server.views.conversation(world.conversation(id)!!, memberId))
            }
        }
        JSONObject().put("ok", true).put("approved", approve)
    }
}
