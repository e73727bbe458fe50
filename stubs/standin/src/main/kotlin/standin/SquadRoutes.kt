// Stand-in (not part of the product): squads of the stand-in server. A squad is a blog made with
// squadMode (POST /api/v1/blogs, ArkRoutes); here it gets members, invitations, a team rating and
// the members' rating wallets, and its shared pals. Starting a pal needs the client's release
// proof, which only an installed signed image can give: such a request is refused here.
// Also the unread messages that are addressed to a member (an @mention of their handle, or a
// reply to or quote of their message), which the conversation's "@" button walks through.
package standin

import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.server.routing.Route
import org.json.JSONArray
import org.json.JSONObject

/** A read receipt that moved the read position this recently still shows what was unread before it. */
private const val OPENING_WINDOW_MILLIS = 60_000L

/** Whether [message] mentions [user] by handle (entity or text) or answers one of their messages. */
fun World.addressedTo(message: JSONObject, user: JSONObject): Boolean {
    val userId = user.getString("id")
    if (message.optString("senderId") == userId) return false
    if (message.text("replyToId").isNotEmpty() && message(message.text("replyToId"))?.optString("senderId") == userId) return true
    message.optJSONObject("sourceQuote")?.let { quote -> if (message(quote.optString("messageId"))?.optString("senderId") == userId) return true }
    val handle = user.optString("handle").lowercase()
    if (handle.isBlank()) return false
    val entities = message.optJSONArray("entities")?.objects().orEmpty()
    if (entities.any { it.optString("type") == "mention" && it.optString("value").trim().removePrefix("@").lowercase() == handle }) return true
    return Regex("(?<![\\w@])@([A-Za-z0-9_.]+)").findAll(message.optString("text")).any { it.groupValues[1].trimEnd('.').lowercase() == handle }
}

/** Unread messages of the conversation itself addressed to [user], oldest first. */
fun World.addressedUnread(conversation: JSONObject, user: JSONObject, since: Long? = null): List<JSONObject> {
    val member = memberOf(conversation, user.getString("id")) ?: return emptyList()
    val after = since ?: member.optLong("lastReadSequence")
    return visibleMessages(conversation.getString("id")).filter { it.optLong("sequence") > after && addressedTo(it, user) }
}

fun squadRoutes(route: Route, server: StandInServer) = with(route) {
    val world = server.world
    val views = server.views

    fun blogs() = world.root("blogs")
    fun invitations() = world.root("squadInvitations")
    fun pals() = world.root("squadPals")
    fun squad(id: String): JSONObject = blogs().optJSONObject(id)?.takeIf { it.optBoolean("isSquad") } ?: notFound("Сквад не найден")
    fun Request.mySquad(id: String): JSONObject = squad(id).takeIf { userId in world.squadMemberIds(it) } ?: notFound("Сквад не найден")

    fun squadView(squad: JSONObject, viewerId: String): JSONObject {
        val owner = views.userById(squad.getString("ownerId"), viewerId)
        val view = JSONObject()
            .put("owner", JSONObject().put("id", owner.optString("id")).put("handle", owner.optString("handle")).put("displayName", owner.optString("displayName")))
            .put("mine", squad.getString("ownerId") == viewerId)
            .put("member", viewerId in world.squadMemberIds(squad))
            .put("memberCount", world.squadMemberIds(squad).size)
            .put("scoreMilliPoints", squad.optLong("scoreMilliPoints"))
            .put("ratingPolicy", squad.optString("ratingPolicy", "team"))
            .put("categories", squad.optJSONArray("categories") ?: JSONArray())
        for (key in listOf("id", "handle", "title", "description", "kind", "isSquad", "composition", "accentHex",
            "inheritTheme", "reactionsEnabled", "phone", "websiteUrl", "links", "discussionConversationId", "createdAt", "updatedAt")) {
            squad.opt(key)?.let { view.put(key, it) }
        }
        for (key in listOf("avatar", "cover")) world.attachment(squad.text("${key}AttachmentId"))?.let { view.put(key, views.attachment(it)) }
        return view
    }

    fun page(items: List<JSONObject>, offset: Int, limit: Int) =
        JSONObject().put("items", JSONArray(items.drop(offset).take(limit))).put("hasMore", items.size > offset + limit).put("nextOffset", offset + limit)
    fun Request.offset() = query("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
    fun Request.limit() = query("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 100

    api(server, Get, "/api/v1/squads/mine") {
        synchronized(world) {
            val mine = world.squadsOf(userId).sortedBy { it.optString("createdAt") }
            page(mine.map { squadView(it, userId) }, offset(), limit())
        }
    }

    api(server, Get, "/api/v1/squads/invitations") {
        synchronized(world) {
            val open = invitations().objects().filter { it.optString("userId") == userId && it.optString("status") == "pending" }
                .mapNotNull { invite ->
                    val squad = blogs().optJSONObject(invite.optString("squadId")) ?: return@mapNotNull null
                    JSONObject().put("id", invite.getString("id")).put("squadId", squad.getString("id"))
                        .put("title", squad.optString("title")).put("description", squad.optString("description"))
                        .put("ratingPolicy", squad.optString("ratingPolicy", "team"))
                        .put("inviterName", world.userById(invite.optString("inviterId"))?.optString("displayName").orEmpty())
                        .put("createdAt", invite.optString("createdAt"))
                }
            page(open, offset(), limit())
        }
    }

    api(server, Post, "/api/v1/squads/invitations/{invitationId}/answer") {
        synchronized(world) {
            val invite = invitations().optJSONObject(path("invitationId"))?.takeIf { it.optString("userId") == userId }
                ?: notFound("Приглашение не найдено")
            if (invite.optString("status") != "pending") throw ApiError(409, "Приглашение уже рассмотрено", "invitation_answered")
            val squad = squad(invite.optString("squadId"))
            val accept = body.optBoolean("accept")
            invite.put("status", if (accept) "accepted" else "declined").put("answeredAt", now())
            if (accept && userId !in world.squadMemberIds(squad)) squad.arr("squadMemberIds").put(userId)
            world.changed()
            JSONObject().put("id", invite.getString("id")).put("squadId", squad.getString("id")).put("status", invite.getString("status"))
        }
    }

    api(server, Get, "/api/v1/squads/rating") {
        synchronized(world) { JSONObject().put("walletMilliPoints", user.optLong("squadWalletMilliPoints")) }
    }

    api(server, Get, "/api/v1/squads/{squadId}/members") {
        synchronized(world) {
            val squad = mySquad(path("squadId"))
            val members = world.squadMemberIds(squad).map { id ->
                JSONObject().put("user", views.userById(id, userId)).put("owner", id == squad.getString("ownerId"))
            }
            page(members, offset(), limit())
        }
    }

    api(server, Post, "/api/v1/squads/{squadId}/invitations") {
        synchronized(world) {
            val squad = mySquad(path("squadId"))
            val invitee = world.userById(body.text("userId")) ?: notFound("Пользователь не найден")
            val inviteeId = invitee.getString("id")
            if (inviteeId in world.squadMemberIds(squad)) throw ApiError(409, "Уже в скваде", "already_member")
            val existing = invitations().objects().firstOrNull {
                it.optString("squadId") == squad.getString("id") && it.optString("userId") == inviteeId && it.optString("status") == "pending"
            }
            val invite = existing ?: JSONObject().put("id", newId()).put("squadId", squad.getString("id")).put("userId", inviteeId)
                .put("inviterId", userId).put("status", "pending").put("createdAt", now())
                .also { invitations().put(it.getString("id"), it); world.changed() }
            JSONObject().put("id", invite.getString("id")).put("squadId", squad.getString("id")).put("status", invite.getString("status"))
        }
    }

    // Leaving: under the "portable" policy the member takes an equal share of the team rating to their wallet.
    api(server, Post, "/api/v1/squads/{squadId}/leave") {
        synchronized(world) {
            val squad = mySquad(path("squadId"))
            if (squad.getString("ownerId") == userId) throw ApiError(409, "Создатель не может выйти из сквада", "owner_cannot_leave")
            if (squad.optString("ratingPolicy") == "portable") {
                val share = squad.optLong("scoreMilliPoints") / world.squadMemberIds(squad).size
                squad.put("scoreMilliPoints", squad.optLong("scoreMilliPoints") - share)
                user.put("squadWalletMilliPoints", user.optLong("squadWalletMilliPoints") + share)
            }
            val rest = squad.arr("squadMemberIds").stringList().filter { it != userId }
            squad.put("squadMemberIds", JSONArray(rest))
            world.changed()
            JSONObject().put("squadId", squad.getString("id")).put("left", true)
        }
    }

    api(server, Post, "/api/v1/squads/{squadId}/rating/transfer") {
        synchronized(world) {
            val squad = mySquad(path("squadId"))
            val amount = user.optLong("squadWalletMilliPoints")
            squad.put("scoreMilliPoints", squad.optLong("scoreMilliPoints") + amount)
            user.put("squadWalletMilliPoints", 0L)
            world.changed()
            JSONObject().put("squadId", squad.getString("id")).put("transferredMilliPoints", amount).put("walletMilliPoints", 0L)
        }
    }

    fun palView(pal: JSONObject, viewerId: String): JSONObject = JSONObject()
        .put("session", JSONObject().put("id", pal.getString("id")).put("title", pal.optString("title"))
            .put("public", pal.optBoolean("public")).put("status", pal.optString("status")).put("revision", pal.optLong("revision"))
            .put("permissions", JSONObject().put("start", pal.optString("creatorId") == viewerId && pal.optString("status") == "prepared")))
        .put("material", JSONObject().put("id", pal.getString("id")).put("title", pal.optString("title"))
            .put("materialType", "live").put("status", "draft").put("authorId", pal.optString("creatorId")))

    api(server, Get, "/api/v1/squads/{squadId}/pals") {
        synchronized(world) {
            val squad = mySquad(path("squadId"))
            val items = pals().objects().filter { it.optString("squadId") == squad.getString("id") }.sortedByDescending { it.optString("createdAt") }
            JSONObject().put("items", JSONArray(items.map { palView(it, userId) }))
        }
    }

    api(server, Post, "/api/v1/squads/{squadId}/pals") {
        synchronized(world) {
            val squad = mySquad(path("squadId"))
            val title = body.text("title").trim().take(160).ifBlank { badRequest("Укажите название пала", "invalid_title") }
            val clientId = body.text("clientId")
            val pal = pals().objects().firstOrNull { clientId.isNotBlank() && it.optString("clientId") == clientId && it.optString("creatorId") == userId }
                ?: JSONObject().put("id", newId()).put("squadId", squad.getString("id")).put("creatorId", userId).put("clientId", clientId)
                    .put("title", title).put("public", body.optBoolean("public")).put("status", "prepared").put("revision", 1).put("createdAt", now())
                    .also { pals().put(it.getString("id"), it); world.changed() }
            palView(pal, userId)
        }
    }

    // The client sends this only with a release proof of an installed signed image; there is none here.
    api(server, Post, "/api/v1/squad-pals/{palId}/start") {
        synchronized(world) {
            val pal = pals().optJSONObject(path("palId")) ?: notFound("Пал не найден")
            mySquad(pal.optString("squadId"))
        }
        throw ApiError(403, "Требуется подтверждение подписанной сборки Windows", "windows_release_required")
    }

    // ---- messages addressed to me ----------------------------------------------------------

    api(server, Get, "/api/v1/conversations/{conversationId}/addressed-unread") {
        synchronized(world) {
            val conversation = world.requireMember(path("conversationId"), userId)
            val member = world.memberOf(conversation, userId)!!
            // Opening a conversation reads it at once; what was unread just before that still counts here.
            val since = member.optLong("readBefore").takeIf {
                System.currentTimeMillis() - member.optLong("readBeforeAt") < OPENING_WINDOW_MILLIS
            }
            val items = world.addressedUnread(conversation, user, since)
            val limit = limit()
            val page = JSONArray(items.take(limit).map { views.message(it, userId) })
            JSONObject().put("messages", page).put("items", page).put("total", items.size).put("hasMore", items.size > limit)
        }
    }
}
