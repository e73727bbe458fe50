// Stand-in (not part of the product): further paths of the stand-in server: profile pages
// (common spaces, empty subscriptions), message viewers, poll voters, moving messages, invitations,
// contact matching and history search.
package standin

import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.server.routing.Route
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

private const val M = "/api/v1/conversations/{conversationId}/messages/{messageId}"

fun moreRoutes(route: Route, server: StandInServer) = with(route) {
    val world = server.world

    api(server, Get, "/api/v1/users/{userId}/common-spaces") {
        val other = path("userId")
        synchronized(world) {
            val shared = world.conversationsOf(userId).filter { it.text("system") != STORY_COMMENTS && world.memberOf(it, other) != null }
            JSONObject()
                .put("chats", JSONArray(shared.filter { it.optString("kind") == "group" }.map { views.conversation(it, userId) }))
                .put("channels", JSONArray(shared.filter { it.optString("kind") == "channel" }.map { views.conversation(it, userId) }))
                .put("bloggers", JSONArray())
        }
    }
    // Publications are the person's public media (MediaRoutes.kt). This stand-in keeps no subscriptions: an empty page.
    api(server, Get, "/api/v1/users/{userId}/subscriptions") {
        JSONObject().put("visible", false).put("items", JSONArray()).put("hasMore", false).put("nextOffset", 0)
    }

    api(server, Get, "$M/viewers") {
        val id = path("conversationId")
        val offset = query("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        synchronized(world) {
            val conversation = world.requireMember(id, userId)
            val message = world.requireMessage(id, path("messageId"))
            val sequence = message.optLong("sequence")
            val readers = world.memberIds(conversation).filter {
                it != message.optString("senderId") && (world.memberOf(conversation, it)?.optLong("lastReadSequence") ?: 0) >= sequence
            }
            page(readers.map { views.userById(it, userId) }, offset)
        }
    }

    api(server, Get, "$M/poll/voters") {
        val id = path("conversationId")
        val optionId = query("optionId").orEmpty()
        val offset = query("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        synchronized(world) {
            world.requireMember(id, userId)
            val poll = world.requireMessage(id, path("messageId")).optJSONObject("poll") ?: notFound("Опрос не найден")
            if (!poll.optBoolean("publicVoters")) forbidden("Голосование анонимное")
            val option = poll.getJSONArray("options").objects().firstOrNull { it.optString("id") == optionId } ?: notFound("Вариант не найден")
            page(option.getJSONArray("voters").stringList().map { views.userById(it, userId) }, offset).put("optionId", optionId)
        }
    }

    api(server, Post, "$M/move") {
        val id = path("conversationId")
        val messageId = path("messageId")
        val targetId = body.optString("targetConversationId")
        val moved = synchronized(world) {
            val source = world.requireMember(id, userId)
            val target = world.requireMember(targetId, userId)
            val message = world.requireMessage(id, messageId)
            if (message.optString("senderId") != userId && !world.canManage(source, userId)) forbidden()
            if (!world.canPost(target, userId)) forbidden()
            val copy = JSONObject()
            for (key in listOf("text", "attachmentIds", "spoilerAttachmentIds", "entities", "mediaLayout", "poll")) {
                message.opt(key)?.let { copy.put(key, it) }
            }
            copy.put("clientId", newId())
            message.optJSONArray("attachmentIds")?.stringList()?.forEach { world.attachment(it)?.arr("conversationIds")?.put(targetId) }
            message.put("deleted", true).put("deletedAt", now()).put("cursor", world.nextCursor())
            world.appendMessage(target, message.optString("senderId"), copy).also { world.changed() }
                .let { it.getString("id") to message.optLong("sequence") }
        }
        server.live.publishEach(synchronized(world) { world.memberIds(world.conversation(id)!!) }) {
            JSONObject().put("type", "message.deleted").put("conversationId", id).put("messageId", messageId).put("sequence", moved.second)
        }
        server.live.publishEach(synchronized(world) { world.memberIds(world.conversation(targetId)!!) }) { memberId ->
            JSONObject().put("type", "message.new").put("conversationId", targetId)
                .put("message", views.message(world.message(moved.first)!!, memberId))
                .put("conversation", views.conversation(world.conversation(targetId)!!, memberId))
        }
        synchronized(world) { views.message(world.message(moved.first)!!, userId) }
    }

    for (method in listOf(Get, Post)) {
        api(server, method, "/api/v1/conversations/{conversationId}/invitation") {
            val id = path("conversationId")
            synchronized(world) {
                val conversation = world.requireMember(id, userId)
                if (conversation.optString("kind") !in setOf("group", "channel")) badRequest("Пригласить можно только в группу или канал")
                if (!world.canManage(conversation, userId)) forbidden()
                if (method == Post || !conversation.has("inviteToken")) {
                    conversation.put("inviteToken", randomToken(32)).put("inviteVersion", newId())
                    world.changed()
                }
                JSONObject()
                    .put("url", "https://messenger.example/join/$id#${conversation.getString("inviteToken")}")
                    .put("version", conversation.getString("inviteVersion"))
            }
        }
    }

    /** The managed invite link the token belongs to, or null for the conversation's own invitation code. */
    fun managedLink(conversation: JSONObject, token: String): JSONObject? =
        conversation.optJSONObject("inviteLinks")?.objects()?.firstOrNull { MessageDigest.isEqual(it.optString("token").toByteArray(), token.toByteArray()) }

    fun linkUsable(link: JSONObject): Boolean = !link.optBoolean("revoked") &&
        (link.text("expiresAt").isEmpty() || runCatching { java.time.OffsetDateTime.parse(link.text("expiresAt")).toInstant().isAfter(java.time.Instant.now()) }.getOrDefault(true)) &&
        (!link.has("usageLimit") || link.isNull("usageLimit") || link.arr("entrants").length() < link.optLong("usageLimit"))

    fun invited(body: JSONObject): JSONObject {
        val token = body.optString("token")
        val conversation = world.conversation(body.optString("conversationId"))
            ?.takeIf { c ->
                (c.has("inviteToken") && MessageDigest.isEqual(c.getString("inviteToken").toByteArray(), token.toByteArray())) ||
                    managedLink(c, token)?.let(::linkUsable) == true
            }
            ?: throw ApiError(410, "Приглашение больше не действует", "invitation_invalid")
        return conversation
    }

    api(server, Post, "/api/v1/conversation-invitations/preview") {
        synchronized(world) {
            val conversation = invited(body)
            JSONObject()
                .put("title", conversation.optString("title"))
                .put("kind", conversation.optString("kind"))
                .put("memberCount", world.memberIds(conversation).size)
                .put("requestApproval", managedLink(conversation, body.optString("token"))?.optBoolean("requestApproval") == true)
                .put("pending", conversation.optJSONObject("joinRequests")?.has(userId) == true)
                .put("member", world.memberOf(conversation, userId) != null)
        }
    }

    api(server, Post, "/api/v1/conversation-invitations/join") {
        val id = synchronized(world) {
            val conversation = invited(body)
            if (conversation.obj("bans").has(userId)) forbidden("Вы заблокированы в этом пространстве")
            val link = managedLink(conversation, body.optString("token"))
            if (link?.optBoolean("requestApproval") == true && world.memberOf(conversation, userId) == null) {
                conversation.obj("joinRequests").put(userId, now())
                world.changed()
                return@api JSONObject().put("status", "pending").put("pending", true)
            }
            if (world.memberOf(conversation, userId) == null) {
                world.addMember(conversation, userId)
                link?.arr("entrants")?.put(JSONObject().put("userId", userId).put("joinedAt", now()))
            }
            conversation.getString("id")
        }
        server.live.publishEach(synchronized(world) { world.memberIds(world.conversation(id)!!) }) { memberId ->
            JSONObject().put("type", "conversation.changed").put("conversationId", id).put("reason", "member_joined")
                .put("conversation", views.conversation(world.conversation(id)!!, memberId))
        }
        synchronized(world) { views.conversation(world.conversation(id)!!, userId).let { JSONObject(it.toString()).put("conversation", it).put("status", "joined") } }
    }

    api(server, Post, "/api/v1/contacts/match") {
        val hashes = (body.optJSONArray("hashes") ?: JSONArray()).stringList().take(5000).toSet()
        synchronized(world) {
            val matches = world.users.objects().mapNotNull { user ->
                val phone = user.optString("phone").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val hash = MessageDigest.getInstance("SHA-256").digest(phone.toByteArray()).joinToString("") { "%02x".format(it) }
                if (hash !in hashes || user.getString("id") == userId) null
                else JSONObject().put("phoneHash", hash).put("user", views.user(user, userId)).put("verified", true)
            }
            JSONObject().put("matches", JSONArray(matches))
        }
    }

    api(server, Get, "/api/v1/search/history") {
        val q = (query("q") ?: "").trim().lowercase()
        val limit = (query("limit")?.toIntOrNull() ?: 40).coerceIn(1, 100)
        synchronized(world) {
            val hits = if (q.isEmpty()) emptyList() else world.conversationsOf(userId).flatMap { conversation ->
                world.visibleMessages(conversation.getString("id"))
                    .filter { it.optString("text").lowercase().contains(q) }
                    .map { conversation to it }
            }.sortedByDescending { it.second.optString("createdAt") }
            JSONObject()
                .put("hits", JSONArray(hits.take(limit).map { (conversation, message) ->
                    JSONObject()
                        .put("conversationId", conversation.getString("id"))
                        .put("conversationKind", conversation.optString("kind"))
                        .put("conversationTitle", views.title(conversation, userId))
                        .put("messageId", message.getString("id"))
                        .put("sequence", message.optLong("sequence"))
                        .put("snippet", message.optString("text").take(160))
                        .put("createdAt", message.optString("createdAt"))
                }))
                .put("hasMore", hits.size > limit)
        }
    }
}

private fun page(users: List<JSONObject>, offset: Int, size: Int = 50): JSONObject {
    val slice = users.drop(offset).take(size)
    return JSONObject()
        .put("users", JSONArray(slice))
        .put("total", users.size)
        .put("nextOffset", offset + slice.size)
        .put("hasMore", offset + slice.size < users.size)
}
