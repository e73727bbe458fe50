// Stand-in (not part of the product): conversations (direct, group, channel, favourites) and
// messages (sequence numbers, clientId idempotency, read state, edits, deletes, reactions, pins,
// polls) of the stand-in server, with live events to the other participants.
package standin

import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Patch
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpMethod.Companion.Put
import io.ktor.server.routing.Route
import org.json.JSONArray
import org.json.JSONObject

private const val C = "/api/v1/conversations/{conversationId}"

fun conversationRoutes(route: Route, server: StandInServer) = with(route) {
    val world = server.world
    val live = server.live

    /** message.new / message.updated style event, built per member from their own view. */
    fun broadcast(conversationId: String, type: String, extra: (JSONObject, String) -> Unit, except: String? = null) {
        val members = synchronized(world) { world.conversation(conversationId)?.let { world.memberIds(it) }.orEmpty() }
        live.publishEach(members.filter { it != except }) { memberId ->
            val event = JSONObject().put("type", type).put("conversationId", conversationId)
            extra(event, memberId)
            event
        }
    }

    fun conversationChanged(conversationId: String, reason: String) = broadcast(conversationId, "conversation.changed", { event, memberId ->
        event.put("reason", reason)
        world.conversation(conversationId)?.let { event.put("conversation", server.views.conversation(it, memberId)) }
    })

    api(server, Get, "/api/v1/conversations") {
        synchronized(world) {
            world.favoritesOf(userId)
            val list = world.conversationsOf(userId)
                .map { views.conversation(it, userId) }
                .sortedByDescending { it.optString("updatedAt") }
            JSONObject().put("items", JSONArray(list))
        }
    }

    api(server, Post, "/api/v1/conversations") {
        val kind = body.optString("kind", "group").ifBlank { "group" }
        if (kind !in setOf("group", "channel")) badRequest("Недопустимый тип", "invalid_kind")
        val title = body.optString("title").trim().ifBlank { badRequest("Укажите название", "invalid_title") }
        val memberIds = (body.optJSONArray("memberIds") ?: body.optJSONArray("userIds") ?: JSONArray()).stringList()
        val created = synchronized(world) { world.createConversation(kind, title, userId, memberIds, body) }
        val id = created.getString("id")
        live.publishEach(memberIds.filter { it != userId }) {
            JSONObject().put("type", "conversation.invited").put("conversationId", id).put("kind", kind).put("title", title)
        }
        conversationChanged(id, "created")
        synchronized(world) { views.conversation(created, userId) }
    }

    api(server, Get, "/api/v1/conversations/handle-available") {
        val handle = (query("handle") ?: "").removePrefix("@")
        synchronized(world) {
            val taken = world.conversations.objects().any { it.optString("publicHandle").equals(handle, true) } ||
                world.userByHandle(handle) != null
            JSONObject().put("available", handle.length >= 3 && !taken).put("handle", handle)
        }
    }

    api(server, Get, "/api/v1/conversations/system/{name}") {
        if (path("name") != "favorites") notFound()
        synchronized(world) { views.conversation(world.favoritesOf(userId), userId) }
    }

    api(server, Post, "/api/v1/conversations/direct") {
        val otherId = body.optString("userId").ifBlank {
            body.optString("handle").takeIf { it.isNotBlank() }?.let { synchronized(world) { world.userByHandle(it)?.getString("id") } }.orEmpty()
        }
        if (otherId == userId) return@api synchronized(world) { views.conversation(world.favoritesOf(userId), userId) }
        synchronized(world) {
            world.userById(otherId) ?: notFound("Пользователь не найден")
            val conversation = world.directBetween(userId, otherId)
                ?: world.createConversation("direct", "", userId, listOf(otherId))
            views.conversation(conversation, userId)
        }
    }

    api(server, Get, "/api/v1/conversations/by-handle/{handle}") {
        synchronized(world) {
            val handle = path("handle").removePrefix("@")
            val conversation = world.conversations.objects().firstOrNull { it.optString("publicHandle").equals(handle, true) }
                ?: notFound("Пространство не найдено")
            views.conversation(conversation, userId)
        }
    }

    api(server, Get, C) {
        synchronized(world) { views.conversation(world.requireMember(path("conversationId"), userId), userId) }
    }

    api(server, Post, "$C/join") {
        val id = path("conversationId")
        synchronized(world) {
            val conversation = world.conversation(id)?.takeIf { it.has("publicHandle") } ?: notFound("Пространство не найдено")
            if (conversation.obj("bans").has(userId)) forbidden("Вы заблокированы в этом пространстве")
            if (conversation.optString("joinPolicy") == "request" && world.memberOf(conversation, userId) == null) {
                throw ApiError(403, "Вступление после одобрения администратора", "join_request_required")
            }
            world.addMember(conversation, userId)
        }
        conversationChanged(id, "member_joined")
        synchronized(world) { views.conversation(world.requireMember(id, userId), userId) }
    }

    api(server, Get, "$C/members") {
        synchronized(world) {
            val conversation = world.requireMember(path("conversationId"), userId)
            JSONObject().put("items", JSONArray(world.memberIds(conversation).map { id ->
                val member = world.memberOf(conversation, id)!!
                views.userById(id, userId)
                    .put("role", member.optString("role", "member"))
                    .put("adminPermissions", JSONArray(world.permissions(conversation, id).sorted()))
                    .put("adminAnonymous", member.optBoolean("anonymous"))
            }))
        }
    }

    api(server, Post, "$C/members") {
        val id = path("conversationId")
        val added = (body.optJSONArray("userIds") ?: body.optJSONArray("memberIds") ?: JSONArray()).stringList()
        val title = synchronized(world) {
            val conversation = world.requireMember(id, userId)
            if (conversation.optString("kind") !in setOf("group", "channel")) badRequest("В личный диалог нельзя добавить участников")
            if (!world.canManage(conversation, userId)) forbidden()
            added.forEach { world.addMember(conversation, it) }
            conversation.optString("title")
        }
        live.publishEach(added) { JSONObject().put("type", "conversation.invited").put("conversationId", id).put("title", title) }
        conversationChanged(id, "members_added")
        synchronized(world) { views.conversation(world.requireMember(id, userId), userId) }
    }

    api(server, Put, "$C/members/{userId}/admin") {
        val id = path("conversationId")
        val target = path("userId")
        synchronized(world) {
            val conversation = world.requireMember(id, userId)
            val member = world.memberOf(conversation, target) ?: notFound("Участник не найден")
            val actorRole = world.memberOf(conversation, userId)!!.optString("role")
            val targetRole = member.optString("role", "member")
            val allowed = if (targetRole == "owner") actorRole == "owner" && target == userId
            else "manage_admins" in world.permissions(conversation, userId) && (actorRole == "owner" || targetRole != "admin" || target == userId)
            if (!allowed) forbidden()
            val role = if (targetRole == "owner") "owner" else body.text("role").takeIf { it in setOf("admin", "member") } ?: badRequest("Недопустимая роль")
            val requested = (body.optJSONArray("permissions") ?: JSONArray()).stringList().toSet() intersect World.ADMIN_RIGHTS
            member.put("role", role)
                .put("permissions", JSONArray((if (role == "member") requested intersect setOf("pin_messages") else requested).sorted()))
                .put("anonymous", role != "member" && body.optBoolean("anonymous"))
            world.changed()
        }
        conversationChanged(id, "admins")
        synchronized(world) { views.conversation(world.requireMember(id, userId), userId) }
    }

    api(server, Post, "$C/members/{userId}/transfer-ownership") {
        val id = path("conversationId")
        val target = path("userId")
        synchronized(world) {
            val conversation = world.requireMember(id, userId)
            if (world.memberOf(conversation, userId)!!.optString("role") != "owner") forbidden("Передать владение может только владелец")
            val member = world.memberOf(conversation, target)?.takeIf { target != userId } ?: notFound("Участник не найден")
            member.put("role", "owner").put("permissions", JSONArray())
            world.memberOf(conversation, userId)!!.put("role", "admin").put("permissions", JSONArray(World.ADMIN_RIGHTS.sorted()))
            conversation.put("ownerId", target)
            world.changed()
        }
        conversationChanged(id, "owner")
        synchronized(world) { views.conversation(world.requireMember(id, userId), userId) }
    }

    api(server, Delete, "$C/members/{userId}") {
        val id = path("conversationId")
        val target = path("userId")
        synchronized(world) {
            val conversation = world.requireMember(id, userId)
            if (target != userId && "manage_members" !in world.permissions(conversation, userId)) forbidden()
            if (world.memberOf(conversation, target)?.optString("role") == "owner") forbidden("Владельца нельзя удалить")
            conversation.obj("members").remove(target)
            if (target != userId) world.logAction(conversation, userId, "members", "Участник удалён: ${world.userById(target)?.optString("displayName").orEmpty()}")
            if (target != userId && (body.optBoolean("ban") || call.request.queryParameters["ban"] == "true")) conversation.obj("bans").put(target, now())
            world.changed()
        }
        conversationChanged(id, "member_removed")
        live.publish(target, JSONObject().put("type", "conversation.changed").put("conversationId", id).put("reason", "removed"))
        synchronized(world) { world.conversation(id)?.let { c -> world.memberOf(c, userId)?.let { views.conversation(c, userId) } } ?: JSONObject() }
    }

    for (method in listOf(Put, Patch, Post)) {
        api(server, method, "$C/state") {
            val id = path("conversationId")
            synchronized(world) {
                val conversation = world.requireMember(id, userId)
                val member = world.memberOf(conversation, userId)!!
                for (key in listOf("muted", "pinned", "archived", "favorite")) if (body.has(key)) member.put(key, body.optBoolean(key))
                if (body.has("unread")) {
                    member.put("markedUnread", body.optBoolean("unread"))
                    if (!body.optBoolean("unread")) member.put("lastReadSequence", conversation.optLong("lastSequence"))
                }
                world.changed()
                views.conversation(conversation, userId)
            }
        }
        api(server, method, "$C/title") {
            val id = path("conversationId")
            synchronized(world) {
                val conversation = world.requireMember(id, userId)
                if (!world.canManage(conversation, userId)) forbidden()
                val title = body.optString("title").trim().ifBlank { badRequest("Укажите название", "invalid_title") }
                world.logAction(conversation, userId, "settings", "Изменено название",
                    JSONObject().put("label", "Название").put("before", conversation.optString("title")).put("after", title))
                conversation.put("title", title)
                world.changed()
            }
            conversationChanged(id, "title")
            synchronized(world) { views.conversation(world.requireMember(id, userId), userId) }
        }
    }

    for (method in listOf(Patch, Put)) {
        api(server, method, "$C/profile") {
            val id = path("conversationId")
            synchronized(world) {
                val conversation = world.requireMember(id, userId)
                if (conversation.optString("kind") !in setOf("group", "channel")) badRequest("Профиль есть только у группы или канала")
                if (!world.canManage(conversation, userId)) forbidden()
                if (body.has("title")) conversation.put("title", body.text("title").trim().ifBlank { badRequest("Укажите название", "invalid_title") })
                if (body.has("description")) conversation.put("description", body.text("description").trim())
                if (body.has("commentsEnabled")) conversation.put("commentsEnabled", body.optBoolean("commentsEnabled"))
                body.text("accessMode").takeIf { it in setOf("public", "private") }?.let { conversation.put("accessMode", it) }
                body.text("joinPolicy").takeIf { it.isNotBlank() }?.let { conversation.put("joinPolicy", it) }
                if (body.has("linkedChatId")) {
                    val linked = body.text("linkedChatId")
                    if (linked.isEmpty()) conversation.remove("linkedChatId")
                    else {
                        val chat = world.requireMember(linked, userId)
                        if (chat.optString("kind") != "group" || !world.canManage(chat, userId)) badRequest("Привязать можно только свою группу")
                        conversation.put("linkedChatId", linked)
                    }
                }
                world.changed()
            }
            conversationChanged(id, "profile")
            synchronized(world) { views.conversation(world.requireMember(id, userId), userId) }
        }
    }

    /** The channel's linked chat; with comments on and none linked, the owner's discussion group is made for it. */
    fun discussionOf(channel: JSONObject): JSONObject = world.conversation(channel.text("linkedChatId"))
        ?: if (!channel.optBoolean("commentsEnabled")) notFound("У канала нет обсуждения")
        else world.createConversation("group", "${channel.optString("title")} · обсуждение", channel.optString("ownerId"), emptyList())
            .also { channel.put("linkedChatId", it.getString("id")); world.changed() }

    api(server, Get, "$C/discussion") {
        synchronized(world) {
            val channel = world.conversation(path("conversationId"))?.takeIf { world.memberOf(it, userId) != null || it.has("publicHandle") }
                ?: notFound("Канал не найден")
            views.conversation(discussionOf(channel), userId)
        }
    }

    api(server, Post, "$C/discussion/join") {
        val chatId = synchronized(world) {
            val channel = world.requireMember(path("conversationId"), userId)
            val chat = discussionOf(channel)
            world.addMember(chat, userId)
            chat.getString("id")
        }
        conversationChanged(chatId, "member_joined")
        synchronized(world) { views.conversation(world.requireMember(chatId, userId), userId) }
    }

    api(server, Delete, C) {
        val id = path("conversationId")
        val members = synchronized(world) {
            val conversation = world.requireMember(id, userId)
            if (conversation.optString("system") == "favorites") forbidden("Избранное нельзя удалить")
            if (conversation.optString("kind") == "direct" || world.canManage(conversation, userId)) {
                val members = world.memberIds(conversation)
                world.conversations.remove(id)
                world.messages.remove(id)
                world.changed()
                members
            } else {
                conversation.obj("members").remove(userId)
                world.changed()
                listOf(userId)
            }
        }
        members.forEach { live.publish(it, JSONObject().put("type", "conversation.changed").put("conversationId", id).put("reason", "deleted")) }
        JSONObject().put("ok", true)
    }

    api(server, Put, "$C/block") {
        val id = path("conversationId")
        synchronized(world) {
            val conversation = world.requireMember(id, userId)
            if (conversation.optString("kind") != "direct") badRequest("Заблокировать можно только личный диалог")
            world.memberOf(conversation, userId)!!.put("blocked", body.optBoolean("blocked"))
            world.changed()
        }
        conversationChanged(id, "blocked")
        synchronized(world) { views.conversation(world.requireMember(id, userId), userId) }
    }

    api(server, Put, "$C/auto-delete") {
        val id = path("conversationId")
        val period = body.text("period")
        if (period !in setOf("off", "24_hours", "1_month", "3_months", "6_months")) badRequest("Недопустимый срок", "invalid_period")
        synchronized(world) {
            val conversation = world.requireMember(id, userId)
            if (conversation.optString("kind") != "direct" && !world.canManage(conversation, userId)) forbidden()
            conversation.put("autoDeletePeriod", period)
            world.changed()
        }
        conversationChanged(id, "auto_delete")
        synchronized(world) { views.conversation(world.requireMember(id, userId), userId) }
    }

    api(server, Delete, "$C/history") {
        val id = path("conversationId")
        synchronized(world) {
            world.requireMember(id, userId)
            world.messageList(id).objects().forEach { it.put("deleted", true).put("deletedAt", now()).put("cursor", world.nextCursor()) }
            world.changed()
        }
        conversationChanged(id, "history_cleared")
        JSONObject().put("ok", true)
    }

    // ---- messages -------------------------------------------------------------------------

    for (path in listOf("$C/messages", "$C/history")) {
        api(server, Get, path) {
            val id = path("conversationId")
            val before = query("beforeSequence")?.toLongOrNull() ?: query("before")?.toLongOrNull()
            val after = query("afterSequence")?.toLongOrNull() ?: query("after")?.toLongOrNull()
            val limit = (query("limit")?.toIntOrNull() ?: query("pageSize")?.toIntOrNull() ?: 50).coerceIn(1, 200)
            val thread = query("threadPostId")
            synchronized(world) {
                world.requireMember(id, userId)
                val all = world.visibleMessages(id, thread, userId)
                val page = when {
                    after != null -> all.filter { it.optLong("sequence") > after }.take(limit)
                    else -> all.filter { before == null || it.optLong("sequence") < before }.takeLast(limit)
                }
                val hasMore = if (after != null) all.count { it.optLong("sequence") > after } > page.size
                else all.count { before == null || it.optLong("sequence") < before } > page.size
                JSONObject()
                    .put("messages", JSONArray(page.map { views.message(it, userId) }))
                    .put("hasMore", hasMore)
                    .put("changeCursor", world.messageList(id).objects().maxOfOrNull { it.optLong("cursor") } ?: 0)
            }
        }
    }

    api(server, Get, "$C/messages/changes") {
        val id = path("conversationId")
        val cursor = query("cursor")?.toLongOrNull() ?: 0
        synchronized(world) {
            world.requireMember(id, userId)
            val changed = world.messageList(id).objects().filter { it.optLong("cursor") > cursor }.sortedBy { it.optLong("cursor") }
            val page = changed.take(200)
            JSONObject()
                .put("changes", JSONArray(page.map {
                    val deleted = it.optBoolean("deleted")
                    JSONObject()
                        .put("cursor", it.optLong("cursor"))
                        .put("kind", if (deleted) "deleted" else if (it.has("editedAt")) "updated" else "created")
                        .put("messageId", it.getString("id"))
                        .also { change -> if (!deleted) change.put("message", views.message(it, userId)) }
                }))
                .put("nextCursor", page.lastOrNull()?.optLong("cursor") ?: cursor)
                .put("hasMore", changed.size > page.size)
                .put("resetRequired", false)
        }
    }

    api(server, Post, "$C/messages") {
        val id = path("conversationId")
        val clientId = body.optString("clientId").trim()
        var created = false
        val message = synchronized(world) {
            val conversation = world.requireMember(id, userId)
            if (!world.canPost(conversation, userId)) forbidden("Публиковать могут только администраторы")
            if (world.memberIds(conversation).any { world.memberOf(conversation, it)?.optBoolean("blocked") == true }) {
                throw ApiError(403, "Переписка заблокирована", "conversation_blocked")
            }
            if (clientId.isNotEmpty()) world.messageByClientId(id, userId, clientId)?.let { existing ->
                if (existing.optBoolean("deleted")) throw ApiError(410, "Сообщение уже принято и удалено", "message_already_accepted_deleted")
                return@synchronized existing
            }
            val text = body.optString("text").trim()
            val attachmentIds = (body.optJSONArray("attachmentIds") ?: JSONArray()).stringList()
            val poll = body.optJSONObject("poll")
            if (text.isEmpty() && attachmentIds.isEmpty() && poll == null && body.optJSONObject("sourceQuote") == null) badRequest("Пустое сообщение", "empty_message")
            if (text.length > 8192) badRequest("Сообщение слишком длинное", "message_too_long")
            attachmentIds.forEach { attachmentId ->
                val attachment = world.attachment(attachmentId)?.takeIf { world.canRead(it, userId) }
                    ?: notFound("Вложение не найдено")
                attachment.arr("conversationIds").put(id)
            }
            val fields = JSONObject()
                .put("text", text)
                .put("clientId", clientId.ifEmpty { newId() })
                .put("attachmentIds", JSONArray(attachmentIds))
                .put("spoilerAttachmentIds", body.optJSONArray("spoilerAttachmentIds") ?: JSONArray())
                .put("entities", body.optJSONArray("entities") ?: JSONArray())
                .put("mediaLayout", body.optString("mediaLayout", "grid").ifBlank { "grid" })
            body.text("threadPostId").takeIf { it.isNotBlank() }?.let { rootId ->
                // A reply lives beside its root, or in the linked chat of the channel that holds the post.
                val root = world.message(rootId)?.takeIf { !it.optBoolean("deleted") } ?: notFound("Сообщение не найдено")
                val rootConversation = root.getString("conversationId")
                if (rootConversation != id && world.conversation(rootConversation)?.text("linkedChatId") != id) notFound("Сообщение не найдено")
                if (root.text("threadPostId").isNotEmpty()) badRequest("Ответить можно только в обсуждении сообщения")
            }
            body.text("scheduledAt").takeIf { it.isNotBlank() }?.let { at ->
                val instant = runCatching { java.time.OffsetDateTime.parse(at).toInstant() }.getOrNull() ?: badRequest("Неверное время отправки", "invalid_schedule")
                if (instant.isAfter(java.time.Instant.now().plusSeconds(1))) fields.put("published", false).put("scheduledAt", instant.toString())
            }
            for (key in listOf("replyToId", "supplementToId", "threadPostId", "textBackgroundId")) {
                body.optString(key).takeIf { body.has(key) && !body.isNull(key) && it.isNotBlank() }?.let { fields.put(key, it) }
            }
            body.optJSONObject("sourceQuote")?.let { fields.put("sourceQuote", it) }
            poll?.let {
                val options = (it.optJSONArray("options") ?: JSONArray()).objects().map { option ->
                    JSONObject().put("id", newId()).put("text", option.optString("text")).put("voters", JSONArray())
                }
                if (options.size < 2) badRequest("В опросе нужно не меньше двух вариантов", "invalid_poll")
                fields.put("poll", JSONObject()
                    .put("question", it.optString("question"))
                    .put("publicVoters", it.optBoolean("publicVoters"))
                    .put("audienceScope", it.optString("audienceScope", "all"))
                    .put("options", JSONArray(options)))
            }
            created = true
            world.appendMessage(conversation, userId, fields)
        }
        if (created) {
            val messageId = message.getString("id")
            val root = message.text("threadPostId")
            // A scheduled message is seen by its sender's devices only, until it is published.
            if (!message.optBoolean("published", true)) broadcast(id, "message.new", { event, memberId ->
                if (memberId == userId) world.message(messageId)?.let { event.put("message", views.message(it, memberId)) }
            }) else if (root.isNotEmpty()) broadcast(id, "thread.message.new", { event, memberId ->
                event.put("rootMessageId", root).put("threadPostId", root)
                world.message(messageId)?.let { event.put("message", views.message(it, memberId)) }
            }).also {
                // The root's summary (reply count) changes with every reply.
                val rootMessage = synchronized(world) { world.message(root) } ?: return@also
                broadcast(rootMessage.getString("conversationId"), "thread.changed", { event, memberId ->
                    event.put("rootMessageId", root).put("thread", views.thread(rootMessage))
                })
            } else broadcast(id, "message.new", { event, memberId ->
                world.message(messageId)?.let { event.put("message", views.message(it, memberId)) }
                world.conversation(id)?.let { event.put("conversation", views.conversation(it, memberId)) }
            })
        }
        synchronized(world) { views.message(message, userId) }
    }

    api(server, Get, "$C/message-deliveries/{clientId}") {
        val id = path("conversationId")
        synchronized(world) {
            world.requireMember(id, userId)
            val message = world.messageByClientId(id, userId, path("clientId")) ?: notFound("Сообщение не доставлено")
            if (message.optBoolean("deleted")) throw ApiError(410, "Сообщение уже принято и удалено", "message_already_accepted_deleted")
            views.message(message, userId)
        }
    }

    for (method in listOf(Patch, Put)) {
        api(server, method, "$C/messages/{messageId}") {
            val id = path("conversationId")
            val messageId = path("messageId")
            synchronized(world) {
                world.requireMember(id, userId)
                val message = world.requireMessage(id, messageId)
                if (message.optString("senderId") != userId) forbidden("Можно изменять только свои сообщения")
                val text = body.optString("text").trim()
                if (text.isEmpty() && message.optJSONArray("attachmentIds")?.length() == 0) badRequest("Пустое сообщение", "empty_message")
                message.put("text", text).put("editedAt", now()).put("cursor", world.nextCursor())
                for (key in listOf("entities", "attachmentIds", "spoilerAttachmentIds")) body.optJSONArray(key)?.let { message.put(key, it) }
                body.text("mediaLayout").takeIf { it.isNotBlank() }?.let { message.put("mediaLayout", it) }
                world.changed()
            }
            messageUpdated(server, id, messageId)
            synchronized(world) { views.message(world.requireMessage(id, messageId), userId) }
        }
    }

    fun deleteMessages(conversationId: String, userId: String, ids: List<String>) {
        val deleted = synchronized(world) {
            val conversation = world.requireMember(conversationId, userId)
            ids.map { world.requireMessage(conversationId, it) }.onEach { message ->
                if (message.optString("senderId") != userId && !world.canManage(conversation, userId)) forbidden("Можно удалять только свои сообщения")
            }.onEach { it.put("deleted", true).put("deletedAt", now()).put("cursor", world.nextCursor()) }
                .also { world.changed() }
                .map { Triple(it.getString("id"), it.optLong("sequence"), it.text("threadPostId")) }
        }
        deleted.forEach { (messageId, sequence, root) ->
            broadcast(conversationId, if (root.isEmpty()) "message.deleted" else "thread.message.deleted", { event, _ ->
                event.put("messageId", messageId).put("sequence", sequence)
                if (root.isNotEmpty()) event.put("rootMessageId", root).put("threadPostId", root)
            })
        }
    }

    api(server, Delete, "$C/messages/{messageId}") {
        deleteMessages(path("conversationId"), userId, listOf(path("messageId")))
        JSONObject().put("ok", true)
    }

    api(server, Post, "$C/messages/bulk-delete") {
        val ids = (body.optJSONArray("messageIds") ?: body.optJSONArray("ids") ?: JSONArray()).stringList()
        deleteMessages(path("conversationId"), userId, ids)
        JSONObject().put("ok", true).put("deleted", JSONArray(ids))
    }

    for (method in listOf(Post, Put, Delete)) {
        api(server, method, "$C/messages/{messageId}/reaction") {
            val id = path("conversationId")
            val messageId = path("messageId")
            val emoji = body.optString("emoji").ifBlank { query("emoji").orEmpty() }.ifBlank { badRequest("Нет реакции", "invalid_reaction") }
            synchronized(world) {
                world.requireMember(id, userId)
                val message = world.requireMessage(id, messageId)
                val reactions = message.obj("reactions")
                val users = reactions.optJSONArray(emoji)?.stringList().orEmpty().toMutableList()
                val add = call.request.local.method != Delete
                // One reaction per user: a new one replaces the old.
                if (add) reactions.keySet().toList().forEach { key ->
                    reactions.put(key, JSONArray(reactions.getJSONArray(key).stringList().filter { it != userId }))
                }
                users.remove(userId)
                if (add) users.add(userId)
                reactions.put(emoji, JSONArray(users))
                reactions.keySet().toList().forEach { if (reactions.getJSONArray(it).length() == 0) reactions.remove(it) }
                message.put("cursor", world.nextCursor())
                world.changed()
            }
            messageUpdated(server, id, messageId)
            synchronized(world) { views.message(world.requireMessage(id, messageId), userId) }
        }
    }

    api(server, Get, "$C/messages/{messageId}/reaction-users") {
        val id = path("conversationId")
        synchronized(world) {
            world.requireMember(id, userId)
            val reactions = world.requireMessage(id, path("messageId")).optJSONObject("reactions") ?: JSONObject()
            val emoji = query("emoji")
            val items = reactions.keySet().filter { emoji == null || it == emoji }.flatMap { key ->
                reactions.getJSONArray(key).stringList().map { JSONObject().put("emoji", key).put("user", views.userById(it, userId)) }
            }
            JSONObject().put("items", JSONArray(items)).put("users", JSONArray(items.map { it.getJSONObject("user") }))
                .put("total", items.size).put("hasMore", false).put("nextOffset", items.size)
        }
    }

    for (method in listOf(Post, Put, Delete)) {
        api(server, method, "$C/messages/{messageId}/pin") {
            val id = path("conversationId")
            val messageId = path("messageId")
            synchronized(world) {
                val conversation = world.requireMember(id, userId)
                if (conversation.optString("kind") !in setOf("direct", "favorites") && "pin_messages" !in world.permissions(conversation, userId)) forbidden()
                world.requireMessage(id, messageId)
                    .put("pinned", call.request.local.method != Delete && body.optBoolean("pinned", true))
                    .put("cursor", world.nextCursor())
                world.changed()
            }
            messageUpdated(server, id, messageId)
            conversationChanged(id, "pinned")
            synchronized(world) { views.message(world.requireMessage(id, messageId), userId) }
        }
    }

    api(server, Get, "$C/messages/{messageId}/context") {
        val id = path("conversationId")
        synchronized(world) {
            world.requireMember(id, userId)
            val target = world.requireMessage(id, path("messageId"))
            val all = world.visibleMessages(id, target.text("threadPostId").ifEmpty { null }, userId)
            val index = all.indexOfFirst { it.getString("id") == target.getString("id") }
            val slice = all.subList((index - 25).coerceAtLeast(0), (index + 26).coerceAtMost(all.size))
            JSONObject().put("messages", JSONArray(slice.map { views.message(it, userId) }))
                .put("targetId", target.getString("id"))
        }
    }

    api(server, Get, "$C/messages/search") {
        val id = path("conversationId")
        val q = (query("q") ?: query("query") ?: "").lowercase()
        synchronized(world) {
            world.requireMember(id, userId)
            val hits = if (q.isBlank()) emptyList() else world.visibleMessages(id).filter { it.optString("text").lowercase().contains(q) }.asReversed()
            JSONObject().put("hits", JSONArray(hits.take(100).map { JSONObject().put("id", it.getString("id")).put("sequence", it.optLong("sequence")) }))
                .put("hasMore", hits.size > 100)
        }
    }

    api(server, Post, "$C/messages/{messageId}/poll/vote") {
        val id = path("conversationId")
        val messageId = path("messageId")
        synchronized(world) {
            world.requireMember(id, userId)
            val poll = world.requireMessage(id, messageId).optJSONObject("poll") ?: notFound("Опрос не найден")
            if (poll.optBoolean("closed")) throw ApiError(409, "Опрос завершён", "poll_closed")
            val optionId = body.optString("optionId")
            val options = poll.getJSONArray("options").objects()
            if (optionId.isNotBlank() && options.none { it.optString("id") == optionId }) notFound("Вариант не найден")
            options.forEach { option ->
                val voters = option.getJSONArray("voters").stringList().filter { it != userId }.toMutableList()
                if (option.optString("id") == optionId) voters.add(userId)
                option.put("voters", JSONArray(voters))
            }
            world.requireMessage(id, messageId).put("cursor", world.nextCursor())
            world.changed()
        }
        messageUpdated(server, id, messageId)
        synchronized(world) { views.message(world.requireMessage(id, messageId), userId) }
    }

    api(server, Post, "$C/messages/{messageId}/poll/close") {
        val id = path("conversationId")
        val messageId = path("messageId")
        synchronized(world) {
            world.requireMember(id, userId)
            val message = world.requireMessage(id, messageId)
            if (message.optString("senderId") != userId) forbidden()
            (message.optJSONObject("poll") ?: notFound("Опрос не найден")).put("closed", true).put("closedAt", now())
            message.put("cursor", world.nextCursor())
            world.changed()
        }
        messageUpdated(server, id, messageId)
        synchronized(world) { views.message(world.requireMessage(id, messageId), userId) }
    }

    api(server, Post, "$C/read") {
        val id = path("conversationId")
        val result = synchronized(world) {
            val conversation = world.requireMember(id, userId)
            val member = world.memberOf(conversation, userId)!!
            val requested = when {
                body.has("sequence") -> body.optLong("sequence")
                body.optString("messageId").isNotBlank() -> world.requireMessage(id, body.optString("messageId")).optLong("sequence")
                else -> conversation.optLong("lastSequence")
            }.coerceAtMost(conversation.optLong("lastSequence"))
            val sequence = maxOf(member.optLong("lastReadSequence"), requested)
            if (sequence > member.optLong("lastReadSequence")) member.put("readBefore", member.optLong("lastReadSequence")).put("readBeforeAt", System.currentTimeMillis())
            member.put("lastReadSequence", sequence).put("markedUnread", false)
            world.changed()
            val unread = world.visibleMessages(id).count { it.optLong("sequence") > sequence && it.optString("senderId") != userId }
            JSONObject().put("conversationId", id).put("sequence", sequence).put("unread", unread).put("addressedUnread", world.addressedUnread(conversation, user).size)
        }
        val sequence = result.getLong("sequence")
        broadcast(id, "message.read", { event, _ -> event.put("userId", userId).put("sequence", sequence).put("readAt", now()) }, except = userId)
        live.publish(userId, JSONObject(result.toString()).put("type", "conversation.read"))
        result
    }

    // A message's discussion: replies are messages of the same conversation with threadPostId = root.
    for (method in listOf(Get, Post)) {
        api(server, method, "$C/messages/{messageId}/thread") {
            val id = path("conversationId")
            synchronized(world) {
                val conversation = world.requireMember(id, userId)
                val root = world.requireMessage(id, path("messageId"))
                if (root.text("threadPostId").isNotEmpty()) badRequest("Обсуждение открывается у сообщения, а не у ответа")
                val member = world.memberOf(conversation, userId)!!
                val seen = member.obj("threadsSeen")
                val replies = world.visibleMessages(id, root.getString("id"))
                val seenSequence = seen.optLong(root.getString("id"))
                JSONObject()
                    .put("thread", views.fullThread(conversation, root, replies, world.canPost(conversation, userId), world.canManage(conversation, userId))
                        .put("unreadCount", replies.count { it.optLong("sequence") > seenSequence && it.optString("senderId") != userId })
                        .put("notificationMode", member.obj("threadModes").optString(root.getString("id"), "mentions")))
                    .put("rootMessage", views.message(root, userId))
            }
        }
    }

    api(server, Post, "$C/messages/{messageId}/thread/read") {
        val id = path("conversationId")
        synchronized(world) {
            val conversation = world.requireMember(id, userId)
            val root = world.requireMessage(id, path("messageId"))
            val last = world.visibleMessages(id, root.getString("id")).maxOfOrNull { it.optLong("sequence") } ?: 0
            world.memberOf(conversation, userId)!!.obj("threadsSeen").put(root.getString("id"), last)
            world.changed()
            JSONObject().put("ok", true).put("sequence", last)
        }
    }

    for (method in listOf(Put, Post, Patch)) {
        api(server, method, "$C/messages/{messageId}/thread/subscription") {
            val id = path("conversationId")
            val mode = body.text("mode").ifBlank { body.text("notificationMode") }.ifBlank { "mentions" }
            synchronized(world) {
                val conversation = world.requireMember(id, userId)
                val root = world.requireMessage(id, path("messageId"))
                world.memberOf(conversation, userId)!!.obj("threadModes").put(root.getString("id"), mode)
                world.changed()
                JSONObject().put("ok", true).put("notificationMode", mode)
            }
        }
    }

    // $C/addressed-unread: SquadRoutes.kt
}

/** Sends each member their own view of a changed message. */
fun messageUpdated(server: StandInServer, conversationId: String, messageId: String, only: Set<String>? = null) {
    val world = server.world
    // An unpublished scheduled message concerns its sender only.
    val sender = synchronized(world) { world.message(messageId)?.takeIf { !it.optBoolean("published", true) }?.optString("senderId") }
    val members = synchronized(world) { world.conversation(conversationId)?.let { world.memberIds(it) }.orEmpty() }
        .filter { (only == null || it in only) && (sender == null || it == sender) }
    server.live.publishEach(members) { memberId ->
        world.message(messageId)?.let {
            val root = it.text("threadPostId")
            JSONObject().put("type", if (root.isEmpty()) "message.updated" else "thread.message.updated")
                .put("conversationId", conversationId).put("message", server.views.message(it, memberId))
                .also { event -> if (root.isNotEmpty()) event.put("rootMessageId", root).put("threadPostId", root) }
        }
    }
}
