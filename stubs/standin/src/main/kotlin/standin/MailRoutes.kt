// Stand-in (not part of the product): mail between the stand-in's own mailboxes (@mail.example).
// Nothing leaves the machine: a letter to an address without a mailbox here is refused.
package standin

import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Patch
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.server.routing.Route
import org.json.JSONArray
import org.json.JSONObject

private const val MAIL_DOMAIN = "mail.example"
private val FOLDERS = setOf("inbox", "sent", "archive", "trash", "important")

fun mailRoutes(route: Route, server: StandInServer) = with(route) {
    val world = server.world
    fun deliveries() = world.root("mailDeliveries")
    fun mailboxOf(userId: String): String? = world.userById(userId)?.text("mailbox")?.ifEmpty { null }
    fun owner(address: String): JSONObject? =
        world.users.objects().firstOrNull { it.text("mailbox").isNotEmpty() && "${it.text("mailbox")}@$MAIL_DOMAIN".equals(address.trim(), true) }

    fun view(delivery: JSONObject, full: Boolean = true): JSONObject {
        val body = delivery.optString("body")
        return JSONObject()
            .put("id", delivery.getString("id"))
            .put("deliveryId", delivery.getString("id"))
            .put("direction", delivery.optString("direction"))
            .put("mine", delivery.optString("direction") == "outgoing")
            .put("senderAddress", delivery.optString("senderAddress"))
            .put("to", delivery.optJSONArray("to") ?: JSONArray())
            .put("subject", delivery.optString("subject"))
            .put("bodyPreview", body.take(160))
            .put("read", delivery.optBoolean("read"))
            .put("important", delivery.optBoolean("important"))
            .put("folder", delivery.optString("folder"))
            .put("createdAt", delivery.optString("createdAt"))
            .put("attachments", JSONArray(delivery.optJSONArray("attachmentIds")?.stringList().orEmpty().mapNotNull { id ->
                world.attachment(id)?.let { server.views.attachment(it) }
            }))
            .also { if (full) it.put("body", body) }
    }

    fun mailbox(userId: String): JSONObject? = mailboxOf(userId)?.let { local ->
        JSONObject()
            .put("localPart", local)
            .put("address", "$local@$MAIL_DOMAIN")
            .put("unreadCount", deliveries().objects().count { it.optString("ownerId") == userId && it.optString("folder") == "inbox" && !it.optBoolean("read") })
    }

    fun available(local: String): String? = when {
        !Regex("[a-z0-9][a-z0-9._-]{2,31}").matches(local) -> "Адрес: 3–32 латинские буквы, цифры, точки, дефисы"
        world.users.objects().any { it.text("mailbox") == local } -> "Этот адрес занят"
        else -> null
    }

    api(server, Get, "/api/v1/mailbox") {
        synchronized(world) {
            JSONObject()
                .put("domain", MAIL_DOMAIN)
                .put("suggestedLocalPart", user.optString("handle").lowercase().takeIf { available(it) == null } ?: "")
                .also { reply -> mailbox(userId)?.let { reply.put("mailbox", it) } }
        }
    }

    api(server, Get, "/api/v1/mailbox/available") {
        val local = query("localPart").orEmpty().trim().lowercase()
        synchronized(world) {
            val error = available(local)
            JSONObject().put("available", error == null).also { if (error != null) it.put("error", error) }
        }
    }

    api(server, Post, "/api/v1/mailbox") {
        val local = body.text("localPart").trim().lowercase()
        synchronized(world) {
            if (mailboxOf(userId) != null) throw ApiError(409, "Адрес почты уже создан", "mailbox_exists")
            available(local)?.let { throw ApiError(409, it, "mailbox_unavailable") }
            user.put("mailbox", local)
            world.changed()
            JSONObject().put("email", "$local@$MAIL_DOMAIN").put("mailbox", mailbox(userId))
        }
    }

    api(server, Get, "/api/v1/mail/messages") {
        val folder = query("folder") ?: "inbox"
        val limit = (query("limit")?.toIntOrNull() ?: 50).coerceIn(1, 200)
        synchronized(world) {
            val items = deliveries().objects()
                .filter { it.optString("ownerId") == userId && (if (folder == "important") it.optBoolean("important") else it.optString("folder") == folder) }
                .sortedByDescending { it.optString("createdAt") }
            JSONObject().put("items", JSONArray(items.take(limit).map { view(it, full = false) })).put("hasMore", items.size > limit)
        }
    }

    api(server, Post, "/api/v1/mail/messages") {
        val recipients = synchronized(world) {
            val from = mailboxOf(userId)?.let { "$it@$MAIL_DOMAIN" } ?: throw ApiError(409, "Сначала создайте адрес почты", "mailbox_required")
            val clientId = body.text("clientId")
            deliveries().objects().firstOrNull { it.optString("ownerId") == userId && clientId.isNotBlank() && it.optString("clientId") == clientId }
                ?.let { return@api JSONObject().put("message", view(it)) }
            val to = (body.optJSONArray("to") ?: JSONArray()).stringList().map(String::trim).distinct()
            if (to.isEmpty()) badRequest("Укажите получателя", "recipient_required")
            val owners = to.map { address -> owner(address) ?: badRequest("Адрес $address не найден", "recipient_unknown") }
            val attachmentIds = (body.optJSONArray("attachmentIds") ?: JSONArray()).stringList().onEach { id ->
                (world.attachment(id)?.takeIf { it.optString("ownerId") == userId } ?: notFound("Вложение не найдено")).put("public", true)
            }
            val letter = JSONObject()
                .put("senderAddress", from)
                .put("to", JSONArray(to))
                .put("subject", body.text("subject").trim())
                .put("body", body.text("body"))
                .put("attachmentIds", JSONArray(attachmentIds))
                .put("createdAt", now())
            fun deliver(ownerId: String, direction: String, folder: String) = JSONObject(letter.toString())
                .put("id", newId()).put("ownerId", ownerId).put("direction", direction).put("folder", folder)
                .put("read", direction == "outgoing").put("important", false)
                .also { deliveries().put(it.getString("id"), it) }
            val sent = deliver(userId, "outgoing", "sent").put("clientId", clientId)
            val received = owners.map { deliver(it.getString("id"), "incoming", "inbox") }
            world.changed()
            received.map { it.optString("ownerId") to it.getString("id") } + ("" to sent.getString("id"))
        }
        val (sentPair, incoming) = recipients.partition { it.first.isEmpty() }
        incoming.forEach { (ownerId, deliveryId) ->
            server.live.publish(ownerId, JSONObject().put("type", "mail.received").put("messageId", deliveryId)
                .put("senderAddress", synchronized(world) { deliveries().optJSONObject(deliveryId)?.optString("senderAddress") })
                .put("subject", synchronized(world) { deliveries().optJSONObject(deliveryId)?.optString("subject") }))
        }
        synchronized(world) { JSONObject().put("message", view(deliveries().getJSONObject(sentPair.single().second))) }
    }

    api(server, Get, "/api/v1/mail/messages/{deliveryId}") {
        synchronized(world) {
            val delivery = deliveries().optJSONObject(path("deliveryId"))?.takeIf { it.optString("ownerId") == userId } ?: notFound("Письмо не найдено")
            view(delivery).let { JSONObject(it.toString()).put("message", it) }
        }
    }

    api(server, Patch, "/api/v1/mail/messages/{deliveryId}") {
        synchronized(world) {
            val delivery = deliveries().optJSONObject(path("deliveryId"))?.takeIf { it.optString("ownerId") == userId } ?: notFound("Письмо не найдено")
            if (body.has("read")) delivery.put("read", body.optBoolean("read"))
            if (body.has("important")) delivery.put("important", body.optBoolean("important"))
            body.text("folder").takeIf { it.isNotBlank() }?.let { if (it !in FOLDERS - "important") badRequest("Неизвестная папка") else delivery.put("folder", it) }
            world.changed()
            JSONObject().put("message", view(delivery))
        }
    }
}
