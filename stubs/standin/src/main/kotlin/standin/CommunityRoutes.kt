// Stand-in (not part of the product): running a group or channel on the stand-in server: member
// lists by section, bans, join requests for spaces whose join policy asks for approval, and
// managed invite links (title, expiry, usage limit, approval, revoke, who joined by each), what
// members may send (slow mode included) and the log of administrators' actions.
package standin

import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpMethod.Companion.Put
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

    // ---- managed invite links -----------------------------------------------------------

    fun links(conversation: JSONObject) = conversation.obj("inviteLinks")

    fun linkStatus(link: JSONObject): String = when {
        link.optBoolean("revoked") -> "revoked"
        link.text("expiresAt").isNotEmpty() && runCatching { java.time.OffsetDateTime.parse(link.text("expiresAt")).toInstant().isBefore(java.time.Instant.now()) }.getOrDefault(false) -> "expired"
        link.has("usageLimit") && !link.isNull("usageLimit") && link.arr("entrants").length() >= link.optLong("usageLimit") -> "exhausted"
        else -> "active"
    }

    fun linkView(conversation: JSONObject, link: JSONObject): JSONObject {
        val status = linkStatus(link)
        return JSONObject()
            .put("id", link.getString("id"))
            .put("title", link.optString("title"))
            .put("expiresAt", link.text("expiresAt").ifEmpty { null } ?: JSONObject.NULL)
            .put("usageLimit", if (link.has("usageLimit") && !link.isNull("usageLimit")) link.optLong("usageLimit") else JSONObject.NULL)
            .put("uses", link.arr("entrants").length())
            .put("requestApproval", link.optBoolean("requestApproval"))
            .put("version", link.optLong("version", 1))
            .put("status", status)
            .put("url", if (status == "revoked") JSONObject.NULL else "https://messenger.example/join/${conversation.getString("id")}#${link.getString("token")}")
            .put("creatorId", link.optString("creatorId"))
    }

    fun Request.managed(): JSONObject {
        val conversation = world.requireMember(path("conversationId"), userId)
        if ("invite_members" !in world.permissions(conversation, userId)) forbidden()
        return conversation
    }

    fun Request.link(conversation: JSONObject): JSONObject {
        val link = links(conversation).optJSONObject(path("linkId")) ?: notFound("Ссылка не найдена")
        if (body.has("version") && body.optLong("version") != link.optLong("version", 1)) {
            throw ApiError(409, "Ссылку уже изменили, обновите список", "version_conflict")
        }
        return link
    }

    fun Request.applyLink(link: JSONObject) {
        if (body.has("title")) link.put("title", body.text("title").trim())
        if (body.has("expiresAt")) link.put("expiresAt", body.text("expiresAt"))
        if (body.has("usageLimit")) link.put("usageLimit", if (body.isNull("usageLimit")) JSONObject.NULL else body.optLong("usageLimit"))
        if (body.has("requestApproval")) link.put("requestApproval", body.optBoolean("requestApproval"))
        link.put("version", link.optLong("version", 0) + 1)
    }

    api(server, Get, "$C/invite-links") {
        synchronized(world) {
            val conversation = managed()
            val revoked = query("revoked") == "true"
            val creator = query("creator")
            val items = links(conversation).objects()
                .filter { (linkStatus(it) == "revoked") == revoked && (creator == null || it.optString("creatorId") == creator) }
                .sortedByDescending { it.optString("createdAt") }
            JSONObject().put("links", JSONArray(items.map { linkView(conversation, it) })).put("nextCursor", JSONObject.NULL)
                .put("historySupported", true).put("creatorsSupported", true)
        }
    }

    api(server, Post, "$C/invite-links") {
        synchronized(world) {
            val conversation = managed()
            val link = JSONObject().put("id", newId()).put("token", randomToken(32)).put("creatorId", userId).put("createdAt", now())
                .put("entrants", JSONArray())
            applyLink(link)
            links(conversation).put(link.getString("id"), link)
            world.changed()
            linkView(conversation, link)
        }
    }

    api(server, Put, "$C/invite-links/{linkId}") {
        synchronized(world) {
            val conversation = managed()
            val link = link(conversation)
            if (linkStatus(link) == "revoked") throw ApiError(410, "Ссылка отозвана", "invite_revoked")
            applyLink(link)
            world.changed()
            linkView(conversation, link)
        }
    }

    api(server, Post, "$C/invite-links/{linkId}/revoke") {
        synchronized(world) {
            val conversation = managed()
            val link = link(conversation).put("revoked", true)
            link.put("version", link.optLong("version", 1) + 1)
            world.changed()
            linkView(conversation, link)
        }
    }

    api(server, Delete, "$C/invite-links/{linkId}") {
        synchronized(world) {
            val conversation = managed()
            links(conversation).remove(link(conversation).getString("id"))
            world.changed()
        }
        JSONObject().put("ok", true)
    }

    api(server, Delete, "$C/invite-links") {
        val creator = query("creator")
        synchronized(world) {
            val conversation = managed()
            val gone = links(conversation).objects().filter { linkStatus(it) == "revoked" && (creator == null || it.optString("creatorId") == creator) }
            gone.forEach { links(conversation).remove(it.getString("id")) }
            world.changed()
            JSONObject().put("ok", true).put("deleted", gone.size)
        }
    }

    api(server, Get, "$C/invite-links/{linkId}/members") {
        synchronized(world) {
            val conversation = managed()
            val link = links(conversation).optJSONObject(path("linkId")) ?: notFound("Ссылка не найдена")
            JSONObject()
                .put("members", JSONArray(link.arr("entrants").objects().map {
                    JSONObject().put("user", server.views.userById(it.getString("userId"), userId)).put("joinedAt", it.getString("joinedAt"))
                }))
                .put("nextCursor", JSONObject.NULL)
                .put("historyComplete", true)
        }
    }

    api(server, Get, "$C/invite-link-creators") {
        synchronized(world) {
            val conversation = managed()
            val counts = links(conversation).objects().groupingBy { it.optString("creatorId") }.eachCount()
            JSONObject()
                .put("creators", JSONArray(counts.map { (creator, count) ->
                    JSONObject().put("user", server.views.userById(creator, userId)).put("linkCount", count)
                }))
                .put("nextCursor", JSONObject.NULL)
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

    // ---- what members of a group may send (slow mode included), and the administrators' action log ----

    fun Request.permissionsGroup(): JSONObject = world.requireMember(path("conversationId"), userId).also {
        if (it.optString("kind") != "group" || "ban_members" !in world.permissions(it, userId)) forbidden()
    }

    fun permissionsView(conversation: JSONObject): JSONObject {
        val stored = conversation.obj("memberPermissions")
        return JSONObject()
            .put("allowed", stored.optJSONArray("allowed") ?: JSONArray(listOf("text", "photos", "videos", "video_notes", "voice", "audio", "files", "polls")))
            .put("version", stored.optLong("version"))
            .put("exceptionCount", 0)
            .put("actions", stored.optJSONObject("actions") ?: JSONObject().put("invite_members", true).put("edit_profile", false).put("pin_messages", "own"))
            .put("slowModeSeconds", conversation.optInt("slowModeSeconds"))
    }

    api(server, Get, "$C/member-permissions") { synchronized(world) { permissionsView(permissionsGroup()) } }

    api(server, Put, "$C/member-permissions") {
        val id = path("conversationId")
        synchronized(world) {
            val conversation = permissionsGroup()
            val stored = conversation.obj("memberPermissions")
            if (body.optLong("version") != stored.optLong("version")) throw ApiError(409, "Разрешения уже изменены: загрузите их заново", "version_conflict")
            stored.put("allowed", body.optJSONArray("allowed") ?: JSONArray()).put("version", stored.optLong("version") + 1)
            body.optJSONObject("actions")?.let { stored.put("actions", it) }
            val slow = body.optInt("slowModeSeconds", conversation.optInt("slowModeSeconds")).coerceIn(0, 3_600)
            if (slow != conversation.optInt("slowModeSeconds")) world.logAction(conversation, userId, "permissions", "Медленный режим",
                JSONObject().put("label", "Медленный режим, с").put("before", conversation.optInt("slowModeSeconds").toString()).put("after", slow.toString()))
            world.logAction(conversation, userId, "permissions", "Изменены разрешения участников")
            conversation.put("slowModeSeconds", slow)
            world.changed()
        }
        val members = synchronized(world) { world.memberIds(world.conversation(id)!!) }
        server.live.publishEach(members) { memberId ->
            JSONObject().put("type", "conversation.changed").put("conversationId", id).put("reason", "permissions")
                .put("conversation", server.views.conversation(world.conversation(id)!!, memberId))
        }
        synchronized(world) { permissionsView(world.conversation(id)!!) }
    }

    api(server, Get, "$C/administration/actions") {
        synchronized(world) {
            val conversation = world.requireMember(path("conversationId"), userId)
            if (!world.canManage(conversation, userId)) forbidden()
            val category = query("category") ?: "all"
            val q = (query("q") ?: "").trim().lowercase()
            val events = conversation.arr("actions").objects().reversed().filter {
                (category == "all" || it.optString("category") == category) && (query("actor") ?: it.optString("actorId")) == it.optString("actorId") &&
                    it.optString("title").lowercase().contains(q)
            }
            val offset = query("cursor")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            val slice = events.drop(offset).take(50)
            JSONObject()
                .put("events", JSONArray(slice.map { JSONObject(it.toString()).put("actor", server.views.userById(it.optString("actorId"), userId)) }))
                .put("nextCursor", if (offset + slice.size < events.size) (offset + slice.size).toString() else JSONObject.NULL)
        }
    }
}
