// Stand-in (not part of the product): forum topics of a group on the stand-in server. A group has
// topics switched off until its owner or an admin switches them on. A topic is a message of the
// group carrying a "topic" block (its replies are that message's thread), so deleting the message
// deletes the topic; the page is read by the app's parseConversationTopicPage.
package standin

import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpMethod.Companion.Put
import io.ktor.server.routing.Route
import org.json.JSONArray
import org.json.JSONObject

fun topicRoutes(route: Route, server: StandInServer) = with(route) {
    val world = server.world

    fun topic(message: JSONObject, conversation: JSONObject, userId: String): JSONObject {
        val block = message.getJSONObject("topic")
        val manage = world.canManage(conversation, userId) || message.optString("senderId") == userId
        val last = world.visibleMessages(conversation.getString("id"), message.getString("id"), userId).lastOrNull()
        return JSONObject()
            .put("id", message.getString("id"))
            .put("title", block.optString("title"))
            .put("icon", block.optString("icon"))
            .put("pinned", block.optBoolean("pinned"))
            .put("closed", block.optBoolean("closed"))
            .put("canManage", manage)
            .put("canDelete", manage)
            .put("replyCount", world.replyCount(message))
            .put("lastMessage", last?.let { server.views.message(it, userId) } ?: JSONObject.NULL)
            .put("updatedAt", last?.optString("createdAt") ?: message.optString("createdAt"))
    }

    /** The group's general topic (its messages outside any topic): title, closed and hidden, kept on the group. */
    fun general(conversation: JSONObject, userId: String): JSONObject {
        val block = conversation.optJSONObject("generalTopic") ?: JSONObject()
        return JSONObject().put("title", block.optString("title", "Общая")).put("closed", block.optBoolean("closed"))
            .put("hidden", block.optBoolean("hidden")).put("version", block.optLong("version"))
            .put("canManage", world.canManage(conversation, userId))
    }

    fun canCreate(conversation: JSONObject, userId: String): Boolean = conversation.optBoolean("topicsEnabled", false) &&
        (world.canManage(conversation, userId) || conversation.optBoolean("topicsMembersCanCreate", true))

    fun page(conversation: JSONObject, userId: String, query: String = ""): JSONObject {
        val manage = world.canManage(conversation, userId)
        val membersCanCreate = conversation.optBoolean("topicsMembersCanCreate", true)
        val topics = world.visibleMessages(conversation.getString("id"), null, userId)
            .filter { it.has("topic") && it.getJSONObject("topic").optString("title").contains(query, ignoreCase = true) }
            .sortedByDescending { it.getJSONObject("topic").optBoolean("pinned") }
        return JSONObject()
            .put("enabled", conversation.optBoolean("topicsEnabled", false))
            .put("membersCanCreate", membersCanCreate)
            .put("canCreate", canCreate(conversation, userId))
            .put("canConfigure", manage)
            .put("general", general(conversation, userId))
            .put("topics", JSONArray(topics.map { topic(it, conversation, userId) }))
            .put("nextCursor", JSONObject.NULL)
    }

    /** The other members hear of a new or changed topic; a new one is also a new message of the group. */
    fun topicsChanged(conversationId: String, created: String?) = server.live.publishEach(synchronized(world) { world.conversation(conversationId)?.let(world::memberIds).orEmpty() }) { memberId ->
        if (created == null) JSONObject().put("type", "topics.changed").put("conversationId", conversationId)
        else JSONObject().put("type", "message.new").put("conversationId", conversationId)
            .put("message", server.views.message(world.message(created)!!, memberId))
            .put("conversation", server.views.conversation(world.conversation(conversationId)!!, memberId))
    }

    api(server, Get, "/api/v1/conversations/{conversationId}/topics") {
        synchronized(world) { page(world.requireMember(path("conversationId"), userId), userId, query("q").orEmpty()) }
    }

    api(server, Post, "/api/v1/conversations/{conversationId}/topics") {
        val id = path("conversationId")
        val clientId = body.text("clientId").trim()
        var created = false
        val saved = synchronized(world) {
            val conversation = world.requireMember(id, userId)
            if (!canCreate(conversation, userId)) forbidden("Темы создавать нельзя")
            val title = body.text("title").trim().ifBlank { badRequest("Введите название темы", "invalid_title") }
            clientId.takeIf { it.isNotEmpty() }?.let { world.messageByClientId(id, userId, it) }?.takeIf { it.has("topic") && !it.optBoolean("deleted") }
                ?: world.appendMessage(conversation, userId, JSONObject()
                    .put("text", title)
                    .put("clientId", clientId.ifEmpty { newId() })
                    .put("topic", JSONObject().put("title", title).put("icon", body.text("icon"))))
                    .also { created = true }
        }
        if (created) topicsChanged(id, saved.getString("id"))
        synchronized(world) { topic(saved, world.requireMember(id, userId), userId) }
    }

    api(server, Put, "/api/v1/conversations/{conversationId}/topics/{topicId}") {
        val id = path("conversationId")
        val saved = synchronized(world) {
            val conversation = world.requireMember(id, userId)
            val message = world.requireMessage(id, path("topicId")).takeIf { it.has("topic") } ?: notFound("Тема не найдена")
            if (!world.canManage(conversation, userId) && message.optString("senderId") != userId) forbidden()
            val title = body.text("title").trim().ifBlank { badRequest("Введите название темы", "invalid_title") }
            message.getJSONObject("topic").put("title", title).put("icon", body.text("icon"))
                .put("closed", body.optBoolean("closed")).put("pinned", body.optBoolean("pinned"))
            message.put("cursor", world.nextCursor())
            world.changed()
            message
        }
        topicsChanged(id, null)
        synchronized(world) { topic(saved, world.requireMember(id, userId), userId) }
    }

    api(server, Put, "/api/v1/conversations/{conversationId}/topics/general") {
        val id = path("conversationId")
        val saved = synchronized(world) {
            val conversation = world.requireMember(id, userId)
            if (!world.canManage(conversation, userId)) forbidden()
            val title = body.text("title").trim().ifBlank { badRequest("Введите название темы", "invalid_title") }
            val version = (conversation.optJSONObject("generalTopic")?.optLong("version") ?: 0L) + 1
            conversation.put("generalTopic", JSONObject().put("title", title).put("closed", body.optBoolean("closed"))
                .put("hidden", body.optBoolean("hidden")).put("version", version))
            world.changed()
            general(conversation, userId)
        }
        topicsChanged(id, null)
        saved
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
