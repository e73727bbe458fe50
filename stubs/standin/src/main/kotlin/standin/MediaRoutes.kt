// Stand-in (not part of the product): the personal media library of the stand-in server (photos,
// videos, music, apps made from uploaded attachments), with filters, favourites and public items
// shown on the owner's profile (its media and its publications). Playlists are in ArkRoutes.kt.
package standin

import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Patch
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpMethod.Companion.Put
import io.ktor.server.routing.Route
import org.json.JSONArray
import org.json.JSONObject

private fun kindOf(mime: String): String = when {
    mime.startsWith("image/") -> "photo"
    mime.startsWith("video/") -> "video"
    mime.startsWith("audio/") -> "audio"
    else -> "application"
}

fun mediaRoutes(route: Route, server: StandInServer) = with(route) {
    val world = server.world
    fun library() = world.root("media")

    fun view(item: JSONObject): JSONObject = JSONObject()
        .put("id", item.getString("id"))
        .put("kind", item.optString("kind"))
        .put("title", item.optString("title"))
        .put("artist", item.optString("artist"))
        .put("durationSeconds", 0)
        .put("favorite", item.optBoolean("favorite"))
        .put("attachment", world.attachment(item.getString("attachmentId"))?.let { server.views.attachment(it, item.optBoolean("spoiler")) } ?: JSONObject.NULL)
        .put("ownerId", item.getString("ownerId"))
        .put("visibility", item.optString("visibility", "private"))
        .put("spoiler", item.optBoolean("spoiler"))
        .put("rightsConfirmed", item.optBoolean("rightsConfirmed"))
        .put("commentCount", 0)
        .put("createdAt", item.optString("createdAt"))
        .put("updatedAt", item.optString("updatedAt"))
        .put("textOverlays", item.optJSONArray("textOverlays") ?: JSONArray())

    fun Request.page(items: List<JSONObject>): JSONObject {
        val offset = query("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = (query("limit")?.toIntOrNull() ?: 48).coerceIn(1, 48)
        val slice = items.drop(offset).take(limit)
        return JSONObject().put("items", JSONArray(slice.map(::view))).put("hasMore", offset + slice.size < items.size)
            .put("nextOffset", offset + slice.size)
    }

    fun Request.own(): JSONObject =
        library().optJSONObject(path("mediaId"))?.takeIf { it.optString("ownerId") == userId } ?: notFound("Медиа не найдено")

    fun reply(item: JSONObject) = view(item).let { JSONObject(it.toString()).put("item", it) }

    api(server, Get, "/api/v1/me/media") {
        val kind = query("kind")?.lowercase()
        val q = query("query").orEmpty().trim().lowercase()
        val favorite = query("favorite")?.toBooleanStrictOrNull()
        synchronized(world) {
            var items = library().objects().filter { it.optString("ownerId") == userId }
                .filter { kind == null || kind == "all" || it.optString("kind") == kind }
                .filter { q.isEmpty() || it.optString("title").lowercase().contains(q) || it.optString("artist").lowercase().contains(q) }
                .filter { favorite == null || it.optBoolean("favorite") == favorite }
            items = when (query("sort")) {
                "oldest" -> items.sortedBy { it.optString("createdAt") }
                "title" -> items.sortedBy { it.optString("title").lowercase() }
                else -> items.sortedByDescending { it.optString("createdAt") }
            }
            page(items)
        }
    }

    api(server, Post, "/api/v1/me/media") {
        synchronized(world) {
            val attachment = world.attachment(body.text("attachmentId"))?.takeIf { it.optString("ownerId") == userId }
                ?: notFound("Вложение не найдено")
            val id = newId()
            val item = JSONObject()
                .put("id", id)
                .put("ownerId", userId)
                .put("attachmentId", attachment.getString("id"))
                .put("kind", kindOf(attachment.optString("mimeType")))
                .put("title", body.text("title").trim().ifBlank { attachment.optString("name") })
                .put("visibility", "private")
                .put("createdAt", now())
                .put("updatedAt", now())
            library().put(id, item)
            world.changed()
            reply(item)
        }
    }

    api(server, Patch, "/api/v1/me/media/{mediaId}") {
        synchronized(world) {
            val item = own()
            for (key in listOf("title", "artist")) if (body.has(key)) item.put(key, body.text(key).trim())
            body.text("visibility").takeIf { it in setOf("private", "profile") }?.let { item.put("visibility", it) }
            for (key in listOf("rightsConfirmed", "spoiler", "favorite")) if (body.has(key)) item.put(key, body.optBoolean(key))
            body.optJSONArray("textOverlays")?.let { item.put("textOverlays", it) }
            if (item.optString("visibility") == "profile") world.attachment(item.getString("attachmentId"))?.put("public", true)
            item.put("updatedAt", now())
            world.changed()
            reply(item)
        }
    }

    api(server, Put, "/api/v1/me/media/{mediaId}/text-overlays") {
        synchronized(world) {
            val item = own().put("textOverlays", body.optJSONArray("textOverlays") ?: JSONArray()).put("updatedAt", now())
            world.changed()
            reply(item)
        }
    }

    api(server, Delete, "/api/v1/me/media/{mediaId}") {
        synchronized(world) { library().remove(own().getString("id")); world.changed() }
        JSONObject().put("ok", true)
    }

    api(server, Get, "/api/v1/users/{userId}/media") {
        val owner = path("userId")
        synchronized(world) {
            page(library().objects().filter { it.optString("ownerId") == owner && (owner == userId || it.optString("visibility") == "profile") }
                .sortedByDescending { it.optString("createdAt") })
        }
    }

    // A person's profile publications: their public media items, of one kind or all.
    api(server, Get, "/api/v1/users/{userId}/publications") {
        val owner = path("userId")
        val kind = query("kind")?.lowercase()
        synchronized(world) {
            val items = library().objects().filter { it.optString("ownerId") == owner && it.optString("visibility") == "profile" }
                .filter { kind == null || kind == "all" || it.optString("kind") == kind }
                .sortedByDescending { it.optString("createdAt") }
            val listed = page(items)
            listed.put("items", JSONArray(listed.getJSONArray("items").objects().map { media ->
                JSONObject().put("id", media.getString("id")).put("source", "media").put("kind", media.getString("kind")).put("media", media)
            }))
        }
    }

}
